/*
 * Wraps a JavaScript Country object held in the inherited impl and exposes its code and name as
 * Java strings. The getters and toString run inside a Callable on the engine's executor and return
 * its result. The string constructor creates the JS object the same way inside a Runnable. The
 * V8Object constructor wraps an object that already exists.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

/**
 * Represents details of a country
 *
 */
public class Country extends PayPalRetailObject {
    public Country() {
        super();
    }

    public Country(V8Object object) {
        super(object);
    }

    /**
     * Gives Java null for a null or undefined JS value instead of a wrapper around nothing, so
     * callers converting JS results must check for null.
     */
    public static Country nativeInstanceForObject(V8Object object) {
        if (object == null || object.isUndefined()) {
            return null;
        } else {
            return new Country(object);
        }
    }

    /**
     * Constructor for Country
     *
     * @param code    country code
     * @param name    country name
     */
    public Country(final String code, final String name) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The arguments are pushed as code then name, and the JS Country constructor
                // receives them in that order.
                V8Array parameters = getEngine().createJsArray().push(code).push(name);
                impl = getEngine().createJsObject("Country", parameters);
            }
        });
    }

    /**
     * @return current value of code
     * @return String
     */
    public String getCode() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                // The type is checked first, so an undefined or null code property comes back as
                // Java null rather than being read with getString.
                int type = impl.getType("code");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("code");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of name
     * @return String
     */
    public String getName() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("name");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("name");
                }
                return value;
            }
        });
    }

    /**
     * Return a JSON representation of this object
     *
     * @return String - the JSON representation of this object
     */
    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                // Uses the JS global JSON.stringify on impl, so the text is whatever the JS object
                // serialises to.
                V8Object json = getEngine().getJsObject("JSON");
                return json.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
