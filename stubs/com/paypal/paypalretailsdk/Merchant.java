/*
 * Stand-in for the PayPal Retail SDK's Merchant (the SDK core is not served and is not rebuilt):
 * the merchant that RetailSDK.initializeMerchant reports, made from the given credential.
 */
package com.paypal.paypalretailsdk;

public class Merchant {
    private final SdkCredential credential;

    public Merchant(SdkCredential credential) {
        this.credential = credential;
    }
}
