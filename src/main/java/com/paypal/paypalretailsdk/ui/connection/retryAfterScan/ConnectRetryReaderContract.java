/*
 * Declares the three roles of the retry-connection screen: a controller that swaps presenters by
 * name, a presenter that closes the screen with a dismiss mode, and a view that shows a reader's
 * id, image and name.
 */
package com.paypal.paypalretailsdk.ui.connection.retryAfterScan;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.paypal.paypalretailsdk.ui.BasePresenter;
import com.paypal.paypalretailsdk.ui.BaseView;

public interface ConnectRetryReaderContract {

    interface Controller {
        void replacePresenter(String name, Bundle arguments);

        void cleanUp();
    }

    interface Presenter extends BasePresenter {
        /**
         * Each constant carries a lowercase string that toString returns, so mode.toString()
         * yields "cancel" or "done", and equalsName compares case-sensitively against it.
         */
        enum DismissMode {
            cancel("cancel"),
            done("done");

            public final String name;

            DismissMode(String name) {
                this.name = name;
            }

            public boolean equalsName(String name) {
                return this.name.equals(name);
            }

            @Override
            public String toString() {
                return this.name;
            }
        }

        void dismissActivity(DismissMode mode);
    }

    interface View extends BaseView<Presenter> {
        void setCardReaderId(String cardReaderId);
        void setCardReaderImage(Drawable image);
        void setCardReaderName(String cardReaderName);
    }
}
