/*
 * Stand-in for the PayPal Retail SDK's BluetoothDevice (the SDK core is not served): a Bluetooth
 * payment device the SDK can be told has gone.
 */
package com.paypal.paypalretailsdk;

public interface BluetoothDevice {
    void removePaymentDevice();
}
