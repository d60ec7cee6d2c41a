/*
 * Stand-in for the JS classes of the PayPal Retail SDK's script bundle (not in the sources, not
 * rebuilt), reached through ManticoreEngine.getJSClass. Only the static functions the Java side
 * calls and this stand-in can carry out for real are present; a class it does not know is an empty
 * object, so calling one of its functions fails as JS would ("is not a function").
 */
package com.paypal.manticore;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

final class JsClasses {
    private static final String[] ERROR_FIELDS = {"code", "debugId", "developerMessage", "domain", "message"};

    private JsClasses() {
    }

    static V8Object create(ManticoreEngine engine, String name) {
        V8Object jsClass = engine.createJsObject();
        if ("PayPalError".equals(name)) {
            // makeError(error, info): a new error carrying the info's fields; a field the info
            // lacks is taken from the error it wraps, which is kept as its cause.
            jsClass.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
                V8Object error = object(parameters, 0);
                V8Object info = object(parameters, 1);
                V8Object made = engine.createJsObject();
                for (String field : ERROR_FIELDS) {
                    Object value = info != null && info.contains(field) ? info.get(field)
                            : error != null && error.contains(field) ? error.get(field) : null;
                    if (value instanceof String) {
                        made.add(field, (String) value);
                    }
                }
                if (error != null) {
                    made.add("cause", error);
                }
                return made;
            }, "makeError");
        }
        return jsClass;
    }

    private static V8Object object(V8Array parameters, int index) {
        if (parameters.length() <= index) {
            return null;
        }
        Object value = parameters.get(index);
        return value instanceof V8Object && !((V8Object) value).isUndefined() ? (V8Object) value : null;
    }
}
