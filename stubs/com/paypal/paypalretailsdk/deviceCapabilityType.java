/*
 * Stand-in for the PayPal Retail SDK's deviceCapabilityType (the SDK core is not served): a capability a card reader may have.
 * Only fromInt/getValue are called; the constants are the ones this stand-in knows.
 */
package com.paypal.paypalretailsdk;

public enum deviceCapabilityType {
    Unknown(0),
    Display(1),
    Keypad(2);

    public final int value;

    deviceCapabilityType(final int value) { this.value = value; }

    public int getValue() { return value; }

    public static deviceCapabilityType fromInt(int val) {
        for (deviceCapabilityType v : values()) {
            if (v.value == val) {
                return v;
            }
        }
        return null;
    }
}
