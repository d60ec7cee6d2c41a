/*
 * Stand-in for it.sephiroth.android.library.numberpicker.NumberPicker (Alessandro Crugnola's
 * number picker; it was published on JCenter only and no registry serves it now). A small working
 * widget with the members the app calls: a row of a "-" button, the value and a "+" button
 * (children 0, 1 and 2), bounded by min/max, usable from a layout XML (no custom attributes).
 */
package it.sephiroth.android.library.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NumberPicker extends LinearLayout {

    public interface OnNumberPickerChangeListener {
        void onProgressChanged(NumberPicker numberPicker, int progress, boolean fromUser);

        void onStartTrackingTouch(NumberPicker numberPicker);

        void onStopTrackingTouch(NumberPicker numberPicker);
    }

    private int minValue = 0;
    private int maxValue = 100;
    private int progress = 0;
    private OnNumberPickerChangeListener numberPickerChangeListener;

    private final Button downButton;
    private final TextView valueView;
    private final Button upButton;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        downButton = new Button(context);
        downButton.setText("-");
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(2);
        upButton = new Button(context);
        upButton.setText("+");

        addView(downButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(upButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        downButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });
        upButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });
        showProgress();
    }

    private void step(int delta) {
        OnNumberPickerChangeListener listener = numberPickerChangeListener;
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }
        setProgress(progress + delta, true);
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }

    public int getMinValue() {
        return minValue;
    }

    /** Raises the progress to the new minimum when it is below it. */
    public void setMinValue(int value) {
        minValue = value;
        if (maxValue < minValue) {
            maxValue = minValue;
        }
        setProgress(progress, false);
    }

    public int getMaxValue() {
        return maxValue;
    }

    /** Lowers the progress to the new maximum when it is above it. */
    public void setMaxValue(int value) {
        maxValue = value;
        if (minValue > maxValue) {
            minValue = maxValue;
        }
        setProgress(progress, false);
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the value, kept within min..max; the listener hears of a change. */
    public void setProgress(int value) {
        setProgress(value, false);
    }

    private void setProgress(int value, boolean fromUser) {
        int clamped = Math.max(minValue, Math.min(maxValue, value));
        boolean changed = clamped != progress;
        progress = clamped;
        showProgress();
        if (changed && numberPickerChangeListener != null) {
            numberPickerChangeListener.onProgressChanged(this, progress, fromUser);
        }
    }

    private void showProgress() {
        valueView.setText(String.valueOf(progress));
        downButton.setEnabled(isEnabled() && progress > minValue);
        upButton.setEnabled(isEnabled() && progress < maxValue);
    }

    public OnNumberPickerChangeListener getNumberPickerChangeListener() {
        return numberPickerChangeListener;
    }

    public void setNumberPickerChangeListener(OnNumberPickerChangeListener listener) {
        numberPickerChangeListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        showProgress();
    }
}
