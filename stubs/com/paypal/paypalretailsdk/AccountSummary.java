/*
 * Stand-in for the PayPal Retail SDK's AccountSummary (the SDK core is not served): a JS-backed invoicing account summary. Its values live in its JS object (impl).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class AccountSummary extends PayPalRetailObject {
    public AccountSummary() {
    }

    public AccountSummary(V8Object impl) {
        super(impl);
    }
}
