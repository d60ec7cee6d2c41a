/*
 * Defines the contract between the scan dialog view and its presenter. The presenter pushes scan
 * progress and discovered readers to the view, and the view sends connect, rescan and dismiss
 * requests back, along with drawable lookups by image name.
 */
package com.paypal.paypalretailsdk.ui.scan;

import android.graphics.drawable.Drawable;

import com.paypal.paypalretailsdk.DiscoveredCardReader;
import com.paypal.paypalretailsdk.ui.BasePresenter;
import com.paypal.paypalretailsdk.ui.BaseView;

public interface ScanReadersContract {

    interface  View extends BaseView<ScanReadersContract.Presenter> {

        void showScanInProgress();

        void showScanComplete();

        void showScanFailed();

        void onPaymentDeviceFound(DiscoveredCardReader reader);

        void deactiveRefresh();

        void activateRefresh();
    }

    interface Presenter extends BasePresenter {

        void connectToReader(DiscoveredCardReader reader);

        void redoScan();

        void scanForDevices();

        void dismissActivity(ScanMode mode);

        Drawable getDrawableForImage(String imageName);

        /**
         * Each mode carries the lowercase string that toString returns and that is handed to the
         * scan result callback; refresh maps to "scan", not "refresh".
         */
        enum ScanMode {
            cancel("cancel"),
            done("done"),
            refresh("scan"),
            bluetoothDisabled("bluetoothDisabled");
            public final String name;

            private ScanMode(final String s) {
                this.name = s;
            }

            /**
             * Compares against the carried string, not the constant name, so equalsName("scan") is
             * true for refresh.
             */
            public boolean equalsName(final String otherName) {
                return this.name.equals(otherName);
            }

            @Override
            public String toString() {
                return this.name;
            }
        }
    }

}
