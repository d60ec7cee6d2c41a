/*
 * Stand-in for the PayPal Retail SDK's NativeInterface (the SDK core is not served): helpers the
 * native device code shares; only buildDevId is called.
 */
package com.paypal.paypalretailsdk;

public class NativeInterface {
    /** The id the SDK logs a device under, e.g. "PayPal Reader (00:11:22:33:44:55)". */
    public static String buildDevId(String name, String address) {
        return name + " (" + address + ")";
    }
}
