/*
 * Wraps a JavaScript InvoiceListRequest object held in the V8 engine and exposes its pageSize,
 * startIndex and totalCountRequired properties to Java. The constructors, getters, setters and
 * toString each run their work as a task on the engine executor before touching the inherited impl
 * handle. Getters turn an absent or null property into 0 or false, and setters write values
 * straight onto the JS object, so a value set here is the value the JS side later reads.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

public class InvoiceListRequest extends PayPalRetailObject {
    public InvoiceListRequest() {
        super();

        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // impl is assigned inside the executor task, not directly in the constructor, so
                // it stays unset until this task runs.
                impl = getEngine().createJsObject("InvoiceListRequest", null);
            }
        });
    }

    public InvoiceListRequest(V8Object impl) {
        super(impl);
    }

    public static InvoiceListRequest nativeInstanceForObject(V8Object impl) {
        // Null and undefined handles both give null, so a caller can pass a missing JS value
        // straight through.
        if (impl == null || impl.isUndefined()) { return null; }

        return new InvoiceListRequest(impl);
    }

    // V8 type 99 is undefined and 0 is null; such fields fall back to a default.
    public Integer getPageSize() {
        return getEngine().getExecutor().run(new Callable<Integer>() {
            @Override
            public Integer call() {
                int type = impl.getType("pageSize");
                if (type == 99 || type == 0){
                    // An unset page size reads as 0, so a caller cannot tell "never set" apart
                    // from an explicit 0.
                    return 0;
                }
                return impl.getInteger("pageSize");
            }
        });
    }

    public Integer getStartIndex() {
        return getEngine().getExecutor().run(new Callable<Integer>() {
            @Override
            public Integer call() {
                int type = impl.getType("startIndex");
                if (type == 99 || type == 0){
                    return 0;
                }
                return impl.getInteger("startIndex");
            }
        });
    }

    public Boolean getTotalCountRequired() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int type = impl.getType("totalCountRequired");
                if (type == 99 || type == 0){
                    return false;
                }
                return impl.getBoolean("totalCountRequired");
            }
        });
    }

    public void setPageSize(final Integer pageSize) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // Round trip example: setPageSize(25) followed by getPageSize() returns 25.
                impl.add("pageSize", pageSize);
            }
        });
    }

    public void setStartIndex(final Integer startIndex) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("startIndex", startIndex);
            }
        });
    }

    public void setTotalCountRequired(final Boolean totalCountRequired) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("totalCountRequired", totalCountRequired);
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                // JSON.stringify gets impl as its only argument. Properties never set are
                // undefined and left out of the text, even though the getters report them as 0 or
                // false.
                return json.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
