/*
 * Wraps a JavaScript InvoiceListResponse object in the V8 engine and exposes hasMore, totalCount
 * and an invoices array. Scalar properties are read and written directly on the inherited impl
 * handle. The invoices list is translated element by element through the engine converter: JS
 * values become Invoice instances on read, and Invoice instances become JS values on write. Every
 * access runs as a task on the engine executor, and the no-argument constructor also creates the
 * JS object there.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.paypal.manticore.IManticoreTypeConverter;


import java.util.List;
import java.util.concurrent.Callable;

public class InvoiceListResponse extends PayPalRetailObject {
    public InvoiceListResponse() {
        super();

        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The JS object is built by the engine inside the executor task. Until that task
                // runs, impl has no value.
                impl = getEngine().createJsObject("InvoiceListResponse", null);
            }
        });
    }

    public InvoiceListResponse(V8Object impl) {
        super(impl);
    }

    public static InvoiceListResponse nativeInstanceForObject(V8Object impl) {
        // A null or undefined handle gives null instead of a wrapper around nothing.
        if (impl == null || impl.isUndefined()) { return null; }

        return new InvoiceListResponse(impl);
    }

    // V8 type 99 is undefined and 0 is null; such fields fall back to a default.
    public Boolean getHasMore() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int type = impl.getType("hasMore");
                if (type == 99 || type == 0){
                    // A response whose hasMore was never filled reads as false, the same as an
                    // explicit false.
                    return false;
                }
                return impl.getBoolean("hasMore");
            }
        });
    }

    public List<Invoice> getInvoices() {
        return getEngine().getExecutor().run(new Callable<List<Invoice>>() {
            @Override
            public List<Invoice> call() {
                int type = impl.getType("invoices");
                if (type == 99 || type == 0){
                    // Unlike the scalar getters, an absent invoices property reads as null rather
                    // than as an empty list, so callers must check for null before iterating.
                    return null;
                }
                V8Array jsArray = impl.getArray("invoices");

                // The JS array goes to the engine converter, which calls the element converter
                // below for its elements. Each element becomes an Invoice through asNative.
                return getEngine().getConverter().toNativeArray(jsArray, new IManticoreTypeConverter.NativeElementConverter<Invoice>() {
                    @Override
                    public Invoice convert(Object value) {
                        return getEngine().getConverter().asNative(value, Invoice.class);
                    }
                });
            }
        });
    }

    public Integer getTotalCount() {
        return getEngine().getExecutor().run(new Callable<Integer>() {
            @Override
            public Integer call() {
                int type = impl.getType("totalCount");
                if (type == 99 || type == 0){
                    // An unset totalCount reads as 0, so "not reported" and "zero invoices" look
                    // the same to the caller.
                    return 0;
                }
                return impl.getInteger("totalCount");
            }
        });
    }

    public void setHasMore(final Boolean hasMore) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("hasMore", hasMore);
            }
        });
    }

    public void setInvoices(final List<Invoice> invoices) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The Java list is rebuilt as a JS array. Each Invoice is pushed as its JS
                // counterpart from asJs, and the array is stored as the invoices property in place
                // of any earlier one.
                impl.add("invoices", getEngine().getConverter().toJsArray(invoices, new IManticoreTypeConverter.JsElementConverter<Invoice>() {
                    @Override
                    public void push(V8Array array, Invoice obj) {
                        array.push(getEngine().getConverter().asJs(obj));
                    }
                }));
            }
        });
    }

    public void setTotalCount(final Integer totalCount) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("totalCount", totalCount);
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                // The JS object is rendered with JSON.stringify, so the invoices appear in the
                // text as the JS array built by setInvoices or supplied by the JS side.
                return json.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
