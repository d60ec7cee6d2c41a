/*
 * Stand-in for the PayPal Retail SDK's SdkNotInitializedException (the SDK core is not served):
 * thrown when the SDK is used before RetailSDK.initialize.
 */
package com.paypal.paypalretailsdk.exceptions;

public class SdkNotInitializedException extends RuntimeException {
    public SdkNotInitializedException() {
        super("RetailSDK.initialize was not called");
    }
}
