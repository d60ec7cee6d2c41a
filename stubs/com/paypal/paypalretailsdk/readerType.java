/*
 * Stand-in for the PayPal Retail SDK's readerType (the SDK core is not served): the kind of card reader.
 * Only fromInt/getValue are called; the constants are the ones this stand-in knows.
 */
package com.paypal.paypalretailsdk;

public enum readerType {
    Unknown(0),
    Magstripe(1),
    Emv(2);

    public final int value;

    readerType(final int value) { this.value = value; }

    public int getValue() { return value; }

    public static readerType fromInt(int val) {
        for (readerType v : values()) {
            if (v.value == val) {
                return v;
            }
        }
        return null;
    }
}
