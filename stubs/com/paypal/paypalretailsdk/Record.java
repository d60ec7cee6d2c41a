/*
 * Stand-in for the PayPal Retail SDK's Record (the SDK core is not served): the base of its JS-backed record types. Its values live in its JS object (impl).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

public class Record extends PayPalRetailObject {
    public Record() {
    }

    public Record(V8Object impl) {
        super(impl);
    }
}
