/*
 * Stand-in for the PayPal Retail SDK's Card (the SDK core is not served): a JS-backed value that
 * PaymentDevice/TransactionBeginOptions hand around; no member of it is called.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class Card extends PayPalRetailObject {
    public Card() {
    }

    public Card(V8Object impl) {
        super(impl);
    }
}
