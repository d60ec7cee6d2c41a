/*
 * Stand-in for the PayPal Retail SDK's PayPalRetailObject (the SDK core is not served): the base of
 * the SDK's JS-backed classes, whose values live in a JS object (impl).
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.paypal.manticore.JsBackedObject;

public class PayPalRetailObject extends JsBackedObject {
    public PayPalRetailObject() {
    }

    public PayPalRetailObject(V8Object impl) {
        super(impl);
    }
}
