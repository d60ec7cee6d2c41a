/*
 * Stand-in for the PayPal Retail SDK's BatteryInfo (the SDK core is not served): a card reader's
 * battery report, read from its JS object.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.concurrent.Callable;

public class BatteryInfo extends PayPalRetailObject {
    public BatteryInfo(V8Object impl) {
        super(impl);
    }

    /** The charge in percent; 0 when the reader did not report it. */
    public Integer getPercentage() {
        return getEngine().getExecutor().run(new Callable<Integer>() {
            @Override
            public Integer call() {
                int type = impl.getType("percentage");
                return (type == V8Value.UNDEFINED || type == V8Value.NULL) ? 0 : impl.getInteger("percentage");
            }
        });
    }
}
