/*
 * Stand-in for the PayPal Retail SDK's MerchantNotInitializedException (the SDK core is not
 * served): thrown when a transaction is made before a merchant was initialized.
 */
package com.paypal.paypalretailsdk.exceptions;

public class MerchantNotInitializedException extends RuntimeException {
    public MerchantNotInitializedException() {
        super("No merchant is initialized");
    }
}
