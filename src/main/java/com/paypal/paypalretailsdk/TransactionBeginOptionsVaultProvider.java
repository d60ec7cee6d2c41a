/*
 * Holds a single vault provider with code 0. fromInt returns it for 0 and returns null for every
 * other integer.
 */
package com.paypal.paypalretailsdk;

public enum TransactionBeginOptionsVaultProvider {
    Braintree(0); 

    public final int value;
    private TransactionBeginOptionsVaultProvider(int value) { this.value = value; }
    public int getValue() { return value; }

    public static TransactionBeginOptionsVaultProvider fromInt(int value) 
    { switch(value) { case 0: return Braintree; default: return null;}} 
}
