/*
 * Read-only view of a JavaScript payer object: customer id, masked email, masked phone and receipt
 * preference token are each fetched as strings through the engine's executor. A payer is either
 * created empty through the JavaScript Payer constructor or wraps an existing object;
 * QRCRecord.getPayer gets one through the engine's converter. toString gives the object's JSON
 * text.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

public class Payer extends PayPalRetailObject {
    public Payer() {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                // The new JavaScript object is created with null arguments and stored in impl;
                // with no setters in this class its fields stay as the JavaScript side sets them.
                impl = getEngine().createJsObject("Payer",null);
            }
        });
    }

    public Payer(V8Object ro) {super(ro);}

    public static Payer nativeInstanceForObject(V8Object ro) {
        return ro!=null && !ro.isUndefined()?new Payer(ro):null;
    }

    public String getCustomerId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("customerId");
                // A type code of 99 or 0 means the field is treated as unset, and null is
                // returned.
                return (jsType!=99)&&(jsType!=0)?impl.getString("customerId"):null;
            }
        });
    }

    public String getMaskedEmail() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("maskedEmail");
                return (jsType!=99)&&(jsType!=0)?impl.getString("maskedEmail"):null;
            }
        });
    }

    public String getMaskedPhone() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("maskedPhone");
                return (jsType!=99)&&(jsType!=0)?impl.getString("maskedPhone"):null;
            }
        });
    }

    public String getReceiptPreferenceToken() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("receiptPreferenceToken");
                return (jsType!=99)&&(jsType!=0)?impl.getString("receiptPreferenceToken"):null;
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                V8Object jsonClass = getEngine().getJsObject("JSON");
                return jsonClass.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
