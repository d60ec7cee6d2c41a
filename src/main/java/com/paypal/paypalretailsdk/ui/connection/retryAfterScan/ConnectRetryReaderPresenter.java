/*
 * Starts a connection to the reader named in its arguments, then either closes the host activity
 * or shows an error screen, depending on the outcome. newInstance stores the scan options and
 * callback in static fields, so every instance shares them and the latest call wins. The status
 * observer is added in onStart and removed in onDestroy, and each result is handled on the UI
 * thread. The host must be a DeviceConnectionActivity, because onAttach casts to it.
 */
package com.paypal.paypalretailsdk.ui.connection.retryAfterScan;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.paypal.paypalretailsdk.CardReaderScanAndDiscoverOptions;
import com.paypal.paypalretailsdk.DiscoveredCardReader;
import com.paypal.paypalretailsdk.RetailSDKException;
import com.paypal.paypalretailsdk.ui.DeviceConnectionActivity;
import com.paypal.paypalretailsdk.ui.scan.ScanReadersPresenter;

public class ConnectRetryReaderPresenter extends Fragment implements ConnectRetryReaderContract.Presenter {

    public static ScanReadersPresenter.OnScanResult mCallback;
    public static CardReaderScanAndDiscoverOptions mOptions;
    public DeviceConnectionActivity mParentActivity;
    public ConnectRetryReaderView mView;

    /**
     * Handling is posted to the UI thread before it touches the activity; a null error counts as
     * success and finishes with done.
     */
    public CardReaderScanAndDiscoverOptions.OnConnectionStatusObserver onConnectionStatusObserver = new CardReaderScanAndDiscoverOptions.OnConnectionStatusObserver() {

        @Override
        public void onConnectionStatus(final RetailSDKException connectionError, final DiscoveredCardReader discoveredCardReader) {

            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (connectionError == null) {
                       dismissActivity(DismissMode.done);
                    } else {


                        // On failure, the three display keys are copied from this fragment's
                        // arguments so that the SCAN_CONNECT_ERROR screen shows the same reader.
                        Bundle args = new Bundle();
                        args.putString("DEVICE_NAME", getArguments().getString("DEVICE_NAME"));
                        args.putString("DEVICE_DESCRIPTION", getArguments().getString("DEVICE_DESCRIPTION"));
                        args.putString("DEV_IMAGE_ID", getArguments().getString("DEV_IMAGE_ID"));
                        DeviceConnectionActivity.setScanErrorJsInterfaces(mOptions,mCallback);
                        mParentActivity.replacePresenter("SCAN_CONNECT_ERROR", args);
                    }

                }
            });

        }
    };

    /**
     * The bundle should hold DEVICE_NAME, DEVICE_DESCRIPTION and DEV_IMAGE_ID; DEVICE_NAME is both
     * the shown id and the name to connect to.
     */
    public static ConnectRetryReaderPresenter newInstance(CardReaderScanAndDiscoverOptions options, ScanReadersPresenter.OnScanResult callback, Bundle bundle) {
        ConnectRetryReaderPresenter presenter = new ConnectRetryReaderPresenter();
        presenter.setArguments(bundle);
        mCallback = callback;
        mOptions = options;
        return presenter;
    }

    @Override
    public void dismissActivity(DismissMode mode) {
        if (mCallback != null) {
            mCallback.doAction(mode.toString());
        }

        mParentActivity.finish();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity = (DeviceConnectionActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new ConnectRetryReaderView(mParentActivity, this);
        decorateView();
        final String readerName = getArguments().getString("DEVICE_NAME");
        // Connecting starts as the view is built; the result comes back through
        // onConnectionStatusObserver.
        mOptions.connectToCardReader(readerName);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the add in onStart; onStop leaves the observer registered, so a stopped
        // fragment still receives status.
        mOptions.removeOnConnectionStatusObserver(onConnectionStatusObserver);

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onStart() {
        super.onStart();
        mOptions.addOnConnectionStatusObserver(onConnectionStatusObserver);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void decorateView() {
        mView.setCardReaderId(getArguments().getString("DEVICE_NAME"));
        mView.setCardReaderImage(mParentActivity.getDrawableFromText(getArguments().getString("DEV_IMAGE_ID")));
        mView.setCardReaderName(getArguments().getString("DEVICE_DESCRIPTION"));
    }

}
