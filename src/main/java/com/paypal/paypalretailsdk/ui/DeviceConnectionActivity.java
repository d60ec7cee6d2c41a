/*
 * Hosts the card reader scan and connect screens as fragments in one container on a transparent
 * layout. Callers first store options and callbacks through the static set*JsInterfaces methods,
 * then start this activity with a PRESENTER_TO_OPEN extra that picks the first screen. Presenters
 * then move between screens through replacePresenter, and each new fragment is built from those
 * statics. onDestroy clears the connect and scan pairs, so they must be set again before the next
 * launch.
 */
package com.paypal.paypalretailsdk.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.paypal.paypalretailsdk.CardReaderScanAndDiscoverOptions;
import com.paypal.paypalretailsdk.DeviceConnectorOptions;
import com.paypal.paypalretailsdk.R;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.ui.connection.ConnectReaderPresenter;
import com.paypal.paypalretailsdk.ui.connection.retryAfterScan.ConnectRetryReaderPresenter;
import com.paypal.paypalretailsdk.ui.errors.bluetooth.BluetoothErrorPresenter;
import com.paypal.paypalretailsdk.ui.errors.connect.ConnectErrorPresenter;
import com.paypal.paypalretailsdk.ui.errors.connectafterscan.ScanConnectErrorPresenter;
import com.paypal.paypalretailsdk.ui.errors.scan.ScanErrorPresenter;
import com.paypal.paypalretailsdk.ui.scan.ScanReadersPresenter;


public class DeviceConnectionActivity extends FragmentActivity implements BaseController {
    public static final String LOG_TAG = "DeviceConnectionActivity";
    /**
     * Static so that options and callbacks set before launch reach whichever instance the system
     * creates; this pair feeds the CONNECT_READER and CONNECTION_ERROR presenters.
     */
    public static DeviceConnectorOptions mCardReaderAttributesObj;
    public static CardReaderScanAndDiscoverOptions mScanReaderAttributesObj;
    /**
     * This error pair is used by the scan error, Bluetooth, retry and scan-connect error
     * presenters, never by SCAN itself.
     */
    public static CardReaderScanAndDiscoverOptions mScanErrorAttributesObj;
    public static ConnectReaderPresenter.OnActivityResult mConnectCallBack;
    public static ScanReadersPresenter.OnScanResult mScanCallBack;
    public static ScanReadersPresenter.OnScanResult mScanErrorCallBack;

    public DeviceConnectionActivity() {
    }

    /**
     * Call before starting the CONNECT_READER intent; otherwise the presenter receives whatever
     * these fields last held, which is null after a cleanUp.
     */
    public static void setConnectJsInterfaces(DeviceConnectorOptions card_reader_attributes, ConnectReaderPresenter.OnActivityResult call_back) {
        mCardReaderAttributesObj = card_reader_attributes;
        mConnectCallBack = call_back;
    }

    public static void setScanErrorJsInterfaces(CardReaderScanAndDiscoverOptions card_reader_attributes, ScanReadersPresenter.OnScanResult call_back) {
        mScanErrorAttributesObj = card_reader_attributes;
        mScanErrorCallBack = call_back;
    }

