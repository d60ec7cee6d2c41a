/*
 * Stand-in for the PayPal Retail SDK's InvoicePaymentType (the SDK core is not served): how an invoice was paid. Only fromInt/getValue are called; the constants are the ones this stand-in knows.
 */
package com.paypal.paypalretailsdk;

public enum InvoicePaymentType {
    PAYPAL(0),
    EXTERNAL(1);

    public final int value;

    InvoicePaymentType(final int value) { this.value = value; }

    public int getValue() { return value; }

    public static InvoicePaymentType fromInt(int val) {
        for (InvoicePaymentType v : values()) {
            if (v.value == val) {
                return v;
            }
        }
        return null;
    }
}
