/*
 * Stand-in for the PayPal Retail SDK's InvoiceAddress (the SDK core is not served): a JS-backed invoice address. Its values live in its JS object (impl).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class InvoiceAddress extends PayPalRetailObject {
    public InvoiceAddress() {
    }

    public InvoiceAddress(V8Object impl) {
        super(impl);
    }
}
