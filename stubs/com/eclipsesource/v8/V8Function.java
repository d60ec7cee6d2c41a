/*
 * Stand-in for J2V8's V8Function (see V8Value for why J2V8 is stood in for): a JavaScript function
 * whose body is a Java callback.
 */
package com.eclipsesource.v8;

import java.util.LinkedHashMap;
import java.util.Map;

public class V8Function extends V8Object {

    /** The function's body; every handle on the same function shares it. */
    final JavaCallback callback;

    public V8Function(V8 v8, JavaCallback callback) {
        this(v8, new LinkedHashMap<>(), callback);
    }

    V8Function(V8 v8, Map<String, Object> properties, JavaCallback callback) {
        super(v8, properties);
        this.callback = callback;
    }

    @Override
    public V8Function twin() {
        checkReleased();
        return new V8Function(v8, properties, callback);
    }

    @Override
    public int getV8Type() {
        return V8_FUNCTION;
    }

    /**
     * Runs the callback. The result is a boxed primitive, a String, null, a V8 value or undefined.
     */
    public Object call(V8Object receiver, V8Array parameters) {
        checkReleased();
        Object result = callback.invoke(receiver, parameters != null ? parameters : new V8Array(v8));
        return load(store(result));
    }

    @Override
    public String toString() {
        return "function () { [native code] }";
    }
}
