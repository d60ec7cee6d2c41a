/*
 * Stand-in for the PayPal Retail SDK's Invoice (the SDK core is not served): a JS-backed invoice. Its values live in its JS object (impl).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class Invoice extends PayPalRetailObject {
    public Invoice() {
    }

    public Invoice(V8Object impl) {
        super(impl);
    }
}
