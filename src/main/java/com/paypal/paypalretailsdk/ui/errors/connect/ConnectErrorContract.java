package com.paypal.paypalretailsdk.ui.errors.connect;

import android.graphics.drawable.Drawable;
import com.paypal.paypalretailsdk.ui.BasePresenter;
import com.paypal.paypalretailsdk.ui.BaseView;

/**
 * Pairs the failed-connection screen (one known reader) with its presenter: cancel or try again.
 */
public interface ConnectErrorContract {

    interface View extends BaseView<Presenter> {
        void setCardReaderId(String cardReaderId);

        void setCardReaderName(String cardReaderName);

        void setCardReaderImage(Drawable cardReaderImage);
    }

    interface Presenter extends BasePresenter {
        void cancelClicked();

        void tryConnectingAgain();

        void dismissActivity();
    }
}
