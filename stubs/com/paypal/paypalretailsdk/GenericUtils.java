/*
 * Stand-in for the PayPal Retail SDK's GenericUtils (the SDK core is not served): helpers of the
 * generic (device-provider) readers: a device's id and calling back a JS callback.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.DeviceError;

public class GenericUtils {
    public static String buildDeviceId(Device device) {
        return NativeInterface.buildDevId(device.getName(), device.getAddress());
    }

    /** Calls callback (if any) on receiver with no error. */
    public static void notifyJS(V8Object receiver, V8Function callback) {
        notifyJS(receiver, callback, null);
    }

    /** Calls callback (if any) on receiver with the error as a JS error, or undefined. */
    public static void notifyJS(final V8Object receiver, final V8Function callback, final DeviceError error) {
        if (callback == null) {
            return;
        }
        PayPalRetailObject.getEngine().getExecutor().runNoWait(() -> {
            if (error == null) {
                callback.call(receiver, RetailSDK.jsArgs().pushUndefined());
            } else {
                callback.call(receiver, RetailSDK.jsArgs().push(PayPalRetailObject.getEngine().asJsError(
                        error.getMessage(), error.getCode(),
                        error.getException() == null ? null : error.getException().getMessage())));
            }
        });
    }
}
