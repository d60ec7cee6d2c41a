/*
 * Stand-in for the PayPal Retail SDK's ReceiptDestinationType (the SDK core is not served): where a receipt is sent. Only fromInt/getValue are called; the constants are the ones this stand-in knows.
 */
package com.paypal.paypalretailsdk;

public enum ReceiptDestinationType {
    none(0),
    email(1),
    text(2);

    public final int value;

    ReceiptDestinationType(final int value) { this.value = value; }

    public int getValue() { return value; }

    public static ReceiptDestinationType fromInt(int val) {
        for (ReceiptDestinationType v : values()) {
            if (v.value == val) {
                return v;
            }
        }
        return null;
    }
}