    public static void setScanJsInterfaces(CardReaderScanAndDiscoverOptions card_reader_attributes, ScanReadersPresenter.OnScanResult call_back) {
        mScanReaderAttributesObj = card_reader_attributes;
        mScanCallBack = call_back;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies R.id.fragment_container, the single container that every
        // ActivityUtils transaction targets.
        setContentView(R.layout.retail_sdk_activity_transparent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so SCAN, which replaces what is shown, scans again on a return from
        // the Bluetooth settings. CONNECT_READER, which adds on top, runs only while no fragment
        // is shown yet.
        if (!"CONNECT_READER".equals(getIntent().getStringExtra("PRESENTER_TO_OPEN"))
                || getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
            attachPresenter(getIntent());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void attachPresenter(Intent intent) {
        String presenter = intent.getStringExtra("PRESENTER_TO_OPEN");
        // Once the activity is finishing, no fragment transaction is started.
        if (isFinishing()) {
            return;
        }
        switch (presenter) {
            case "SCAN":
                ScanReadersPresenter mScanReadersPresenter = ScanReadersPresenter.newInstance(mScanReaderAttributesObj, mScanCallBack);
                ActivityUtils.replaceFragment(getSupportFragmentManager(), mScanReadersPresenter);
                break;
            case "CONNECT_READER":
                // The connection prompt is logged to tracking before the connect fragment is
                // shown.
                RetailSDK.getTrackingRouter().logEvent(getResources().getString(R.string.READER_CONNECTION_ASK), null);
                ConnectReaderPresenter mConnectPresenter = ConnectReaderPresenter.newInstance(mCardReaderAttributesObj, mConnectCallBack, null);
                // No other value of the extra has a case here, so nothing is shown for it.
                ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), mConnectPresenter);
        }
    }

    @Override
    public void replacePresenter(String presenter, Bundle extras) {
        if (isFinishing()) {
            return;
        }
        Fragment presenterObject = null;
        switch (presenter) {
            case "SCAN_NO_DEVICE_FOUND":
                presenterObject = ScanErrorPresenter.newInstance(mScanErrorAttributesObj, mScanErrorCallBack);
                break;
            case "BLUETOOTH_DISABLED":
                presenterObject = BluetoothErrorPresenter.newInstance(mScanErrorAttributesObj, mScanErrorCallBack);
                break;
            case "SCAN_RETRY_CONNECTION_AFTER_ERROR":
                presenterObject = ConnectRetryReaderPresenter.newInstance(mScanErrorAttributesObj, mScanErrorCallBack, extras);
                break;
            case "SCAN":
                presenterObject = ScanReadersPresenter.newInstance(mScanReaderAttributesObj, mScanCallBack);
                break;
            case "CONNECT_READER":
                // The connect presenter is added on top rather than replacing the current one
                if (extras != null)
                    ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), ConnectReaderPresenter.newInstance(mCardReaderAttributesObj, mConnectCallBack, extras));
                // Returning here skips the replace below; with null extras no fragment is added at
                // all.
                return;
            case "CONNECTION_ERROR":
                presenterObject = ConnectErrorPresenter.newInstance(mCardReaderAttributesObj, mConnectCallBack, extras);
                break;
            case "SCAN_CONNECT_ERROR":
                presenterObject = ScanConnectErrorPresenter.newInstance(mScanErrorAttributesObj, mScanErrorCallBack, extras);
                break;
        }
        if (presenterObject != null)
            ActivityUtils.replaceFragment(getSupportFragmentManager(), presenterObject);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Without a call to super, back presses do nothing and the current presenter keeps the screen.
     */
    public void onBackPressed() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the statics are cleared here, a later launch sees null options unless the
        // setters run again.
        cleanUp();
    }

    @Override
    public void cleanUp() {
        mCardReaderAttributesObj = null;
        mScanReaderAttributesObj = null;
        mConnectCallBack = null;
        mScanCallBack = null;
    }

    @Override
    public Drawable getDrawableFromText(String image) {
        Resources res = getResources();
        // The drawable is looked up by its resource name in this app's package; for example,
        // "ic_reader" resolves to the identifier of R.drawable.ic_reader.
        return ResourcesCompat.getDrawable(res, res.getIdentifier(image, "drawable", getPackageName()), null);
    }

    public static class ActivityUtils {
        /**
         * Adds on top of any fragments already in the container, so earlier screens stay beneath;
         * a null fragment is ignored.
         */
        public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment) {
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.fragment_container, fragment, null);
                transaction.commit();
            }
        }

        /**
         * Removes the fragments currently in the container before adding this one, so only the new
         * screen remains; a null fragment is ignored.
         */
        public static void replaceFragment(FragmentManager fragmentManager, Fragment fragment) {
            FragmentTransaction transaction;
            if (fragment != null) {
                transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.commit();
            }

        }
    }
}
