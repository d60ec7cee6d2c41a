/*
 * Shows the screen for a failed reader scan, and offers Cancel or scanning again. newInstance puts
 * the scan options and the result callback into static fields and sets no arguments. Try Again
 * hands both back to DeviceConnectionActivity and switches the activity to its "SCAN" screen.
 * Cancel reports ScanMode.cancel to the callback and finishes the activity. The statics are
 * cleared whenever this fragment is destroyed.
 */
package com.paypal.paypalretailsdk.ui.errors.scan;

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

public class ScanErrorPresenter extends Fragment implements
        ScanErrorContract.Presenter {

    public static CardReaderScanAndDiscoverOptions mScanOptions;
    public static ScanReadersPresenter.OnScanResult mScanCallBack;
    public ScanErrorView mView;
    public DeviceConnectionActivity mParentActivity;
    public Context mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Later calls depend on the host being a DeviceConnectionActivity; any other host makes
        // this cast throw.
        mParentActivity = (DeviceConnectionActivity) activity;
        mContext = activity;
    }


    public static ScanErrorPresenter newInstance(CardReaderScanAndDiscoverOptions options,
                                                 ScanReadersPresenter.OnScanResult listener) {
        ScanErrorPresenter presenter = new ScanErrorPresenter();
        mScanCallBack = listener;
        mScanOptions = options;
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
        super.onDestroy();
        // The fields are cleared on every destroy, whether or not the activity is finishing, so a
        // recreated instance sees null options and callback.
        mScanOptions = null;
        mScanCallBack = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new ScanErrorView(mParentActivity, this);
        return mView;
    }


    @Override
    public void dismissActivity() {
        mParentActivity.finish();
    }

    @Override
    public void scanForMoreReaders() {
        // The static options and callback are handed back to the activity before the screen
        // switch, since this fragment's onDestroy sets them to null.
        DeviceConnectionActivity.setScanJsInterfaces(mScanOptions,mScanCallBack);
        mParentActivity.replacePresenter("SCAN", null);
    }

    @Override
    public void cancelClicked() {
        // The check skips the cancel report when no callback is set, for example after the fields
        // were cleared.
        if (mScanCallBack != null)
            mScanCallBack.doAction(ScanReadersContract.Presenter.ScanMode.cancel.toString());
        mParentActivity.finish();
    }
}
