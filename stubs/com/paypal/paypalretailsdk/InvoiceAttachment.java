/*
 * Stand-in for the PayPal Retail SDK's InvoiceAttachment (the SDK core is not served): a JS-backed file attached to an invoice. Its values live in its JS object (impl).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class InvoiceAttachment extends PayPalRetailObject {
    public InvoiceAttachment() {
    }

    public InvoiceAttachment(V8Object impl) {
        super(impl);
    }
}
