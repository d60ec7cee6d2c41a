/*
 * Wraps a JavaScript InvoiceNotification object in the V8 engine, with string properties subject,
 * note and ccEmails and two boolean send flags. String getters give null and boolean getters give
 * false when the property is absent or null. Setters write values straight onto the JS object
 * through the inherited impl handle. Creation, every read and write, and JSON rendering run as
 * tasks on the engine executor, and toString releases the V8 handles it makes.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

public class InvoiceNotification extends PayPalRetailObject {
    public InvoiceNotification() {
        super();

        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The JS object is created inside the executor task, which is where impl gets its
                // value.
                impl = getEngine().createJsObject("InvoiceNotification", null);
            }
        });
    }

    public InvoiceNotification(V8Object impl) {
        super(impl);
    }

    public static InvoiceNotification nativeInstanceForObject(V8Object impl) {
        // A null or undefined handle gives null, so callers do not receive a wrapper with no JS
        // object behind it.
        if (impl == null || impl.isUndefined()) { return null; }

        return new InvoiceNotification(impl);
    }

    // V8 type 99 is undefined and 0 is null; such fields fall back to a default.
    public String getCcEmails() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("ccEmails");
                if (type == 99 || type == 0){
                    // ccEmails is a single string with no fallback. Nothing here splits it into
                    // separate addresses.
                    return null;
                }
                return impl.getString("ccEmails");
            }
        });
    }

    public String getNote() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("note");
                if (type == 99 || type == 0){
                    return null;
                }
                return impl.getString("note");
            }
        });
    }

    public Boolean getShouldSendToMerchant() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int type = impl.getType("shouldSendToMerchant");
                if (type == 99 || type == 0){
                    // An unset flag reads as false, the same as an explicit false, so by default
                    // no send is reported for the merchant.
                    return false;
                }
                return impl.getBoolean("shouldSendToMerchant");
            }
        });
    }

    public Boolean getShouldSendToPayer() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int type = impl.getType("shouldSendToPayer");
                if (type == 99 || type == 0){
                    // The payer flag is read independently of the merchant flag. Both, either or
                    // neither can be true.
                    return false;
                }
                return impl.getBoolean("shouldSendToPayer");
            }
        });
    }

    public String getSubject() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("subject");
                if (type == 99 || type == 0){
                    return null;
                }
                return impl.getString("subject");
            }
        });
    }

    public void setCcEmails(final String ccEmails) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The string is stored exactly as given. Any separator between several addresses
                // is kept as the caller wrote it.
                impl.add("ccEmails", ccEmails);
            }
        });
    }

    public void setNote(final String note) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("note", note);
            }
        });
    }

    public void setShouldSendToMerchant(final Boolean shouldSendToMerchant) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // Writing true here and then calling getShouldSendToMerchant returns true. A later
                // write replaces the value.
                impl.add("shouldSendToMerchant", shouldSendToMerchant);
            }
        });
    }

    public void setShouldSendToPayer(final Boolean shouldSendToPayer) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("shouldSendToPayer", shouldSendToPayer);
            }
        });
    }

    public void setSubject(final String subject) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The subject is stored as-is. Setting it again overwrites the previous subject on
                // the JS object.
                impl.add("subject", subject);
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                // The argument array is kept in a local so the finally block can release it once
                // stringify returns.
                V8Array args = getEngine().createJsArray().push(impl);
                try {
                    return json.executeStringFunction("stringify", args);
                } finally {
                    // Releasing in finally frees both V8 handles even if stringify throws. The
                    // returned String is a Java value and does not depend on them.
                    args.release();
                    json.release();
                }
            }
        });
    }
}
