/*
 * Tracks whether a generic payment device is connected and passes the device's connection events
 * on to JavaScript. The device calls the four handlers. Each handler sets connectionStatus and
 * then does one of two things. It either fires the stored connect or disconnect callback on the
 * device interface's JS object through GenericUtils.notifyJS, or, for a disconnection error, calls
 * onDisconnected on the device's JS impl. GenericDeviceInterface reads isConnected for all of its
 * connection checks.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Function;
import com.paypal.heresdk.device.providers.events.ConnectionEventSubscriber;
import com.paypal.heresdk.device.providers.model.DeviceError;

public class GenericDeviceConnectionEventSubscriber implements ConnectionEventSubscriber {
    public final static String CARD_READER_DISCONNECTED_ERROR = "CardReaderNotConnected";
    public final static String LOG_TAG = "native.GenericDeviceConnectionEventSubscriber";

    public V8Function connectCallback;
    public V8Function disconnectCallback;

    public GenericPaymentDevice genericPaymentDevice;
    /**
     * Starts at NONE, so isConnected is false until onConnected fires.
     */
    public ConnectionStatus connectionStatus = ConnectionStatus.NONE;
    public GenericDeviceConnectionEventSubscriber(
            GenericPaymentDevice genericPaymentDevice
    ) { this.genericPaymentDevice = genericPaymentDevice; }

    public static GenericDeviceConnectionEventSubscriber create(
            GenericPaymentDevice genericPaymentDevice) {
        return new GenericDeviceConnectionEventSubscriber(genericPaymentDevice);
    }

  /**
   * Only CONNECTED counts; NONE and DISCONNECTED both read as not connected.
   */
  public boolean isConnected() { return connectionStatus == ConnectionStatus.CONNECTED; }
    @Override
    public void onConnected() {
        connectionStatus = ConnectionStatus.CONNECTED;

        RetailSDK.log(logLevel.debug, LOG_TAG, "Setting status to " + connectionStatus);

        GenericUtils.notifyJS(
                genericPaymentDevice.deviceInterface().jsInterface(),
                connectCallback
        );
    }

    @Override
    public void onConnectionError(DeviceError deviceError) {
        // A failed connect sets the status back to NONE rather than DISCONNECTED, and the same
        // connectCallback receives the error.
        connectionStatus = ConnectionStatus.NONE;

        RetailSDK.log(logLevel.debug, LOG_TAG,
                GenericUtils.buildDeviceId(genericPaymentDevice.device()) + " connection failed " +
                        "with error - " + deviceError.getMessage());

        GenericUtils.notifyJS(
                genericPaymentDevice.deviceInterface().jsInterface(),
                connectCallback,
                deviceError
        );
    }

    @Override
    public void onDisConnectionError(final DeviceError deviceError) {
        connectionStatus = ConnectionStatus.DISCONNECTED;
        // Unlike the other handlers, this one skips the stored disconnect callback. It calls
        // onDisconnected on the device's JS object with a JS error built from the error's message,
        // code and underlying exception message.
        PayPalRetailObject.getEngine().getExecutor().run(() -> {
            genericPaymentDevice.impl.executeVoidFunction("onDisconnected", RetailSDK.jsArgs()
                    .push(
                            PayPalRetailObject.getEngine().asJsError(
                                    deviceError.getMessage(),
                                    deviceError.getCode(),
                                    deviceError.getException().getMessage()
                            )
                    )
            );
        });
    }

    @Override
    public void onDisconnected() {
        connectionStatus = ConnectionStatus.DISCONNECTED;
        RetailSDK.log(logLevel.debug, LOG_TAG,
                genericPaymentDevice.device().getName() + " disconnected");
        // Fires the callback stored by GenericDeviceInterface.disconnect, so the JS disconnect
        // completion waits for this event.
        GenericUtils.notifyJS(
                genericPaymentDevice.deviceInterface().jsInterface(),
                disconnectCallback
        );
    }

    public void setConnectCallback(V8Function connectCallback) {
        this.connectCallback = connectCallback;
    }

    public void setDisconnectCallback(V8Function disconnectCallback) {
        this.disconnectCallback = disconnectCallback;
    }

    public enum ConnectionStatus {
        NONE, CONNECTED, DISCONNECTED;

        ConnectionStatus() {

        }
    }
}
