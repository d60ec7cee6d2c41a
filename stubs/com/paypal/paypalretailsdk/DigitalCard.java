/*
 * Stand-in for the PayPal Retail SDK's DigitalCard (the SDK core is not served): a JS-backed value that
 * PaymentDevice/TransactionBeginOptions hand around; no member of it is called.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class DigitalCard extends PayPalRetailObject {
    public DigitalCard() {
    }

    public DigitalCard(V8Object impl) {
        super(impl);
    }
}
