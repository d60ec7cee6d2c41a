/*
 * Stand-in for the PayPal Retail SDK's JS-side SDK object (RetailSDK.getJsSdk(); the SDK core and
 * its script are not served): it makes the PayPalError objects for the SDK's own and the card
 * readers' error codes.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class SDK extends PayPalRetailObject {
    public SDK(V8Object impl) {
        super(impl);
    }

    public PayPalError getSdkError(SdkError error) {
        return makeError("RetailSDK", error.getValue(), error.name());
    }

    public PayPalError getDeviceError(DeviceError error) {
        return makeError("ReaderDevice", error.getValue(), error.name());
    }

    private static PayPalError makeError(final String domain, final int code, final String message) {
        return getEngine().getExecutor().run(() -> {
            V8Object jsError = getEngine().createJsObject();
            jsError.add("domain", domain);
            jsError.add("code", Integer.toString(code));
            jsError.add("message", message);
            return new PayPalError(jsError);
        });
    }
}
