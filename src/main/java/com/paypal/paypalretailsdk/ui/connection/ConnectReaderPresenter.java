/*
 * A fragment that connects the last-used reader and turns the result into an exit from the
 * activity. newInstance stores the options and the result callback in static fields, and onAttach
 * records the host activity. onStart registers the connection observer and starts the connection.
 * The observer's result is moved onto the UI thread. Success reports "done" and finishes the
 * activity, while failure swaps in the CONNECTION_ERROR presenter. onDestroy unregisters the
 * observer.
 */
package com.paypal.paypalretailsdk.ui.connection;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.paypal.paypalretailsdk.DeviceConnectorOptions;
import com.paypal.paypalretailsdk.PaymentDevice;
import com.paypal.paypalretailsdk.R;
import com.paypal.paypalretailsdk.RetailSDKException;
import com.paypal.paypalretailsdk.ui.DeviceConnectionActivity;

/**
 * Connects the reader the SDK last used, showing its name while it connects. Success finishes the
 * activity and reports "done"; a failure opens the CONNECTION_ERROR screen with the reader's id,
 * description and image.
 */
public class ConnectReaderPresenter extends Fragment implements ConnectReaderContract.Presenter {

    /**
     * doAction is called with DismissMode's string, either "cancel" or "done".
     */
    public interface OnActivityResult {
        void doAction(String result);
    }

    /**
     * These are static, so every call to newInstance replaces the options and callback for all
     * instances, not only the new one.
     */
    public static DeviceConnectorOptions mOptions;
    public static OnActivityResult mCallback;
    /**
     * This is null until onAttach, and the observer, the close button and dismissActivity all use
     * it.
     */
    public DeviceConnectionActivity mParentActivity;

    public static ConnectReaderPresenter newInstance(DeviceConnectorOptions options, OnActivityResult callback, Bundle args) {
        ConnectReaderPresenter presenter = new ConnectReaderPresenter();
        mOptions = options;
        mCallback = callback;
        // Only the bundle travels as fragment arguments; the options and callback are kept in the
        // static fields above.
        presenter.setArguments(args);
        return presenter;
    }

    public DeviceConnectorOptions.OnConnectionResultObserver onConnectionResultObserver = new DeviceConnectorOptions.OnConnectionResultObserver() {
        @Override
        public void onConnectionResult(final RetailSDKException error, final PaymentDevice device) {
            // The activity is only touched on the UI thread, whatever thread reports the result.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        dismissActivity(DismissMode.done);
                    } else {
                        Bundle args = new Bundle();
                        // The error screen receives the same reader id, description and image id
                        // that this screen showed.
                        args.putString("DEVICE_NAME", mOptions.getReaderId());
                        args.putString("DEVICE_DESCRIPTION", mOptions.getReaderDescription());
                        args.putString("DEV_IMAGE_ID", mOptions.getReaderImgId());
                        mParentActivity.replacePresenter("CONNECTION_ERROR", args);
                    }
                }
            });
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mParentActivity = (DeviceConnectionActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_connect_reader, container, false);
        ((TextView) view.findViewById(R.id.device_id)).setText(mOptions.getReaderId());
        ((TextView) view.findViewById(R.id.device_name)).setText(mOptions.getReaderDescription());
        view.findViewById(R.id.image_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissActivity(DismissMode.cancel);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is registered before the connection starts, so a result that comes back
        // right away still reaches it.
        mOptions.addOnConnectionResultObserver(onConnectionResultObserver);
        mOptions.connectToLastReader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mOptions is static and is only set by newInstance, hence the null check.
        if (mOptions != null) {
            mOptions.removeOnConnectionResultObserver(onConnectionResultObserver);
        }
    }

    @Override
    public void dismissActivity(DismissMode mode) {
        if (mCallback != null) {
            // The callback is optional, but the activity finishes either way.
            mCallback.doAction(mode.toString());
        }
        mParentActivity.finish();
    }
}
