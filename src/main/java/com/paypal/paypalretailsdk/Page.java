/*
 * Wraps a JavaScript page object held in impl and exposes its action, name and parent to Java,
 * each read done inside a callable passed to the engine's executor, which hands back the
 * callable's result. Fields whose type code is 99 or 0 come back as null and are not read.
 * toString serializes the wrapped object with the engine's JSON.stringify.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

public class Page extends PayPalRetailObject {
    public Page() {}
    public Page(V8Object ro) {super(ro);}

    public static Page nativeInstanceForObject(V8Object ro) {
        // A null or undefined JavaScript value yields null instead of a wrapper, so an absent page
        // stays null on the Java side.
        return ro!=null && !ro.isUndefined()?new Page(ro):null;
    }

    public String getAction() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("action");
                return (jsType!=99)&&(jsType!=0)?impl.getString("action"):null;
            }
        });
    }

    public String getName() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                int jsType = impl.getType("name");
                return (jsType!=99)&&(jsType!=0)?impl.getString("name"):null;
            }
        });
    }

    public Page getParent() {
        return getEngine().getExecutor().run(new Callable<Page>() {
            public Page call() {
                int jsType = impl.getType("parent");
                if ((jsType!=99)&&(jsType!=0)) {
                    // The parent object is turned into a Page by the engine's converter rather
                    // than wrapped directly here.
                    return getEngine().getConverter().asNative(impl.getObject("parent"),Page.class);
                } else {
                    return null;
                }
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            public String call() {
                V8Object jsonClass = getEngine().getJsObject("JSON");
                return jsonClass.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
