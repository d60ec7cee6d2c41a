/*
 * Stand-in for J2V8's V8Value (com.eclipsesource.j2v8). J2V8 is served, but its native V8 does not
 * load on this JVM, so the JS values the PayPal SDK classes keep live in memory here: objects are
 * property maps, arrays are lists and functions are Java callbacks.
 */
package com.eclipsesource.v8;

/**
 * A handle on a JavaScript value. As in J2V8, every getter hands out a new handle, and releasing
 * one handle leaves the value and its other handles alone.
 */
public abstract class V8Value {
    public static final int NULL = 0;
    public static final int UNKNOWN = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int UNDEFINED = 99;

    /** Stored in place of an element that is undefined. */
    static final Object UNDEFINED_VALUE = new Object();

    protected final V8 v8;
    private boolean released;

    protected V8Value(V8 v8) {
        this.v8 = v8;
    }

    public V8 getRuntime() {
        return v8;
    }

    public abstract int getV8Type();

    /** A new handle on the same value. */
    public abstract V8Value twin();

    public boolean isUndefined() {
        return false;
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        released = true;
    }

    public void close() {
        release();
    }

    protected void checkReleased() {
        if (released) {
            throw new IllegalStateException("Object released");
        }
    }

    /** The J2V8 type of a stored value. */
    static int typeOf(Object value) {
        if (value == null) {
            return NULL;
        } else if (value == UNDEFINED_VALUE) {
            return UNDEFINED;
        } else if (value instanceof Integer) {
            return INTEGER;
        } else if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof V8Value) {
            return ((V8Value) value).getV8Type();
        }
        return UNKNOWN;
    }

    /** What gets stored for a value handed in from Java: V8 values by a handle of their own. */
    static Object store(Object value) {
        if (value instanceof V8Value) {
            V8Value v = (V8Value) value;
            return v.isUndefined() ? UNDEFINED_VALUE : v.twin();
        } else if (value instanceof Number && !(value instanceof Integer) && !(value instanceof Double)) {
            return ((Number) value).doubleValue();
        } else if (value == UNDEFINED_VALUE || value == null || value instanceof Integer
                || value instanceof Double || value instanceof Boolean || value instanceof String) {
            return value;
        }
        throw new IllegalArgumentException("Not a JavaScript value: " + value.getClass());
    }

    /** What a getter returns for a stored value: V8 values as a new handle. */
    static Object load(Object value) {
        if (value == UNDEFINED_VALUE) {
            return V8.getUndefined();
        } else if (value instanceof V8Value) {
            return ((V8Value) value).twin();
        }
        return value;
    }

    static int asInteger(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).intValue();
        }
        throw new V8ResultUndefined();
    }

    static double asDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new V8ResultUndefined();
    }

    static boolean asBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new V8ResultUndefined();
    }

    static String asString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        throw new V8ResultUndefined();
    }
}
