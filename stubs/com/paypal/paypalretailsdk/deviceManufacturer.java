/*
 * Stand-in for the PayPal Retail SDK's deviceManufacturer (the SDK core is not served): a card reader's maker. Only fromInt/getValue are called; the constants are the ones this stand-in knows.
 */
package com.paypal.paypalretailsdk;

public enum deviceManufacturer {
    unknown(0),
    miura(1),
    verifone(2),
    bbpos(3);

    public final int value;

    deviceManufacturer(final int value) { this.value = value; }

    public int getValue() { return value; }

    public static deviceManufacturer fromInt(int val) {
        for (deviceManufacturer v : values()) {
            if (v.value == val) {
                return v;
            }
        }
        return null;
    }
}
