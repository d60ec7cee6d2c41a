/*
 * Stand-in for Manticore's ManticoreEngine (com.paypal.manticore, part of the PayPal Retail SDK,
 * which is not served). The real engine runs the SDK's JavaScript bundle in J2V8; that bundle is
 * not in the sources and V8 does not load here, so this engine holds in-memory JS values (the
 * J2V8 stand-in) and a JS class made through createJsObject is a plain object.
 */
package com.paypal.manticore;

import android.content.Context;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

public class ManticoreEngine {
    private final Context context;
    private final V8 v8;
    private final JsExecutor executor = new JsExecutor();
    private IManticoreTypeConverter converter;

    public ManticoreEngine(Context context) {
        this.context = context;
        this.v8 = V8.createV8Runtime();
    }

    public Context getContext() {
        return context;
    }

    public void setConverter(IManticoreTypeConverter converter) {
        this.converter = converter;
    }

    public IManticoreTypeConverter getConverter() {
        return converter;
    }

    public JsExecutor getExecutor() {
        return executor;
    }

    /** There is no JavaScript engine in this stand-in, so no script can be loaded. */
    public void loadScript(String script) {
        throw new UnsupportedOperationException("The Manticore stand-in cannot run the SDK's script");
    }

    public V8Object createJsObject() {
        return new V8Object(v8);
    }

    /** A new object of the named JS class; without the SDK's script it starts with no properties. */
    public V8Object createJsObject(String className, V8Array args) {
        return new V8Object(v8);
    }

    public V8Array createJsArray() {
        return new V8Array(v8);
    }

    public V8Array getEmptyArray() {
        return new V8Array(v8);
    }

    /**
     * A JS class of the SDK's script by name, with its static functions (see JsClasses); made on
     * first use and kept on the global object.
     */
    public V8Object getJSClass(String name) {
        if (!v8.contains(name)) {
            V8Object jsClass = JsClasses.create(this, name);
            v8.add(name, jsClass);
            jsClass.release();
        }
        return v8.getObject(name);
    }

    /** A JS Error object for a Java exception. */
    public V8Object asJsError(Exception exception) {
        return asJsError(exception.getMessage(), exception.getClass().getSimpleName(), String.valueOf(exception));
    }

    /** A JS Error object with this message, code and developer message. */
    public V8Object asJsError(String message, String code, String developerMessage) {
        V8Object error = createJsObject();
        error.add("message", message);
        error.add("code", code);
        error.add("developerMessage", developerMessage);
        return error;
    }

    /** A global JS object, e.g. "JSON". */
    public V8Object getJsObject(String name) {
        return v8.getObject(name);
    }
}
