/*
 * Runs the card reader scan dialog as a fragment. newInstance stores the scan options and result
 * callback in static fields. onAttach captures the host DeviceConnectionActivity, onCreateView
 * builds the ScanReadersView, and onStart registers three observers on the options and shows the
 * spinner. The observers move to the UI thread, feed discovered readers to the view, and on scan
 * completion or a connection result either report a ScanMode string through the callback and
 * finish the activity, or ask the activity to swap in an error presenter. onDestroy removes the
 * observers and clears the shared reader list.
 */
package com.paypal.paypalretailsdk.ui.scan;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.paypal.paypalretailsdk.CardReaderScanAndDiscoverOptions;
import com.paypal.paypalretailsdk.DiscoveredCardReader;
import com.paypal.paypalretailsdk.R;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.RetailSDKException;
import com.paypal.paypalretailsdk.SdkError;
import com.paypal.paypalretailsdk.ui.DeviceConnectionActivity;

import java.util.ArrayList;
import java.util.List;

public class ScanReadersPresenter extends Fragment implements ScanReadersContract.Presenter {

    /**
     * Receives a ScanMode string: "cancel", "done", "scan" or "bluetoothDisabled".
     */
    public interface OnScanResult {
        void doAction(String result);
    }

    /**
     * Static, so every instance shares these; they are set by the most recent newInstance call and
     * must be set before onStart for the scan path to run.
     */
    public static CardReaderScanAndDiscoverOptions mScanOptions;
    public static OnScanResult mScanCallBack;
    public ScanReadersView mView;
    public DeviceConnectionActivity mParentActivity;
    /**
     * Set by connectToReader; the connection status observer reads it to build the bundle for the
     * connect error screen.
     */
    public DiscoveredCardReader mSelectedCardReaderFromList;
    public Context mContext;
    /**
     * Static list recreated in each onStart, appended on every non-null discovery and emptied in
     * onDestroy.
     */
    public static List<DiscoveredCardReader> mDiscoveredReaders;
    public final String LOG_TAG = ScanReadersPresenter.class.getSimpleName();

    /**
     * Static factory method for creating the fragment
     */
    public static ScanReadersPresenter newInstance(final CardReaderScanAndDiscoverOptions options, OnScanResult scanResult) {
        mScanOptions = options;
        mScanCallBack = scanResult;
        return new ScanReadersPresenter();
    }

    @Override
    public void connectToReader(final DiscoveredCardReader selectedFromList) {

        //connect to the device that was clicked on
        RetailSDK.getTrackingRouter().logEvent(getResources().getString(R.string.READER_FIND_CONNECT_CLICKED), null);

        mSelectedCardReaderFromList = selectedFromList;
        // Only starts the connection by reader id; the outcome arrives later in
        // connectionStatusObserver.
        mScanOptions.connectToCardReader(selectedFromList.getReaderId());

    }

    @Override
    public void dismissActivity(ScanReadersContract.Presenter.ScanMode mode) {
        if(mScanCallBack != null) {
            // For example, cancel becomes "cancel". The callback runs before the host activity is
            // finished.
            mScanCallBack.doAction(mode.toString());
        }
        mParentActivity.finish();
    }

