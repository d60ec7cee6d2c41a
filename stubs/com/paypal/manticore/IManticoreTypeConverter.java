/*
 * Stand-in for Manticore's type converter interface (com.paypal.manticore, part of the PayPal
 * Retail SDK, which is not served): converts values between the JS side and Java.
 */
package com.paypal.manticore;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.List;

public interface IManticoreTypeConverter {

    interface NativeElementConverter<T> {
        T convert(Object element);
    }

    interface JsElementConverter<T> {
        void push(V8Array result, T element);
    }

    /** The Java object of the given type that wraps value; null for null or undefined. */
    <T> T asNative(V8Object value, Class<T> type);

    /** As asNative(V8Object, Class), for an element read from a JS array. */
    <T> T asNative(Object value, Class<T> type);

    /** A JS decimal (an object holding the number's text) for value; null stays null. */
    V8Object asJsDecimal(java.math.BigDecimal value);

    java.math.BigDecimal asNativeDecimal(V8Object value);

    /** A JS date (an object holding the epoch milliseconds) for value; null stays null. */
    V8Object asJsDate(java.util.Date value);

    java.util.Date asNativeDate(V8Object value);

    /** A plain Java copy of value: Maps for objects, Lists for arrays; null for null or undefined. */
    Object asNativeObject(V8Object value);

    <T> List<T> toNativeArray(V8Array array, NativeElementConverter<T> converter);

    <T> V8Array toJsArray(List<T> list, JsElementConverter<T> converter);

    /** The JS value behind a Java object: a JS-backed object gives its impl; null stays null. */
    V8Value asJs(Object value);
}
