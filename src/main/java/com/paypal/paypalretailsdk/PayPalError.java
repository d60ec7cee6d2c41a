/*
 * Wraps a JavaScript error object so Java can read and write its code, debug id, developer
 * message, domain and message, compare it with another error, and look up typed values by key with
 * a fallback. Every access runs as a callable or runnable passed to the engine's executor, which
 * returns the callable's result. Calls into JavaScript functions that give an undefined result are
 * caught and turned into null. makeError builds a new error from an existing error plus an info
 * object by calling makeError on the JavaScript class.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;


import java.math.BigDecimal;
import java.util.concurrent.Callable;

public class PayPalError extends PayPalRetailObject {
    public PayPalError(V8Object ro) {super(ro);}

    /**
     * Both arguments are converted to JavaScript values and pushed in this order, error first and
     * then info, as the two arguments of the JavaScript makeError.
     */
    public static PayPalError makeError(final PayPalError error, final PayPalErrorInfo info) {
        return getEngine().getExecutor().run(new Callable<PayPalError>() {
            public PayPalError call() {
                V8Array parameters = getEngine().createJsArray()
                    .push(getEngine().getConverter().asJs(error))
                    .push(getEngine().getConverter().asJs(info))
                ;
                // makeError is called on the JavaScript class named PayPalError rather than on
                // impl, because this static method has no wrapped instance to use.
                V8Object jsn = getEngine().getJSClass("PayPalError");
                V8Object object = null;
                try {
                    object = jsn.executeObjectFunction("makeError",parameters);
                } catch(V8ResultUndefined undefined) {
                    // An undefined result from makeError becomes null here, so callers must check
                    // for null rather than expect an exception.
                    return null;
                }
                return getEngine().getConverter().asNative(object,PayPalError.class);
            }
        });
    }

    public static PayPalError nativeInstanceForObject(V8Object ro) {
        return ro!=null && !ro.isUndefined()?new PayPalError(ro):null;
    }

    /**
     * This overload takes a PayPalError, so it does not override Object.equals; it hands the
     * comparison to the JavaScript object's own equals and returns a boxed Boolean that is null
     * when that function returns undefined.
     */
    public Boolean equals(final PayPalError paypalerror) {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            public Boolean call() {
                V8Array parameters = getEngine().createJsArray()
                    .push(getEngine().getConverter().asJs(paypalerror))
                ;
                V8Object jsn = impl;
                Boolean result = null;
                try {
                    result = jsn.executeBooleanFunction("equals",parameters);
                } catch(V8ResultUndefined undefined) {
                    return null;
                }
                return result;
            }
        });
    }

    public String getCode() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                // Type codes 99 and 0 are treated as missing, so the getter returns null instead
                // of calling getString on them.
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

    /**
     * The four getValue overloads are chosen by the Java type of defaultValue, and each calls a
     * differently named JavaScript function: for example getValue("k", true) calls
     * getValueOrDefaultBool and getValue("k", 5) calls getValueOrDefaultInt. A bare null default
     * does not compile as ambiguous unless it is cast to one of the four types.
     */
    public Boolean getValue(final String key, final Boolean defaultValue) {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            public Boolean call() {
                V8Array parameters = getEngine().createJsArray()
                    .push(key)
                    .push(defaultValue)
                ;
                V8Object jsn = impl;
                Boolean result = null;
                // An undefined return from the JavaScript lookup is caught and reported as null,
                // not as defaultValue.
                try {
                    result = jsn.executeBooleanFunction("getValueOrDefaultBool",parameters);
                } catch(V8ResultUndefined undefined) {
                    return null;
                }
                return result;
            }
        });
    }

    public Integer getValue(final String key, final Integer defaultValue) {
        return getEngine().getExecutor().run(new Callable<Integer>() {
            public Integer call() {
                V8Array parameters = getEngine().createJsArray()
                    .push(key)
                    .push(defaultValue)
                ;
                V8Object jsn = impl;
                Integer result = null;
                try {
                    result = jsn.executeIntegerFunction("getValueOrDefaultInt",parameters);
                } catch(V8ResultUndefined undefined) {
                    return null;
                }
                return result;
            }
        });
    }

    public String getValue(final String key, final String defaultValue) {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                V8Array parameters = getEngine().createJsArray()
                    .push(key)
                    .push(defaultValue)
                ;
                V8Object jsn = impl;
                String result = null;
                try {
                    result = jsn.executeStringFunction("getValueOrDefaultString",parameters);
                } catch(V8ResultUndefined undefined) {
                    return null;
                }
                return result;
            }
        });
    }

    public BigDecimal getValue(final String key, final BigDecimal defaultValue) {
        return getEngine().getExecutor().run(new Callable<BigDecimal>() {
            public BigDecimal call() {
                // The BigDecimal default is converted with asJsDecimal before being pushed, and
                // the result comes back as an object from executeObjectFunction that
                // asNativeDecimal turns back into a BigDecimal.
                V8Array parameters = getEngine().createJsArray()
                    .push(key)
                    .push(getEngine().getConverter().asJsDecimal(defaultValue))
                ;
                V8Object jsn = impl;
                V8Object result = null;
                try {
                    result = jsn.executeObjectFunction("getValueOrDefaultDecimal",parameters);
                } catch(V8ResultUndefined undefined) {
                    return null;
                }
                 return getEngine().getConverter().asNativeDecimal(result);
            }
        });
    }

    public void setCode(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            public void run() {
                // The value is written straight onto impl under the same key that getCode reads,
                // so a later getCode returns it.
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
                // JSON is looked up from the engine's JavaScript globals on each call, and the
                // string is whatever JSON.stringify gives for the wrapped object.
                V8Object jsonClass = getEngine().getJsObject("JSON");
                return jsonClass.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
