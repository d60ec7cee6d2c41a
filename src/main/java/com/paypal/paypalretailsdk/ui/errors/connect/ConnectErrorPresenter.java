/*
 * Shows a failed-connection screen for one card reader and lets the user retry or cancel.
 * newInstance stores the connector options and the result callback in static fields shared by all
 * instances. It passes the reader's details as fragment arguments. onCreateView builds a
 * ConnectErrorView and fills it from the DEVICE_NAME, DEVICE_DESCRIPTION and DEV_IMAGE_ID
 * arguments. A retry rebuilds those same three keys from the stored options and asks the host
 * activity to switch to the connect-reader screen.
 */
package com.paypal.paypalretailsdk.ui.errors.connect;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.paypal.paypalretailsdk.DeviceConnectorOptions;
import com.paypal.paypalretailsdk.R;
import com.paypal.paypalretailsdk.ui.DeviceConnectionActivity;
import com.paypal.paypalretailsdk.ui.connection.ConnectReaderContract;
import com.paypal.paypalretailsdk.ui.connection.ConnectReaderPresenter;

public class ConnectErrorPresenter extends Fragment implements ConnectErrorContract.Presenter {

    public ConnectErrorView mView;
    public DeviceConnectionActivity mParentActivity;
    public static DeviceConnectorOptions mOptions;
    /**
     * Static: the latest newInstance call replaces this value for every instance.
     */
    public static ConnectReaderPresenter.OnActivityResult mCallback;

    public static ConnectErrorPresenter newInstance (DeviceConnectorOptions options, ConnectReaderPresenter.OnActivityResult callback, Bundle args) {
        ConnectErrorPresenter presenter = new ConnectErrorPresenter();
        mCallback = callback;
        mOptions = options;
        presenter.setArguments(args);
        return presenter;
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
        mView = new ConnectErrorView(mParentActivity, this);
        // Must run after mView is assigned, because decorateCardReaderInfo writes into it.
        decorateCardReaderInfo();
        return mView;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void cancelClicked() {
        if(mCallback != null) {
            // With no callback, cancel only closes the activity and nothing is reported back.
            mCallback.doAction(ConnectReaderContract.Presenter.DismissMode.cancel.toString());
        }
        mParentActivity.finish();
    }

    private void decorateCardReaderInfo() {
        // Needs a non-null arguments Bundle from newInstance. A missing key gives null, which
        // shows as empty text.
        mView.setCardReaderId(getArguments().getString("DEVICE_NAME"));
        mView.setCardReaderImage(mParentActivity.getDrawableFromText(getArguments().getString("DEV_IMAGE_ID")));
        mView.setCardReaderName(getArguments().getString("DEVICE_DESCRIPTION"));
    }

    @Override
    public void tryConnectingAgain () {
        // Without stored options there is no reader to reconnect to. The user sees a short
        // cannot-connect message and the activity closes.
        if (mOptions == null) {
            Toast.makeText(mParentActivity, mParentActivity.getString(R.string.sdk_label_cannot_connect), Toast.LENGTH_SHORT).show();
            dismissActivity();
            return;
        }
        Bundle args = new Bundle();
        String action = "CONNECTION_ACTION";
        // The next screen receives CONNECTION_ACTION set to ACTION_CONNECT, plus the three reader
        // keys this screen reads. Their values come from the stored options, not from this
        // fragment's own arguments.
        args.putString(action, "ACTION_CONNECT");
        args.putString("DEVICE_NAME", mOptions.getReaderId());
        args.putString("DEVICE_DESCRIPTION", mOptions.getReaderDescription());
        args.putString("DEV_IMAGE_ID", mOptions.getReaderImgId());
        mParentActivity.replacePresenter("CONNECT_READER", args);
    }

    @Override
    public void dismissActivity() {
        mParentActivity.finish();
    }
}
