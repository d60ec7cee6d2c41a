/*
 * Wraps a JavaScript ManuallyEnteredCard object and works through its JavaScript methods rather
 * than its properties. Each getter calls the matching get function with no arguments, and each
 * setter calls the matching set function with one string. The JavaScript side therefore decides
 * how values are stored and what they read back as. A getter whose function returns undefined
 * comes back to Java as null.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;


import java.util.concurrent.Callable;

public class ManuallyEnteredCard extends Card {
    public ManuallyEnteredCard() {
        this.getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The constructor is given an empty argument array rather than null.
                V8Array args = getEngine().createJsArray();
                impl = getEngine().createJsObject("ManuallyEnteredCard", args);
            }
        });
    }

    public ManuallyEnteredCard(V8Object arg) {
        super(arg);
    }

    /**
     * executeStringFunction raises V8ResultUndefined when the JavaScript function returns
     * undefined; catching it turns an unset CVV into null.
     */
    public String getCVV() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                try {
                    // Uses the engine's empty array because getCVV takes no arguments; the other
                    // getters follow the same pattern.
                    V8Array args = getEngine().getEmptyArray();
                    return impl.executeStringFunction("getCVV", args);
                } catch (V8ResultUndefined r) {
                    return null;
                }
            }
        });
    }

    /**
     * Same call-and-catch pattern, mapping an undefined card number to null.
     */
    public String getCardNumber() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                try {
                    V8Array args = getEngine().getEmptyArray();
                    return impl.executeStringFunction("getCardNumber", args);
                } catch (V8ResultUndefined r) {
                    return null;
                }
            }
        });
    }

    public String getExpiration() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                try {
                    V8Array args = getEngine().getEmptyArray();
                    return impl.executeStringFunction("getExpiration", args);
                } catch (V8ResultUndefined r) {
                    return null;
                }
            }
        });
    }

    public String getPostalCode() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                try {
                    V8Array args = getEngine().getEmptyArray();
                    return impl.executeStringFunction("getPostalCode", args);
                } catch (V8ResultUndefined r) {
                    return null;
                }
            }
        });
    }

    /**
     * Passes the value as the single argument of the JavaScript setter, so any checks or
     * normalisation happen there; the setter's return value is discarded.
     */
    public void setCVV(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Array args = getEngine().createJsArray()
                .push(arg);
                impl.executeVoidFunction("setCVV", args);
            }
        });
    }

    public void setCardNumber(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Array args = getEngine().createJsArray()
                .push(arg);
                impl.executeVoidFunction("setCardNumber", args);
            }
        });
    }

    public void setExpiration(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Array args = getEngine().createJsArray()
                .push(arg);
                impl.executeVoidFunction("setExpiration", args);
            }
        });
    }

    public void setPostalCode(final String arg) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Array args = getEngine().createJsArray()
                .push(arg);
                impl.executeVoidFunction("setPostalCode", args);
            }
        });
    }

    /**
     * Returns null for a missing reference or a JavaScript undefined; any other handle is wrapped
     * as is.
     */
    public static ManuallyEnteredCard nativeInstanceForObject(V8Object arg) {
        if (arg == null || arg.isUndefined()) {
            return null;
        } else {
            return new ManuallyEnteredCard(arg);
        }
    }

    /**
     * Serialises impl itself, not the getter results, so the text reflects the fields the
     * JavaScript object stores.
     */
    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                return json.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
