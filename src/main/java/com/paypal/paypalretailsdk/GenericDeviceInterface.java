/*
 * Builds the JavaScript-facing object for one generic payment device, so JS can call connect,
 * disconnect, send and related methods by the names in their JSMethod annotations. Calls from JS
 * reach the device through genericPaymentDevice. Results come back later through callbacks that
 * the connection and data subscribers fire. Callbacks kept past the call are stored as twin
 * handles.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

public class GenericDeviceInterface {
    public static final String LOG_TAG = "native.GenericDeviceInterface";

    public V8Object jsInterface;

    public GenericPaymentDevice genericPaymentDevice;

    /**
     * Creates an empty JS object in the executor and registers this instance's annotated methods
     * on it. genericPaymentDevice is still null at this point, and the methods dereference it, so
     * instances come from create.
     */
    public GenericDeviceInterface() {
        PayPalRetailObject.getEngine().getExecutor().run(() -> {
            jsInterface = PayPalRetailObject.getEngine().createJsObject();
            NativeAnnotationProcessor.registerJavaMethods(jsInterface, this);
        });
    }

    public static GenericDeviceInterface create(GenericPaymentDevice genericPaymentDevice) {
        GenericDeviceInterface genericDeviceInterface = new GenericDeviceInterface();

        genericDeviceInterface.genericPaymentDevice = genericPaymentDevice;
        return genericDeviceInterface;
    }

    @NativeAnnotationProcessor.Annotations.JSMethod("cancelConnect")
    public void cancelConnect() {

    }

    @NativeAnnotationProcessor.Annotations.JSMethod("connect")
    public void connect(V8Function connectCallback) {
        // A twin is stored because the connection subscriber calls it later, after this JS call
        // has returned.
        if (connectCallback != null) {
            genericPaymentDevice.genericDeviceConnectionEventSubscriber
                    .setConnectCallback(connectCallback.twin());
        }
        RetailSDK.log(logLevel.debug, LOG_TAG, "Initializing and connecting to the card reader");

        genericPaymentDevice.device().connect();
    }

    @NativeAnnotationProcessor.Annotations.JSMethod("disconnect")
    public void disconnect(V8Function disconnectCallback) {
        // When connected, the callback is stored and fires once onDisconnected arrives. Otherwise
        // it is notified at once, so JS is not left waiting on a reader that is not connected.
        if (isConnected()) {
            RetailSDK.log(logLevel.debug, LOG_TAG, "Disconnecting card reader");
            genericPaymentDevice.genericDeviceConnectionEventSubscriber
                    .setDisconnectCallback(disconnectCallback.twin());
            genericPaymentDevice.device().disconnect();
        } else {
            RetailSDK.log(logLevel.debug, LOG_TAG, "Card Reader not connected to disconnect");
            GenericUtils.notifyJS(jsInterface, disconnectCallback);
        }

    }

    @NativeAnnotationProcessor.Annotations.JSMethod("enableFirmwareUpdateMode")
    public void enableFirmwareUpdateMode(Object controlString, V8Function completionCallback) {
        RetailSDK.log(logLevel.debug, LOG_TAG, "enableFirmwareUpdateMode");
    }

    @NativeAnnotationProcessor.Annotations.JSMethod("isConnected")
    public boolean isConnected() {
        // Exposed to JS and also used by the checks in this class; it reads the connection
        // subscriber's status.
        return genericPaymentDevice.genericDeviceConnectionEventSubscriber.isConnected();
    }

    @NativeAnnotationProcessor.Annotations.JSMethod("isUnsFileValid")
    public boolean isUnsFileValid(String filePath) {
        // Stub: every file is reported as valid
        return true;
    }

    public V8Object jsInterface() { return jsInterface; }

    @NativeAnnotationProcessor.Annotations.JSMethod("removed")
    public void removed(V8Function disconnectCallback) {
        RetailSDK.log(logLevel.debug, LOG_TAG, "jsRemoved triggered for : "
                + genericPaymentDevice.device().getName());

        // A connected reader is disconnected first, so the callback runs on the disconnect event;
        // a reader that is not connected gets the callback right away.
        if (isConnected()) {
            RetailSDK.log(logLevel.debug, LOG_TAG,
                    "First disconnect and let mRemoveCallback be executed in done() for : "
                            + genericPaymentDevice.device().getName());
            disconnect(disconnectCallback);
        } else {
            GenericUtils.notifyJS(jsInterface, disconnectCallback);
        }
    }

    @NativeAnnotationProcessor.Annotations.JSMethod("send")
    public void send(String command, String data, V8Function dataCallback) {
        // A missing connection is only logged; the send still goes ahead.
        if (!isConnected()) {
            RetailSDK.log(logLevel.error, LOG_TAG,"DEVICE NOT CONNECTED <<<<<<<<<<<<<<<<<<<<");
        }

        try {
            // Stored before sending, so an error reported by the data subscriber reaches this
            // call's callback; a later send replaces it.
            genericPaymentDevice.genericDeviceDataEventSubscriber
                    .setDataCallback(dataCallback.twin());

            // command is only logged and used in error text; only data is passed to the device.
            RetailSDK.log(logLevel.debug, LOG_TAG, "Pushing command: " + command);

            // The data callback is invoked by the data event subscriber once the device responds
            genericPaymentDevice.device().send(data);

        } catch (Exception e) {
            RetailSDK.log(logLevel.error, LOG_TAG, "Error invoking send for (" + command + ")" + e.toString());
            // Any exception during send is reported to the given callback as a DeviceError. It
            // carries the writeFailure code as a string and has the exception attached.
            GenericUtils.notifyJS(jsInterface, dataCallback, new com.paypal.heresdk.device.providers.model.DeviceError(
                    "Unable to send " + command, Integer.toString(DeviceError.writeFailure.getValue()), e));
        }
    }

    @NativeAnnotationProcessor.Annotations.JSMethod("updateFirmware")
    public void updateFirmware(V8Object controlString, V8Function completionCallback) {
        controlString.twin();
    }
}
