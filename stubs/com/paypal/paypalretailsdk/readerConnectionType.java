/*
 * Stand-in for the PayPal Retail SDK's readerConnectionType (the SDK core is not served): how a card reader is attached.
 * Only fromInt/getValue are called; the constants are the ones this stand-in knows.
 */
package com.paypal.paypalretailsdk;

public enum readerConnectionType {
    Unknown(0),
    Bluetooth(1),
    Usb(2),
    AudioJack(3);

    /** The name the SDK's own code uses for the Bluetooth constant. */
    public static final readerConnectionType bluetooth = Bluetooth;

    public final int value;

    readerConnectionType(final int value) { this.value = value; }

    public int getValue() { return value; }

    public static readerConnectionType fromInt(int val) {
        for (readerConnectionType v : values()) {
            if (v.value == val) {
                return v;
            }
        }
        return null;
    }
}
