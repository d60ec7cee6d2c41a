/*
 * Builds the scan error screen with a Cancel button and a Try Again button taken from the shared
 * button layout. Cancel calls the presenter's cancelClicked, and Try Again calls
 * scanForMoreReaders. The constructor sets the presenter before inflating, and nothing else is
 * shown.
 */
package com.paypal.paypalretailsdk.ui.errors.scan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.paypal.paypalretailsdk.R;

public class ScanErrorView extends FrameLayout implements ScanErrorContract.View {
    public ScanErrorContract.Presenter mPresenter;
    public Context mContext;
    public FrameLayout mContainerFrameLayout;

    public LinearLayout mButtonsContainer;
    public LinearLayout mInteractionContainerLayout;

    public Button mCancel;
    public Button mTryAgain;

    public ScanErrorView(Context context, ScanErrorPresenter presenter) {
        super(context);
        mContext = context;
        setPresenter(presenter);
        initLayout();
    }


    private void initLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The root is inflated without a parent and added to this FrameLayout afterwards, so its
        // layout_ attributes are not applied.
        mContainerFrameLayout = (FrameLayout) layoutInflater.inflate(R.layout.layout_scan_error, null);
        mInteractionContainerLayout = mContainerFrameLayout.findViewById(R.id.container_interaction);
        // mInteractionContainerLayout has to be found before initButtons adds the button row into
        // it, and the listeners need the buttons that initButtons sets up.
        initButtons(layoutInflater);
        addView(mContainerFrameLayout);
        addClickListeners();
    }

    private void initButtons(LayoutInflater layoutInflater) {
        mButtonsContainer = (LinearLayout) layoutInflater.inflate(R.layout.layout_buttons_primary_n_tertiary, null);
        // The secondary button is used as Cancel and the primary as Try Again; their labels are
        // replaced after the row is added.
        mCancel = mButtonsContainer.findViewById(R.id.button_secondary);
        mTryAgain = mButtonsContainer.findViewById(R.id.button_primary);
        mInteractionContainerLayout.addView(mButtonsContainer);
        mCancel.setText(R.string.sdk_cancel);
        mTryAgain.setText(R.string.sdk_try_again);
    }

    private void addClickListeners() {
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.cancelClicked();
            }
        });

        // The listener reads mPresenter when clicked, so the click reaches the presenter most
        // recently passed to setPresenter.
        mTryAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.scanForMoreReaders();
            }
        });
    }

    @Override
    public void setPresenter(ScanErrorContract.Presenter presenter) {
        mPresenter = presenter;
    }
}
