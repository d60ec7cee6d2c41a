/*
 * Stand-in for the PayPal Retail SDK's logLevel (the SDK core is not served): the level of an SDK log line.
 */
package com.paypal.paypalretailsdk;

public enum logLevel {
    debug,
    info,
    warn,
    error
}
