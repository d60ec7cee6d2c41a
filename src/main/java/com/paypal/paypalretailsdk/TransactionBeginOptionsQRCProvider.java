/*
 * Pairs each QR code provider with the integer code 0 or 1. fromInt reverses the mapping and
 * returns null for any other value.
 */
package com.paypal.paypalretailsdk;

public enum TransactionBeginOptionsQRCProvider {
    Paypal(0), 
    Venmo(1); 

    public final int value;
    private TransactionBeginOptionsQRCProvider(int value) { this.value = value; }
    public int getValue() { return value; }

    public static TransactionBeginOptionsQRCProvider fromInt(int value) 
    { switch(value) { case 0: return Paypal; case 1: return Venmo; default: return null;}} 
}
