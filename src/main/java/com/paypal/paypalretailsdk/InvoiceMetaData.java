/*
 * Presents a JavaScript InvoiceMetaData object as a read-only Java view. It has getters for the
 * ...By and ...Date properties and payerViewURL, and no setters, so its values come only from the
 * JS object it wraps. String properties are read directly from the inherited impl handle, and date
 * properties pass through the engine converter. Absent or null properties read as null. Every
 * access runs as a task on the engine executor, and toString releases the V8 handles it creates.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;


import java.util.Date;
import java.util.concurrent.Callable;

public class InvoiceMetaData extends PayPalRetailObject {
    public InvoiceMetaData() {
        super();

        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // There are no setters, so an instance built this way returns null from every
                // getter unless JS code fills the object.
                impl = getEngine().createJsObject("InvoiceMetaData", null);
            }
        });
    }

    public InvoiceMetaData(V8Object impl) {
        super(impl);
    }

    public static InvoiceMetaData nativeInstanceForObject(V8Object impl) {
        // Null and undefined handles give null, so an invoice without metadata reaches Java as
        // null rather than as an empty wrapper.
        if (impl == null || impl.isUndefined()) { return null; }

        return new InvoiceMetaData(impl);
    }

    // V8 type 99 is undefined and 0 is null; such fields read as null.
    public String getCancelledBy() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("cancelledBy");
                if (type == 99 || type == 0){
                    return null;
                }
                // Text is returned as stored on the JS object, with no formatting or lookup
                // applied.
                return impl.getString("cancelledBy");
            }
        });
    }

    public Date getCancelledDate() {
        return getEngine().getExecutor().run(new Callable<Date>() {
            @Override
            public Date call() {
                int type = impl.getType("cancelledDate");
                // Date fields are JS objects. The engine converter turns them into java.util.Date, and
                // absent or null dates read as null. The other date getters follow the same rule.
                if (type == 99 || type == 0){
                    return null;
                }
                return getEngine().getConverter().asNativeDate(impl.getObject("cancelledDate"));
            }
        });
    }

    public String getCreatedBy() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("createdBy");
                if (type == 99 || type == 0){
                    return null;
                }
                // createdBy is independent of createdDate. Either one can be present while the
                // other reads null.
                return impl.getString("createdBy");
            }
        });
    }

    public Date getCreatedDate() {
        return getEngine().getExecutor().run(new Callable<Date>() {
            @Override
            public Date call() {
                int type = impl.getType("createdDate");
                if (type == 99 || type == 0){
                    return null;
                }
                return getEngine().getConverter().asNativeDate(impl.getObject("createdDate"));
            }
        });
    }

    public Date getFirstSentDate() {
        return getEngine().getExecutor().run(new Callable<Date>() {
            @Override
            public Date call() {
                int type = impl.getType("firstSentDate");
                if (type == 99 || type == 0){
                    return null;
                }
                return getEngine().getConverter().asNativeDate(impl.getObject("firstSentDate"));
            }
        });
    }

    public String getLastSentBy() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("lastSentBy");
                if (type == 99 || type == 0){
                    return null;
                }
                // lastSentBy and lastSentDate are read separately, so a caller must not assume
                // both are set together.
                return impl.getString("lastSentBy");
            }
        });
    }

    public Date getLastSentDate() {
        return getEngine().getExecutor().run(new Callable<Date>() {
            @Override
            public Date call() {
                int type = impl.getType("lastSentDate");
                if (type == 99 || type == 0){
                    return null;
                }
                return getEngine().getConverter().asNativeDate(impl.getObject("lastSentDate"));
            }
        });
    }

    public String getLastUpdatedBy() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("lastUpdatedBy");
                if (type == 99 || type == 0){
                    return null;
                }
                // Each call reads the current JS value again, so changes made on the JS side show
                // up on the next call.
                return impl.getString("lastUpdatedBy");
            }
        });
    }

    public Date getLastUpdatedDate() {
        return getEngine().getExecutor().run(new Callable<Date>() {
            @Override
            public Date call() {
                int type = impl.getType("lastUpdatedDate");
                if (type == 99 || type == 0){
                    return null;
                }
                return getEngine().getConverter().asNativeDate(impl.getObject("lastUpdatedDate"));
            }
        });
    }

    public String getPayerViewURL() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("payerViewURL");
                if (type == 99 || type == 0){
                    return null;
                }
                // The URL is returned as a plain string and is not parsed or checked here.
                return impl.getString("payerViewURL");
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                // The argument array is kept in a local so the finally block can release it after
                // stringify.
                V8Array args = getEngine().createJsArray().push(impl);
                // stringify runs with impl as its only argument. Undefined properties are left out
                // of the resulting JSON.
                try {
                    return json.executeStringFunction("stringify", args);
                } finally {
                    // Both V8 handles are released in finally, so they are freed even when
                    // stringify throws. The returned Java String does not depend on them.
                    args.release();
                    json.release();
                }
            }
        });
    }
}
