/*
 * Stand-in for the PayPal Retail SDK's SdkError (the SDK core is not served): the SDK's own error codes; only the constant the code reads is known.
 */
package com.paypal.paypalretailsdk;

public enum SdkError {
    bluetoothDisabled(1),
    noReaderFound(2),
    permissionDenied(3);

    public final int value;

    SdkError(final int value) { this.value = value; }

    public int getValue() { return value; }
}
