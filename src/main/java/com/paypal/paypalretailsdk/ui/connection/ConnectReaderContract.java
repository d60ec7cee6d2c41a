package com.paypal.paypalretailsdk.ui.connection;

import com.paypal.paypalretailsdk.ui.BasePresenter;

/**
 * The screen that connects the reader the SDK last used (CONNECT_READER).
 */
public interface ConnectReaderContract {

    interface Presenter extends BasePresenter {
        /**
         * toString gives the string passed to the connect callback.
         */
        enum DismissMode {
            cancel("cancel"),
            done("done");

            public final String name;

            DismissMode(String name) {
                this.name = name;
            }

            @Override
            public String toString() {
                return this.name;
            }
        }

        void dismissActivity(DismissMode mode);
    }
}
