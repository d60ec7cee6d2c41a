/*
 * Stand-in for the PayPal Retail SDK's TransactionBeginOptionsVaultType (the SDK core is not served): what a payment does with the card.
 * Only fromInt/getValue are called; the constants are the ones this stand-in knows.
 */
package com.paypal.paypalretailsdk;

public enum TransactionBeginOptionsVaultType {
    PayOnly(0),
    VaultOnly(1),
    PayAndVault(2);

    public final int value;

    TransactionBeginOptionsVaultType(final int value) { this.value = value; }

    public int getValue() { return value; }

    public static TransactionBeginOptionsVaultType fromInt(int val) {
        for (TransactionBeginOptionsVaultType v : values()) {
            if (v.value == val) {
                return v;
            }
        }
        return null;
    }
}