    // Retrieve resource drawable from its type and name.
    @Override
    public Drawable getDrawableForImage(String deviceImageResource) {
        Resources resources = getResources();
        // getIdentifier looks up a drawable by name in this app's package and returns 0 when no
        // drawable has that name.
        final int deviceImageResourceid = resources.getIdentifier(deviceImageResource, "drawable", mContext.getPackageName());
        final Drawable drawable = ResourcesCompat.getDrawable(resources, deviceImageResourceid, null);
        return drawable;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // mContext is only set here, so getDrawableForImage depends on the fragment being attached
        // first.
        mParentActivity = (DeviceConnectionActivity) activity;
        mContext = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view takes the host activity as its context and this fragment as its presenter.
        mView = new ScanReadersView(mParentActivity, this);
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScanOptions != null) {
            // Removes the same observer instances that onStart added.
            mScanOptions.removeOnCardReaderDiscoveredObserver(onCardReaderDiscoveredObserver);
            mScanOptions.removeOnScanCompleteObserver(onScanCompleteObserver);
            mScanOptions.removeOnConnectionStatusObserver(connectionStatusObserver);
        }
        if (mDiscoveredReaders != null) {
            mDiscoveredReaders.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mScanOptions != null) {
            // Each start makes a fresh list and registers all three observers before
            // onAddedObserver is called, so no event arrives before a listener is in place.
            mDiscoveredReaders = new ArrayList<>();
            mScanOptions.addOnCardReaderDiscoveredObserver(onCardReaderDiscoveredObserver);
            mScanOptions.addOnScanCompleteObserver(onScanCompleteObserver);
            mScanOptions.addOnConnectionStatusObserver(connectionStatusObserver);
            mScanOptions.onAddedObserver();
            scanForDevices();
        } else {
            // With no options, the SDK runs its own search and connect, and the activity moves to
            // the "SCAN" presenter.
            RetailSDK.getDeviceManager().searchAndConnectWithoutCallback();
            mParentActivity.replacePresenter("SCAN", null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void redoScan() {

        //redo scan
        RetailSDK.getTrackingRouter().logEvent(getResources().getString(R.string.READER_FIND_REFRESH_CLICKED), null);
        // Finishes the activity first, then reports "scan" so the caller can start a new scan.
        mParentActivity.finish();
        mScanCallBack.doAction(ScanMode.refresh.toString());
    }

    @Override
    public void scanForDevices() {
        // Only shows the spinner; the scan itself is driven through the options object.
        mView.showScanInProgress();
    }



    public CardReaderScanAndDiscoverOptions.OnCardReaderDiscoveredObserver onCardReaderDiscoveredObserver = new CardReaderScanAndDiscoverOptions.OnCardReaderDiscoveredObserver() {
        @Override
        public void onCardReaderDiscovered(final DiscoveredCardReader discoveredDevice) {
            // Observer callbacks switch to the UI thread with runOnUiThread before touching views;
            // a null device is dropped.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (discoveredDevice != null) {
                        mDiscoveredReaders.add(discoveredDevice);
                        mView.onPaymentDeviceFound(discoveredDevice);
                    }
                }
            });
        }
    };

    public CardReaderScanAndDiscoverOptions.OnScanCompleteObserver onScanCompleteObserver = new CardReaderScanAndDiscoverOptions.OnScanCompleteObserver() {
        @Override
        public void onScanComplete(final RetailSDKException exception) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner is hidden and refresh enabled whether or not the scan ended with
                    // an error.
                    mView.showScanComplete();
                    mView.activateRefresh();
                    if (null != exception) {
                        // The exception code is a string, so it is compared with the decimal text
                        // of the bluetoothDisabled error value.
                        final String bluetoothDisabledError = Integer.toString(SdkError.bluetoothDisabled.getValue());
                        // On a match the callback gets "bluetoothDisabled" first and the Bluetooth
                        // screen follows. Any other error, including a null code, leads to
                        // "SCAN_NO_DEVICE_FOUND".
                        String nextStep = "BLUETOOTH_DISABLED";
                        if ( null != exception.getCode()
                                && exception.getCode().equals(bluetoothDisabledError)) {
                            mScanCallBack.doAction(ScanMode.bluetoothDisabled.toString());
                        } else {
                            nextStep = "SCAN_NO_DEVICE_FOUND";
                        }
                        // The error screens receive the same options and callback so they can
                        // continue the flow.
                        DeviceConnectionActivity.setScanErrorJsInterfaces(mScanOptions, mScanCallBack);
                        mParentActivity.replacePresenter(nextStep, null);
                    }
                }
            });
        }
    };

    public CardReaderScanAndDiscoverOptions.OnConnectionStatusObserver connectionStatusObserver = new CardReaderScanAndDiscoverOptions.OnConnectionStatusObserver() {
        @Override
        public void onConnectionStatus(final RetailSDKException exception, final DiscoveredCardReader discoveredDevice) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null exception means the connection succeeded: the activity finishes and
                    // the callback receives "done". On an error, the connect error screen opens
                    // only if a reader was picked from the list.
                    if (null == exception) {
                        mParentActivity.finish();
                        mScanCallBack.doAction(ScanMode.done.toString());
                    }
                    else {
                        if(mSelectedCardReaderFromList != null) {
                            final Bundle deviceInfo = new Bundle();
                            deviceInfo.putString("DEVICE_NAME", mSelectedCardReaderFromList.getReaderId());
                            deviceInfo.putString("DEVICE_DESCRIPTION", mSelectedCardReaderFromList.getReaderDescription());
                            deviceInfo.putString("DEV_IMAGE_ID", mSelectedCardReaderFromList.getReaderImgId());
                            DeviceConnectionActivity.setScanErrorJsInterfaces(mScanOptions, mScanCallBack);
                            mParentActivity.replacePresenter("SCAN_CONNECT_ERROR", deviceInfo);
                        }
                    }
                }
            });
        }
    };
}
