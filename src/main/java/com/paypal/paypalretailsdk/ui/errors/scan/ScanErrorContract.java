package com.paypal.paypalretailsdk.ui.errors.scan;

import com.paypal.paypalretailsdk.ui.BasePresenter;
import com.paypal.paypalretailsdk.ui.BaseView;

/**
 * Pairs the no-reader-found screen with its presenter: cancel or scan again.
 */
public interface ScanErrorContract {

    interface View extends BaseView<Presenter> {
    }

    interface Presenter extends BasePresenter {
        void cancelClicked();

        void scanForMoreReaders();

        void dismissActivity();
    }
}
