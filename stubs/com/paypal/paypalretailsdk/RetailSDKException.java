/*
 * Stand-in for the PayPal Retail SDK's RetailSDKException (the SDK core is not served and is not
 * rebuilt): an error with the SDK's code and debug id.
 */
package com.paypal.paypalretailsdk;

public class RetailSDKException extends Exception {
    private final String code;
    private final String debugId;

    public RetailSDKException(String code, String message, String debugId) {
        super(message);
        this.code = code;
        this.debugId = debugId;
    }

    public String getCode() {
        return code;
    }

    public String getDebugId() {
        return debugId;
    }

    @Override
    public String toString() {
        return "RetailSDKException{code=" + code + ", message=" + getMessage() + ", debugId=" + debugId + "}";
    }
}
