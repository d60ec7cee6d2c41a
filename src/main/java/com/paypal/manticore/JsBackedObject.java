/*
 * Wraps a JavaScript object held by the V8 runtime, with one engine shared by all wrappers through
 * a static field.
 */
package com.paypal.manticore;

import android.content.Context;

import com.eclipsesource.v8.V8Object;

public class JsBackedObject {

    public V8Object impl;
    public static ManticoreEngine engine;

    public JsBackedObject() {
    }

    public JsBackedObject(V8Object v) {
        impl = v;
    }

    public static void createManticoreEngine(Context context, String code) {
        ManticoreEngine engine = new ManticoreEngine(context);
        engine.setConverter(new DefaultTypeConverter(engine));
        if (code != null) {
            engine.loadScript(code);
        }
        // The shared field is set only after the converter is attached and the optional script is
        // loaded, so getEngine returns null until then.
        JsBackedObject.engine = engine;
    }

    public static ManticoreEngine getEngine() {
        return engine;
    }
}
