/*
 * Stand-in for Manticore's DefaultTypeConverter (com.paypal.manticore, part of the PayPal Retail
 * SDK, which is not served).
 */
package com.paypal.manticore;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultTypeConverter implements IManticoreTypeConverter {
    private final ManticoreEngine engine;

    public DefaultTypeConverter(ManticoreEngine engine) {
        this.engine = engine;
    }

    /**
     * Wraps value through the type's static nativeInstanceForObject(V8Object) when it has one, else
     * through its (V8Object) constructor, as the SDK's generated classes offer.
     */
    @Override
    public <T> T asNative(V8Object value, Class<T> type) {
        if (value == null || value.isUndefined()) {
            return null;
        }
        try {
            try {
                Method factory = type.getMethod("nativeInstanceForObject", V8Object.class);
                if (Modifier.isStatic(factory.getModifiers())) {
                    return type.cast(factory.invoke(null, value));
                }
            } catch (NoSuchMethodException e) {
                // no factory: use the constructor
            }
            Constructor<T> constructor = type.getConstructor(V8Object.class);
            return constructor.newInstance(value);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No way to wrap a JS object as " + type.getName(), e);
        }
    }

    @Override
    public <T> T asNative(Object value, Class<T> type) {
        return value instanceof V8Object ? asNative((V8Object) value, type) : type.cast(value);
    }

    @Override
    public V8Object asJsDecimal(java.math.BigDecimal value) {
        if (value == null) {
            return null;
        }
        V8Object decimal = engine.createJsObject();
        decimal.add("value", value.toPlainString());
        return decimal;
    }

    @Override
    public java.math.BigDecimal asNativeDecimal(V8Object value) {
        if (value == null || value.isUndefined()) {
            return null;
        }
        return new java.math.BigDecimal(value.getString("value"));
    }

    @Override
    public V8Object asJsDate(java.util.Date value) {
        if (value == null) {
            return null;
        }
        V8Object date = engine.createJsObject();
        date.add("time", (double) value.getTime());
        return date;
    }

    @Override
    public java.util.Date asNativeDate(V8Object value) {
        if (value == null || value.isUndefined()) {
            return null;
        }
        return new java.util.Date((long) value.getDouble("time"));
    }

    @Override
    public Object asNativeObject(V8Object value) {
        if (value == null || value.isUndefined()) {
            return null;
        }
        return copy(value);
    }

    private static Object copy(Object value) {
        if (value instanceof V8Array) {
            V8Array array = (V8Array) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(copy(array.get(i)));
            }
            return list;
        } else if (value instanceof V8Function) {
            return null;
        } else if (value instanceof V8Object) {
            V8Object object = (V8Object) value;
            if (object.isUndefined()) {
                return null;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : object.getKeys()) {
                map.put(key, copy(object.get(key)));
            }
            return map;
        }
        return value;
    }

    @Override
    public <T> List<T> toNativeArray(V8Array array, NativeElementConverter<T> converter) {
        if (array == null || array.isUndefined()) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(converter.convert(array.get(i)));
        }
        return list;
    }

    @Override
    public <T> V8Array toJsArray(List<T> list, JsElementConverter<T> converter) {
        if (list == null) {
            return null;
        }
        V8Array array = engine.createJsArray();
        for (T element : list) {
            converter.push(array, element);
        }
        return array;
    }

    @Override
    public V8Value asJs(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof V8Value) {
            return (V8Value) value;
        } else if (value instanceof JsBackedObject) {
            return ((JsBackedObject) value).impl;
        }
        throw new IllegalArgumentException("No JS value for " + value.getClass().getName());
    }
}
