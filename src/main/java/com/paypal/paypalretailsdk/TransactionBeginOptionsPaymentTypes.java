/*
 * Maps each payment type to the integer code stored on the JS options object. fromInt reverses the
 * mapping and returns null for unknown codes, including 0.
 */
package com.paypal.paypalretailsdk;

public   enum TransactionBeginOptionsPaymentTypes {
    card(4), 
    keyIn(10), 
    cash(2), 
    check(3), 
    digitalCard(9), 
    qrc(11);

    public final int value;
    private TransactionBeginOptionsPaymentTypes(int value) { this.value = value; }
    public int getValue() { return value; }

    public static TransactionBeginOptionsPaymentTypes fromInt(int value) 
    { switch(value) { case 4: return card; case 10: return keyIn; case 2: return cash; case 3: return check; case 9: return digitalCard; case 11: return qrc; default: return null;}} 
}
