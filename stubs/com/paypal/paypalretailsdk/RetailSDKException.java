/*
 * Stand-in for the PayPal Retail SDK's RetailSDKException (the SDK core is not served and is not
 * rebuilt): an error with the SDK's code and debug id.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

public class RetailSDKException extends Exception {
    private final String code;
    private final String debugId;
    private final String developerMessage;

    public RetailSDKException(String code, String message, String debugId) {
        this(code, message, debugId, null);
    }

    public RetailSDKException(String code, String message, String debugId, String developerMessage) {
        super(message);
        this.code = code;
        this.debugId = debugId;
        this.developerMessage = developerMessage;
    }

    /** The error an SDK JS object reports (code, message, debugId, developerMessage). */
    public static RetailSDKException nativeInstanceForObject(V8Object error) {
        if (error == null || error.isUndefined()) {
            return null;
        }
        return new RetailSDKException(text(error, "code"), text(error, "message"), text(error, "debugId"),
                text(error, "developerMessage"));
    }

    private static String text(V8Object error, String key) {
        int type = error.getType(key);
        return type == V8Value.UNDEFINED || type == V8Value.NULL ? null : String.valueOf(error.get(key));
    }

    public String getDeveloperMessage() {
        return developerMessage;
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
