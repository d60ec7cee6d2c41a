/*
 * Maps the integer codes 0 and 1 to the content types URL and TEXT; fromInt returns null for any
 * other code.
 */
package com.paypal.paypalretailsdk;

public enum QRCContentType {
    URL(0),TEXT(1)
    ;

    public final int value;

    QRCContentType(int val) { value = val; }

    public static QRCContentType fromInt(int val) {
        switch (val) {
            case 0: return URL;
            case 1: return TEXT;
            default: return null;
        }
    }

    public int getValue() {return value;}
}
