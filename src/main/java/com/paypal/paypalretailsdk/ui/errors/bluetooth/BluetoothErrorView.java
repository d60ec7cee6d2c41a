/*
 * Builds the Bluetooth-off error screen in code. It inflates a shared scan-error layout, fills the
 * title and description with fixed Bluetooth messages, and adds a two-button row to the layout's
 * interaction container. Button clicks go to the presenter. The constructor sets the presenter
 * before building the layout, and the listeners read mPresenter only when a button is pressed.
 */
package com.paypal.paypalretailsdk.ui.errors.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.paypalretailsdk.R;

public class BluetoothErrorView extends FrameLayout implements BluetoothErrorContract.View {

    public Context mContext;
    public Button mCancel;
    public Button mGoToBluetoothSettings;
    public TextView mErrorTitle;
    public TextView mErrorDescription;
    public LinearLayout mInteractionContainerLayout;

    public BluetoothErrorContract.Presenter mPresenter;

    /**
     * Takes the concrete BluetoothErrorPresenter type, but stores it as the contract interface, so
     * the rest of the view only depends on that interface.
     */
    public BluetoothErrorView(Context context, BluetoothErrorPresenter presenter) {
        super(context);
        this.mContext = context;
        setPresenter(presenter);
        initLayout();
    }

    @Override
    public void setPresenter(BluetoothErrorContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * The order matters. The title, description and container must be looked up before
     * initErrorMessage and initButtons use them, or those calls would hit null fields.
     */
    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with no parent, so nothing is attached here. The layout joins this FrameLayout
        // through addView below.
        FrameLayout connectErrorLayout = (FrameLayout) inflater.inflate(R.layout.layout_scan_error, null);
        mInteractionContainerLayout = (LinearLayout) connectErrorLayout.findViewById(R.id.container_interaction);
        mErrorTitle = (TextView) connectErrorLayout.findViewById(R.id.scan_error_title);
        mErrorDescription = (TextView) connectErrorLayout.findViewById(R.id.scan_error_description);
        initErrorMessage();
        initButtons(inflater);
        addView(connectErrorLayout);
        addClickListeners();
    }

    private void initErrorMessage() {
        mErrorTitle.setText(R.string.bluetooth_off);
        mErrorDescription.setText(R.string.bluetooth_disabled);
    }

    private void initButtons(LayoutInflater inflater) {
        LinearLayout mButtonsContainer = (LinearLayout) inflater.inflate(R.layout.layout_buttons_primary_n_tertiary, null);
        // Cancel is the layout's secondary button, and the settings action is its primary button.
        mCancel = (Button) mButtonsContainer.findViewById(R.id.button_secondary);
        mGoToBluetoothSettings = (Button) mButtonsContainer.findViewById(R.id.button_primary);
        mInteractionContainerLayout.addView(mButtonsContainer);
        mCancel.setText(R.string.sdk_cancel);
        mGoToBluetoothSettings.setText(R.string.bluetooth_settings);
    }

    private void addClickListeners() {
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are passed straight to the presenter, which either finishes the activity
                // or opens the system settings.
                mPresenter.cancelClicked();
            }
        });

        mGoToBluetoothSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.goToBluetoothSettings();
            }
        });
    }
}
