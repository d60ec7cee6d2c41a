/*
 * Stand-in for the PayPal Retail SDK's NativeAnnotationProcessor (the SDK core is not served): it
 * puts the Java methods marked @JSMethod on a JS object under their JS names.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

public class NativeAnnotationProcessor {
    public static class Annotations {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        public @interface JSMethod {
            String value();
        }
    }

    public static void registerJavaMethods(V8Object jsObject, Object target) {
        for (Method method : target.getClass().getMethods()) {
            Annotations.JSMethod jsMethod = method.getAnnotation(Annotations.JSMethod.class);
            if (jsMethod != null) {
                jsObject.registerJavaMethod(target, method.getName(), jsMethod.value(), method.getParameterTypes());
            }
        }
    }
}
