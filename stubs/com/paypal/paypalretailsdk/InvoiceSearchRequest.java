/*
 * Stand-in for the PayPal Retail SDK's InvoiceSearchRequest (the SDK core is not served): a JS-backed invoice search. Its values live in its JS object (impl).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class InvoiceSearchRequest extends PayPalRetailObject {
    public InvoiceSearchRequest() {
    }

    public InvoiceSearchRequest(V8Object impl) {
        super(impl);
    }
}
