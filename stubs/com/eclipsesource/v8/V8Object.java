/*
 * Stand-in for J2V8's V8Object (see V8Value for why J2V8 is stood in for): a JavaScript object
 * kept as a map of its properties; a property holding a V8Function is a method.
 */
package com.eclipsesource.v8;

import java.util.LinkedHashMap;
import java.util.Map;

public class V8Object extends V8Value {

    /** The object itself; every handle on the same object shares this map. */
    final Map<String, Object> properties;

    public V8Object(V8 v8) {
        this(v8, new LinkedHashMap<>());
    }

    V8Object(V8 v8, Map<String, Object> properties) {
        super(v8);
        this.properties = properties;
    }

    @Override
    public V8Object twin() {
        checkReleased();
        return new V8Object(v8, properties);
    }

    @Override
    public int getV8Type() {
        return V8_OBJECT;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    public V8Object addUndefined(String key) {
        return put(key, UNDEFINED_VALUE);
    }

    private V8Object put(String key, Object value) {
        checkReleased();
        Object stored = store(value);
        // Storing undefined deletes the key here. In JavaScript the key stays with the value
        // undefined, so after addUndefined, contains gives false and getKeys leaves the key out,
        // unlike J2V8.
        if (stored == UNDEFINED_VALUE) {
            properties.remove(key);
        } else {
            properties.put(key, stored);
        }
        return this;
    }

    public boolean contains(String key) {
        checkReleased();
        return properties.containsKey(key);
    }

    public String[] getKeys() {
        checkReleased();
        // Keys come back in insertion order. JavaScript instead lists integer-like keys first in
        // ascending order, so keys added as "b", "2", "1" come back here as b, 2, 1 but as 1, 2, b
        // from J2V8.
        return properties.keySet().toArray(new String[0]);
    }

    public int getType(String key) {
        checkReleased();
        return properties.containsKey(key) ? typeOf(properties.get(key)) : UNDEFINED;
    }

    /** The value as J2V8 returns it: a boxed primitive, null, a new V8 handle, or undefined. */
    public Object get(String key) {
        checkReleased();
        return properties.containsKey(key) ? load(properties.get(key)) : V8.getUndefined();
    }

    public int getInteger(String key) {
        return asInteger(value(key));
    }

    public double getDouble(String key) {
        return asDouble(value(key));
    }

    public boolean getBoolean(String key) {
        return asBoolean(value(key));
    }

    public String getString(String key) {
        return asString(value(key));
    }

    public V8Object getObject(String key) {
        Object value = get(key);
        if (value == null || value instanceof V8Object) {
            return (V8Object) value;
        }
        throw new V8ResultUndefined();
    }

    public V8Array getArray(String key) {
        Object value = get(key);
        if (value == null || value instanceof V8Array) {
            return (V8Array) value;
        } else if (value instanceof V8Object && ((V8Object) value).isUndefined()) {
            return new V8Array.Undefined();
        }
        throw new V8ResultUndefined();
    }

    private Object value(String key) {
        checkReleased();
        return properties.containsKey(key) ? properties.get(key) : UNDEFINED_VALUE;
    }

    public V8Object registerJavaMethod(JavaCallback callback, String name) {
        return put(name, new V8Function(v8, callback));
    }

    public V8Object registerJavaMethod(final JavaVoidCallback callback, String name) {
        return put(name, new V8Function(v8, new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                callback.invoke(receiver, parameters);
                return V8.getUndefined();
            }
        }));
    }

    /**
     * As J2V8's: the public method methodName(parameterTypes) of object (no parameters when null)
     * becomes the JS method jsFunctionName; missing arguments arrive as null, or undefined for a
     * V8 value parameter.
     */
    public V8Object registerJavaMethod(final Object object, final String methodName, final String jsFunctionName,
                                       final Class<?>[] parameterTypes) {
        final java.lang.reflect.Method method;
        try {
            method = object.getClass().getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + methodName + " to register", e);
        }
        return registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object arg = i < parameters.length() ? parameters.get(i) : null;
                    args[i] = arg == null && types[i].isInstance(V8.getUndefined()) ? V8.getUndefined() : arg;
                }
                try {
                    Object result = method.invoke(object, args);
                    return method.getReturnType() == void.class ? V8.getUndefined() : result;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, jsFunctionName);
    }

    /** Calls the method stored under name with this object as receiver. */
    public Object executeFunction(String name, V8Array parameters) {
        checkReleased();
        Object fn = properties.get(name);
        if (!(fn instanceof V8Function)) {
            throw new V8ScriptExecutionException("TypeError: " + name + " is not a function");
        }
        return ((V8Function) fn).call(this, parameters);
    }

    public void executeVoidFunction(String name, V8Array parameters) {
        executeFunction(name, parameters);
    }

    public boolean executeBooleanFunction(String name, V8Array parameters) {
        return asBoolean(raw(executeFunction(name, parameters)));
    }

    public int executeIntegerFunction(String name, V8Array parameters) {
        return asInteger(raw(executeFunction(name, parameters)));
    }

    public double executeDoubleFunction(String name, V8Array parameters) {
        return asDouble(raw(executeFunction(name, parameters)));
    }

    public String executeStringFunction(String name, V8Array parameters) {
        return asString(raw(executeFunction(name, parameters)));
    }

    public V8Object executeObjectFunction(String name, V8Array parameters) {
        Object result = executeFunction(name, parameters);
        if (result instanceof V8Object) {
            return (V8Object) result;
        }
        throw new V8ResultUndefined();
    }

    public V8Array executeArrayFunction(String name, V8Array parameters) {
        Object result = executeFunction(name, parameters);
        if (result instanceof V8Array) {
            return (V8Array) result;
        }
        throw new V8ResultUndefined();
    }

    private static Object raw(Object result) {
        return result instanceof V8Value && ((V8Value) result).isUndefined() ? UNDEFINED_VALUE : result;
    }

    /** Two handles are equal when they stand for the same JavaScript object. */
    @Override
    public boolean equals(Object other) {
        return other instanceof V8Object && ((V8Object) other).properties == properties;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(properties);
    }

    @Override
    public String toString() {
        return isUndefined() ? "undefined" : "[object Object]";
    }

    /** JavaScript's undefined, as J2V8 hands it out where an object is expected. */
    public static class Undefined extends V8Object {
        public Undefined() {
            super(null, java.util.Collections.<String, Object>emptyMap());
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
        public V8Object twin() {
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
