/*
 * Holds the details handed to PayPalError.makeError: a JavaScript object with code, debug id,
 * developer message, domain and message fields, read and written from Java through the engine's
 * executor. The no-argument constructor creates a fresh JavaScript PayPalErrorInfo, while the
 * V8Object constructor wraps one that already exists. Getters return null for fields whose type
 * code is 99 or 0. Each setter writes the property its matching getter reads.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

public class PayPalErrorInfo extends PayPalRetailObject {
    /**
     * The JavaScript object is created inside the executor with null as its constructor arguments
     * and assigned to impl, so every later getter and setter works on that object.
     */
    public PayPalErrorInfo() {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                impl = getEngine().createJsObject("PayPalErrorInfo",null);
            }
        });
    }

    public PayPalErrorInfo(V8Object ro) {super(ro);}

    public static PayPalErrorInfo nativeInstanceForObject(V8Object ro) {
        // Returns null for a null or undefined object, so an absent info value stays null in Java.
        return ro!=null && !ro.isUndefined()?new PayPalErrorInfo(ro):null;
    }

    public String getCode() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("code");
                return (jsType!=99)&&(jsType!=0)?impl.getString("code"):null;
            }
        });
    }

    public String getDebugId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("debugId");
                return (jsType!=99)&&(jsType!=0)?impl.getString("debugId"):null;
            }
        });
    }

    public String getDeveloperMessage() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("developerMessage");
                return (jsType!=99)&&(jsType!=0)?impl.getString("developerMessage"):null;
            }
        });
    }

    public String getDomain() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("domain");
                return (jsType!=99)&&(jsType!=0)?impl.getString("domain"):null;
            }
        });
    }

    public String getMessage() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("message");
                return (jsType!=99)&&(jsType!=0)?impl.getString("message"):null;
            }
        });
    }

    public void setCode(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                // Each setter writes one named property on impl, the same key its getter reads, so
                // a set followed by a get returns the stored string.
                impl.add("code",value);
            }
        });
    }

    public void setDebugId(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                impl.add("debugId",value);
            }
        });
    }

    public void setDeveloperMessage(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                impl.add("developerMessage",value);
            }
        });
    }

    public void setDomain(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                impl.add("domain",value);
            }
        });
    }

    public void setMessage(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                impl.add("message",value);
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                V8Object jsonClass = getEngine().getJsObject("JSON");
                // Serialized through the engine's JSON.stringify, so the text shows the fields the
                // JavaScript object holds.
                return jsonClass.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
