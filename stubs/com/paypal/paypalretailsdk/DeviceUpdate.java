/*
 * Stand-in for the PayPal Retail SDK's DeviceUpdate (the SDK core is not served): a firmware update
 * a card reader has pending, read from its JS object; offer() asks that object to run it.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.concurrent.Callable;

public class DeviceUpdate extends PayPalRetailObject {

    public interface CompletedCallback {
        void completed(RetailSDKException error, Boolean deviceUpgraded);
    }

    public DeviceUpdate(V8Object impl) {
        super(impl);
    }

    public Boolean getIsRequired() {
        return flag("isRequired");
    }

    public Boolean getWasInstalled() {
        return flag("wasInstalled");
    }

    private Boolean flag(final String name) {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int type = impl.getType(name);
                return (type == V8Value.UNDEFINED || type == V8Value.NULL) ? false : impl.getBoolean(name);
            }
        });
    }

    /** Offers the update; the callback gets the error (or null) and whether it was installed. */
    public void offer(final CompletedCallback callback) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Object holder = getEngine().createJsObject();
                holder.registerJavaMethod(new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        RetailSDKException error = null;
                        if (parameters.length() > 0 && parameters.getType(0) == V8Value.V8_OBJECT) {
                            error = getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                        }
                        Boolean installed = parameters.length() > 1 && parameters.getType(1) == V8Value.BOOLEAN
                                && parameters.getBoolean(1);
                        callback.completed(error, installed);
                    }
                }, "_");
                V8Object fn = holder.getObject("_");
                holder.release();
                impl.executeVoidFunction("offer", getEngine().createJsArray().push(fn));
            }
        });
    }
}
