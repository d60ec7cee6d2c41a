/*
 * Shows a screen saying Bluetooth is off, and lets the user open the system Bluetooth settings or
 * cancel the reader scan. newInstance stores the scan options and the scan callback in static
 * fields, so every instance shares them until onDestroy sets them back to null. onCreateView hands
 * the host activity and this fragment to a BluetoothErrorView, whose two buttons call
 * cancelClicked and goToBluetoothSettings.
 */
package com.paypal.paypalretailsdk.ui.errors.bluetooth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.paypal.paypalretailsdk.CardReaderScanAndDiscoverOptions;
import com.paypal.paypalretailsdk.ui.DeviceConnectionActivity;
import com.paypal.paypalretailsdk.ui.scan.ScanReadersContract;
import com.paypal.paypalretailsdk.ui.scan.ScanReadersPresenter;

public class BluetoothErrorPresenter extends Fragment implements BluetoothErrorContract.Presenter {

    public DeviceConnectionActivity mParentActivity;
    /**
     * Static: each newInstance call overwrites this value for all instances.
     */
    public static CardReaderScanAndDiscoverOptions mScanOptions;
    public static ScanReadersPresenter.OnScanResult mScanCallBack;

    public static BluetoothErrorPresenter newInstance (CardReaderScanAndDiscoverOptions options, ScanReadersPresenter.OnScanResult scanCallback) {
        mScanCallBack = scanCallback;
        mScanOptions = options;
        return new BluetoothErrorPresenter();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a DeviceConnectionActivity, or this cast throws ClassCastException.
        mParentActivity = (DeviceConnectionActivity) activity;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BluetoothErrorView mBluetoothErrorView = new BluetoothErrorView(mParentActivity, this);
        return mBluetoothErrorView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScanOptions = null;
        mScanCallBack = null;
    }

    @Override
    public void cancelClicked() {
        // The callback is null if newInstance received null or onDestroy has already run. In that
        // case no cancel signal is sent, but the activity still finishes.
        if(mScanCallBack != null) {
            mScanCallBack.doAction(ScanReadersContract.Presenter.ScanMode.cancel.toString());
        }
        mParentActivity.finish();
    }

    @Override
    public void goToBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Opens the system Bluetooth settings screen without finishing the host activity, so this
        // screen stays in place behind it.
        startActivity(intent);
    }

    @Override
    public void dismissActivity() {
        mParentActivity.finish();
    }
}
