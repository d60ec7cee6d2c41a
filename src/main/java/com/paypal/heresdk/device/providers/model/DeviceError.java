/*
 * Carries an error reported for a device as a message, a code and an optional underlying
 * Throwable, set in the constructor and read through getters or the public fields.
 */
package com.paypal.heresdk.device.providers.model;

public class DeviceError {
    public String message;
    public String code;
    public Throwable exception;

    public DeviceError(String message, String code, Throwable exception) {
        this.message = message;
        this.code = code;
        this.exception = exception;
    }

    public String getCode() {
        return code;
    }

    public Throwable getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }
}
