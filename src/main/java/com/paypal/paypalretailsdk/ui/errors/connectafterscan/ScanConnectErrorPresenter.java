/*
 * Shows the card reader connection error screen that follows a scan, and decides what happens when
 * the user cancels or retries. The arguments bundle carries three strings: DEVICE_NAME,
 * DEVICE_DESCRIPTION and DEV_IMAGE_ID. onCreateView copies them into a ScanConnectErrorView, and
 * retryConnection passes them on to the parent activity under the
 * "SCAN_RETRY_CONNECTION_AFTER_ERROR" key. Cancel reports ScanMode.cancel to the static scan
 * callback and finishes the activity. onAttach must run before onCreateView, because building the
 * view, decorating it and both actions all go through mParentActivity.
 */
package com.paypal.paypalretailsdk.ui.errors.connectafterscan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.paypal.paypalretailsdk.CardReaderScanAndDiscoverOptions;
import com.paypal.paypalretailsdk.ui.DeviceConnectionActivity;
import com.paypal.paypalretailsdk.ui.scan.ScanReadersContract;
import com.paypal.paypalretailsdk.ui.scan.ScanReadersPresenter;

public class ScanConnectErrorPresenter extends Fragment implements
        ScanConnectErrorContract.Presenter {

    /**
     * These are static, so every instance shares them and each newInstance call overwrites them.
     * They are cleared when this screen is destroyed while its activity is finishing.
     */
    public static CardReaderScanAndDiscoverOptions mScanOptions;
    public static ScanReadersPresenter.OnScanResult mScanCallBack;
    public ScanConnectErrorView mView;
    public DeviceConnectionActivity mParentActivity;
    public Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a DeviceConnectionActivity, and
        // every later call relies on this field.
        mParentActivity = (DeviceConnectionActivity) activity;
        mContext = activity;
    }


    /**
     * args must be non-null and should hold the three device strings; decorateCardReaderInfo and
     * retryConnection call getArguments() without a null check.
     */
    public static ScanConnectErrorPresenter newInstance(CardReaderScanAndDiscoverOptions options,
                                                        ScanReadersPresenter.OnScanResult listener, Bundle args) {
        ScanConnectErrorPresenter presenter = new ScanConnectErrorPresenter();
        mScanOptions = options;
        mScanCallBack = listener;
        presenter.setArguments(args);
        return presenter;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // When the fragment is destroyed but the activity is not finishing, as on recreation, the
        // static options and callback are kept for the next instance.
        if (mParentActivity.isFinishing()) {
            mScanOptions = null;
            mScanCallBack = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view's constructor inflates its widgets, so decorating has to come after it.
        mView = new ScanConnectErrorView(mParentActivity, this);
        decorateCardReaderInfo();
        return mView;
    }

    @Override
    public void dismissActivity() {
        mParentActivity.finish();
    }

    @Override
    public void cancelClicked() {
        // The callback may be null, either because newInstance was given null or because a
        // finishing destroy cleared it.
        if (mScanCallBack != null)
            mScanCallBack.doAction(ScanReadersContract.Presenter.ScanMode.cancel.toString());
        mParentActivity.finish();
    }

    @Override
    public void retryConnection() {
        // Only the three device keys are copied into a new bundle; a key that is absent is copied
        // as null.
        Bundle bundle = new Bundle();
        bundle.putString("DEVICE_NAME", getArguments().getString("DEVICE_NAME"));
        bundle.putString("DEVICE_DESCRIPTION", getArguments().getString("DEVICE_DESCRIPTION"));
        bundle.putString("DEV_IMAGE_ID", getArguments().getString("DEV_IMAGE_ID"));
        mParentActivity.replacePresenter("SCAN_RETRY_CONNECTION_AFTER_ERROR", bundle);
    }

    private void decorateCardReaderInfo() {
        // The DEVICE_NAME text goes in the id field and DEVICE_DESCRIPTION in the name field, and
        // the activity turns the DEV_IMAGE_ID string into the drawable.
        mView.setCardReaderId(getArguments().getString("DEVICE_NAME"));
        mView.setCardReaderImage(
                mParentActivity.getDrawableFromText(
                        getArguments().getString("DEV_IMAGE_ID")));
        mView.setCardReaderName(
                getArguments().getString("DEVICE_DESCRIPTION"));
    }
}
