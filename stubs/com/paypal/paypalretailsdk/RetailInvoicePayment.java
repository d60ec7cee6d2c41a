/*
 * Stand-in for the PayPal Retail SDK's RetailInvoicePayment (the SDK core is not served): an invoice payment the SDK recorded itself (its JS _native type).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class RetailInvoicePayment extends InvoicePayment {
    public RetailInvoicePayment(V8Object impl) {
        super(impl);
    }
}
