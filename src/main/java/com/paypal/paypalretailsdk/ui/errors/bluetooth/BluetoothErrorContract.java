package com.paypal.paypalretailsdk.ui.errors.bluetooth;

import com.paypal.paypalretailsdk.ui.BasePresenter;
import com.paypal.paypalretailsdk.ui.BaseView;

/**
 * Pairs the Bluetooth-off screen with its presenter: cancel, or open the Bluetooth settings.
 */
public interface BluetoothErrorContract {

    interface View extends BaseView<Presenter> {
    }

    interface Presenter extends BasePresenter {
        void cancelClicked();

        void goToBluetoothSettings();

        void dismissActivity();
    }
}
