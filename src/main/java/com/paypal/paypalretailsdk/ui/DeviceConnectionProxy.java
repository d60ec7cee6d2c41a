/*
 * Wraps a script-engine object that exposes jsOnConnected under the name onConnected. It also
 * builds the intent that opens DeviceConnectionActivity; callers add the PRESENTER_TO_OPEN extra
 * themselves.
 */
package com.paypal.paypalretailsdk.ui;

import android.content.Intent;

import com.paypal.paypalretailsdk.PayPalRetailObject;
import com.paypal.paypalretailsdk.RetailSDK;

public class DeviceConnectionProxy extends PayPalRetailObject {

    public static DeviceConnectionProxy mDeviceConnectionProxy;

    public DeviceConnectionProxy() {
        this.impl = getEngine().createJsObject();
        this.impl.registerJavaMethod(this, "jsOnConnected", "onConnected", null);
    }

    public static DeviceConnectionProxy getInstance() {
        if (mDeviceConnectionProxy == null) {
            return new DeviceConnectionProxy();
        } else {
            return mDeviceConnectionProxy;
        }
    }

    public Intent connectReaderIntent;

    public Intent createGenericIntent() {
        connectReaderIntent = new Intent(RetailSDK.getAppContext(), DeviceConnectionActivity.class);
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        connectReaderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return connectReaderIntent;
    }

    public void jsOnConnected() {
    }
}
