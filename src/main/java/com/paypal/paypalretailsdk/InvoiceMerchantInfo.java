/*
 * Wraps a JavaScript InvoiceMerchantInfo object in the V8 engine. It holds string properties for
 * names, contact details, tax id, website and an additional info label and text, plus one nested
 * address object. String getters return null when a property is absent or null, and string setters
 * store the given text unchanged. The address is translated through the engine converter in both
 * directions, so Java callers work with InvoiceAddress instances and the JS object holds JS
 * values. Creation, every read and write, and JSON rendering all run as tasks on the engine
 * executor against the inherited impl handle.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;


import java.util.concurrent.Callable;

public class InvoiceMerchantInfo extends PayPalRetailObject {
    public InvoiceMerchantInfo() {
        super();

        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The engine creates the JS object for this wrapper inside the executor task, and
                // impl gets its value there.
                impl = getEngine().createJsObject("InvoiceMerchantInfo", null);
            }
        });
    }

    public InvoiceMerchantInfo(V8Object impl) {
        super(impl);
    }

    public static InvoiceMerchantInfo nativeInstanceForObject(V8Object impl) {
        // Null and undefined handles give null, so an absent nested merchant object reaches Java
        // as null.
        if (impl == null || impl.isUndefined()) { return null; }

        return new InvoiceMerchantInfo(impl);
    }

    // V8 type 99 is undefined and 0 is null; such fields read as null.
    public String getAdditionalInfo() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("additionalInfo");
                if (type == 99 || type == 0){
                    // Strings have no fallback value. An unset property reads as null, while an
                    // explicitly stored empty string reads back as an empty string.
                    return null;
                }
                return impl.getString("additionalInfo");
            }
        });
    }

    public String getAdditionalInfoLabel() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("additionalInfoLabel");
                if (type == 99 || type == 0){
                    return null;
                }
                // The label is read separately from additionalInfo. Neither getter depends on the
                // other being set.
                return impl.getString("additionalInfoLabel");
            }
        });
    }

    public InvoiceAddress getAddress() {
        return getEngine().getExecutor().run(new Callable<InvoiceAddress>() {
            @Override
            public InvoiceAddress call() {
                int type = impl.getType("address");
                // An absent or null address reads as null. Otherwise the JS object is wrapped as
                // an InvoiceAddress by the engine converter.
                if (type == 99 || type == 0){
                    return null;
                }
                // The converter is asked for an InvoiceAddress, and the cast matches the class
                // passed in.
                return (InvoiceAddress)getEngine().getConverter().asNative(impl.getObject("address"), InvoiceAddress.class);
            }
        });
    }

    public String getBusinessName() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("businessName");
                if (type == 99 || type == 0){
                    return null;
                }
                // Like the other string getters, this returns the JS text as stored, with no
                // trimming or format check.
                return impl.getString("businessName");
            }
        });
    }

    public String getEmail() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("email");
                if (type == 99 || type == 0){
                    return null;
                }
                // No validation of the email text is done here; any string stored by setEmail
                // comes back unchanged.
                return impl.getString("email");
            }
        });
    }

    public String getFax() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("fax");
                if (type == 99 || type == 0){
                    return null;
                }
                return impl.getString("fax");
            }
        });
    }

    public String getFirstName() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("firstName");
                if (type == 99 || type == 0){
                    return null;
                }
                // firstName and lastName are kept as two independent properties, and nothing here
                // joins them.
                return impl.getString("firstName");
            }
        });
    }

    public String getLastName() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("lastName");
                if (type == 99 || type == 0){
                    return null;
                }
                return impl.getString("lastName");
            }
        });
    }

    public String getPhone() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("phone");
                if (type == 99 || type == 0){
                    return null;
                }
                return impl.getString("phone");
            }
        });
    }

    public String getTaxId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("taxId");
                if (type == 99 || type == 0){
                    return null;
                }
                // The tax id is held as a string, so leading zeros or separators in it are
                // preserved.
                return impl.getString("taxId");
            }
        });
    }

    public String getWebsite() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int type = impl.getType("website");
                if (type == 99 || type == 0){
                    return null;
                }
                return impl.getString("website");
            }
        });
    }

    public void setAdditionalInfo(final String additionalInfo) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The value is written as given. A later getAdditionalInfo returns exactly this
                // string, for example "Net 30" stays "Net 30".
                impl.add("additionalInfo", additionalInfo);
            }
        });
    }

    public void setAdditionalInfoLabel(final String additionalInfoLabel) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("additionalInfoLabel", additionalInfoLabel);
            }
        });
    }

    public void setAddress(final InvoiceAddress address) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The InvoiceAddress goes through asJs before storage, so the JS object holds a JS
                // value rather than a Java reference. getAddress performs the reverse conversion.
                impl.add("address", getEngine().getConverter().asJs(address));
            }
        });
    }

    public void setBusinessName(final String businessName) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // Setting a field overwrites any earlier value of the same property on the JS
                // object.
                impl.add("businessName", businessName);
            }
        });
    }

    public void setEmail(final String email) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("email", email);
            }
        });
    }

    public void setFax(final String fax) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("fax", fax);
            }
        });
    }

    public void setFirstName(final String firstName) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // Each name setter touches only its own property, so setting firstName leaves
                // lastName as it was.
                impl.add("firstName", firstName);
            }
        });
    }

    public void setLastName(final String lastName) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("lastName", lastName);
            }
        });
    }

    public void setPhone(final String phone) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("phone", phone);
            }
        });
    }

    public void setTaxId(final String taxId) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("taxId", taxId);
            }
        });
    }

    public void setWebsite(final String website) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("website", website);
            }
        });
    }

    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Object json = getEngine().getJsObject("JSON");
                // The nested address is rendered inside the same JSON text, because stringify
                // walks the whole JS object held by impl.
                return json.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
