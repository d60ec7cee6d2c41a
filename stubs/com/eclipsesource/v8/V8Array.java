/*
 * Stand-in for J2V8's V8Array (see V8Value for why J2V8 is stood in for): a JavaScript array kept
 * as a list of its elements.
 */
package com.eclipsesource.v8;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class V8Array extends V8Object {

    /** The elements; every handle on the same array shares this list. */
    final List<Object> elements;

    public V8Array(V8 v8) {
        this(v8, new LinkedHashMap<>(), new ArrayList<>());
    }

    V8Array(V8 v8, Map<String, Object> properties, List<Object> elements) {
        super(v8, properties);
        this.elements = elements;
    }

    @Override
    public V8Array twin() {
        checkReleased();
        return new V8Array(v8, properties, elements);
    }

    @Override
    public int getV8Type() {
        return V8_ARRAY;
    }

    public int length() {
        checkReleased();
        return elements.size();
    }

    public V8Array push(int value) {
        return append(value);
    }

    public V8Array push(boolean value) {
        return append(value);
    }

    public V8Array push(double value) {
        return append(value);
    }

    public V8Array push(String value) {
        return append(value);
    }

    public V8Array push(V8Value value) {
        return append(value);
    }

    /** Pushes a boxed primitive, a String, a V8 value or null. */
    public V8Array push(Object value) {
        return append(value);
    }

    public V8Array pushNull() {
        return append(null);
    }

    public V8Array pushUndefined() {
        return append(UNDEFINED_VALUE);
    }

    private V8Array append(Object value) {
        checkReleased();
        elements.add(store(value));
        return this;
    }

    public int getType(int index) {
        return typeOf(element(index));
    }

    public Object get(int index) {
        return load(element(index));
    }

    public int getInteger(int index) {
        return asInteger(element(index));
    }

    public double getDouble(int index) {
        return asDouble(element(index));
    }

    public boolean getBoolean(int index) {
        return asBoolean(element(index));
    }

    public String getString(int index) {
        return asString(element(index));
    }

    public V8Object getObject(int index) {
        Object value = get(index);
        if (value == null || value instanceof V8Object) {
            return (V8Object) value;
        }
        throw new V8ResultUndefined();
    }

    public V8Array getArray(int index) {
        Object value = get(index);
        if (value == null || value instanceof V8Array) {
            return (V8Array) value;
        } else if (value instanceof V8Object && ((V8Object) value).isUndefined()) {
            return new Undefined();
        }
        throw new V8ResultUndefined();
    }

    private Object element(int index) {
        checkReleased();
        return index >= 0 && index < elements.size() ? elements.get(index) : UNDEFINED_VALUE;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof V8Array && ((V8Array) other).elements == elements;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(elements);
    }

    @Override
    public String toString() {
        // This stub always gives "[object Array]", or "undefined" for the undefined array. J2V8's
        // toString instead gives JavaScript's string of the array, its elements joined by commas,
        // so [1,2] gives "1,2".
        return isUndefined() ? "undefined" : "[object Array]";
    }

    /** JavaScript's undefined where an array is expected. */
    public static class Undefined extends V8Array {
        public Undefined() {
            super(null, java.util.Collections.<String, Object>emptyMap(),
                    java.util.Collections.emptyList());
        }

        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public int getV8Type() {
            return UNDEFINED;
        }

        @Override
        public V8Array twin() {
            return this;
        }

        @Override
        public void release() {
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof V8Value && ((V8Value) other).isUndefined();
        }

        @Override
        public int hashCode() {
            return 0;
        }
    }
}
