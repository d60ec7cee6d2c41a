/*
 * Passes data and data errors from a generic payment device on to JavaScript. Received bytes go to
 * the device's JS impl. Errors go to the dataCallback that GenericDeviceInterface.send stores
 * before each send.
 */
package com.paypal.paypalretailsdk;

import android.util.Base64;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.paypal.heresdk.device.providers.events.DataEventSubscriber;
import com.paypal.heresdk.device.providers.model.DeviceError;

public class GenericDeviceDataEventSubscriber implements DataEventSubscriber {

    public GenericPaymentDevice genericPaymentDevice;

    public GenericDeviceDataEventSubscriber(GenericPaymentDevice genericPaymentDevice) {
        this.genericPaymentDevice = genericPaymentDevice;
    }

    public static GenericDeviceDataEventSubscriber create(
            GenericPaymentDevice genericPaymentDevice
    ) {
        return new GenericDeviceDataEventSubscriber(genericPaymentDevice);
    }

    public V8Function dataCallback;

    @Override
    public void onDataError(DeviceError deviceError) {
        // Errors reach the most recently stored dataCallback, not impl.
        GenericUtils.notifyJS(
                genericPaymentDevice.deviceInterface().jsInterface(),
                dataCallback,
                deviceError
        );
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        // Encodes the bytes as Base64 with NO_WRAP so JS gets a single string with no line breaks,
        // then calls received on impl; this is handed to runNoWait rather than run.
        PayPalRetailObject.getEngine().getExecutor().runNoWait(() -> {
            V8Array args = RetailSDK.jsArgs();
            args.push(Base64.encodeToString(bytes, Base64.NO_WRAP));
            genericPaymentDevice.impl.executeVoidFunction("received", args);
        });
    }

    public void setDataCallback(V8Function dataCallback) {
        this.dataCallback = dataCallback;
    }
}
