/*
 * Defines the screen shown when connecting to a reader chosen after a scan fails. The view shows
 * that reader's id, name and image, and the presenter handles cancel, retry and closing.
 */
package com.paypal.paypalretailsdk.ui.errors.connectafterscan;

import android.graphics.drawable.Drawable;
import com.paypal.paypalretailsdk.ui.BasePresenter;
import com.paypal.paypalretailsdk.ui.BaseView;

/**
 * Pairs the failed-connection screen after a scan with its presenter: cancel or retry.
 */
public interface ScanConnectErrorContract {

    interface View extends BaseView<Presenter> {
        void setCardReaderId(String cardReaderId);

        void setCardReaderName(String cardReaderName);

        void setCardReaderImage(Drawable cardReaderImage);
    }

    interface Presenter extends BasePresenter {
        void cancelClicked();

        /**
         * This is the retry action, where ConnectErrorContract's presenter has tryConnectingAgain.
         */
        void retryConnection();

        void dismissActivity();
    }
}
