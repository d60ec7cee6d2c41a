/*
 * Wraps a JavaScript TransactionBeginOptions object held by the engine and exposes its properties
 * as typed Java getters and setters. Every accessor hands a Runnable or Callable to the engine
 * executor and reads or writes the shared impl object inside that task. Getters check the
 * property's JS type first and fall back to false, null or code 0 when it is undefined or JS null.
 * Enum values are stored as their integer codes through getValue and read back through fromInt,
 * and card objects pass through the engine converter. Options are either built fresh by the
 * no-argument constructor or wrapped around an existing JS object through nativeInstanceForObject.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;
import com.paypal.manticore.IManticoreTypeConverter;


import java.util.List;
import java.util.concurrent.Callable;

/**
 * The class declares no fields of its own, so each getter reads the current state of the JS object
 * in impl rather than a Java copy.
 */
public class TransactionBeginOptions extends PayPalRetailObject {

    /**
     * Creates a new JS TransactionBeginOptions with an empty argument array and stores it in impl;
     * like every other access here, the work runs on the engine executor.
     */
    public TransactionBeginOptions() {
        super();
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Array jsArgs = getEngine().createJsArray();
                impl = getEngine().createJsObject("TransactionBeginOptions", jsArgs);
            }
        });
    }

    /**
     * Wraps a JS object that already exists instead of building a new one; nativeInstanceForObject
     * uses this.
     */
    public TransactionBeginOptions(V8Object jsObj) {
        super(jsObj);
    }

    /**
     * A Java null or a JS undefined value gives null rather than a wrapper around nothing; any
     * other object is wrapped as it is.
     */
    public static TransactionBeginOptions nativeInstanceForObject(V8Object jsObj) {
        if ((jsObj == null) || jsObj.isUndefined()) return null;
        return new TransactionBeginOptions(jsObj);
    }

        /**
         * Calls the JS addTag function with the tag as its only argument; nothing is checked on
         * the Java side, so null or repeated tags are passed through unchanged.
         */
        public void addTag(final String newTag) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Array jsArgs = getEngine().createJsArray()
            .push(newTag);

                impl.executeVoidFunction("addTag", jsArgs);
            }
        });
    }

        /**
         * Calls the JS getAllTags function with no arguments; when it returns undefined, J2V8
         * throws V8ResultUndefined, and that exception becomes a null result here.
         */
        public String getAllTags() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                V8Array jsArgs = getEngine().getEmptyArray();
                V8Object jsObj = impl;
                String result;
                try {
                    result = jsObj.executeStringFunction("getAllTags", jsArgs);
                } catch (V8ResultUndefined e) {
                    result = null;
                }
                return result;
            }
        });
    }

        /**
         * Both unset and JS null read as false, so a caller cannot tell an explicit false from a
         * missing value; every Boolean getter in this class uses the same fallback.
         */
        public Boolean getAmountBasedTipping() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("amountBasedTipping");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("amountBasedTipping");
            }
        });
    }

        /**
         * Returns null when the property is missing; otherwise the engine converter turns the JS
         * object into a DigitalCard.
         */
        public DigitalCard getDigitalCard() {
        return getEngine().getExecutor().run(new Callable<DigitalCard>() {
            @Override
            public DigitalCard call() {
                int jsType = impl.getType("digitalCard");
                if ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL)) return null;
                V8Object result = impl.getObject("digitalCard");
                return (DigitalCard) getEngine().getConverter().asNative(result, DigitalCard.class);
            }
        });
    }

        public Boolean getIsAuthCapture() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("isAuthCapture");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("isAuthCapture");
            }
        });
    }

        /**
         * Follows the same pattern as getDigitalCard, converting the manualCard object to a Card.
         */
        public Card getManualCard() {
        return getEngine().getExecutor().run(new Callable<Card>() {
            @Override
            public Card call() {
                int jsType = impl.getType("manualCard");
                if ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL)) return null;
                V8Object result = impl.getObject("manualCard");
                return (Card) getEngine().getConverter().asNative(result, Card.class);
            }
        });
    }

        /**
         * A missing property becomes code 0, and fromInt maps 0 to null because no payment type
         * uses 0; a stored 10 returns keyIn.
         */
        public TransactionBeginOptionsPaymentTypes getPaymentType() {
        return getEngine().getExecutor().run(new Callable<TransactionBeginOptionsPaymentTypes>() {
            @Override
            public TransactionBeginOptionsPaymentTypes call() {
                int jsType = impl.getType("paymentType");
                int result = ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? 0 : impl.getInteger("paymentType");
                return TransactionBeginOptionsPaymentTypes.fromInt(result);
            }
        });
    }

        public String getPaypalOrderId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int jsType = impl.getType("paypalOrderId");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? null : impl.getString("paypalOrderId");
            }
        });
    }

        /**
         * Returns null, not an empty list, when the property is missing; otherwise each array
         * element is mapped through FormFactor.fromInt.
         */
        public List<FormFactor> getPreferredFormFactors() {
        return getEngine().getExecutor().run(new Callable<List<FormFactor>>() {
            @Override
            public List<FormFactor> call() {
                int jsType = impl.getType("preferredFormFactors");
                if ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL)) return null;
                V8Array result = impl.getArray("preferredFormFactors");
                return getEngine().getConverter().toNativeArray(result, new IManticoreTypeConverter.NativeElementConverter<FormFactor>() {
                    @Override
                    public FormFactor convert(Object e) {
                        // The (int) cast on an Object unboxes an Integer, so an element of any
                        // other type throws ClassCastException.
                        return FormFactor.fromInt((int)e);
                    }
                });
            }
        });
    }

        public Boolean getQrcPromptEnabled() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("qrcPromptEnabled");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("qrcPromptEnabled");
            }
        });
    }

        /**
         * The provider is read as a plain string, not as a TransactionBeginOptionsQRCProvider
         * code, and is null when missing.
         */
        public String getQrcProvider() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int jsType = impl.getType("qrcProvider");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? null : impl.getString("qrcProvider");
            }
        });
    }

        public Boolean getQuickChipEnabled() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("quickChipEnabled");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("quickChipEnabled");
            }
        });
    }

        public Boolean getShowPromptInApp() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("showPromptInApp");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("showPromptInApp");
            }
        });
    }

        public Boolean getShowPromptInCardReader() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("showPromptInCardReader");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("showPromptInCardReader");
            }
        });
    }

        public Boolean getSignatureOnCardReader() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("signatureOnCardReader");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("signatureOnCardReader");
            }
        });
    }

        /**
         * Returns null when the tag property is missing or JS null.
         */
        public String getTag() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int jsType = impl.getType("tag");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? null : impl.getString("tag");
            }
        });
    }

        public Boolean getTippingOnReaderEnabled() {
        return getEngine().getExecutor().run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int jsType = impl.getType("tippingOnReaderEnabled");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? false : impl.getBoolean("tippingOnReaderEnabled");
            }
        });
    }

        public String getVaultCustomerId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                int jsType = impl.getType("vaultCustomerId");
                return ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? null : impl.getString("vaultCustomerId");
            }
        });
    }

        /**
         * A missing property becomes 0, and fromInt(0) is Braintree, so an unset provider reads as
         * Braintree rather than null.
         */
        public TransactionBeginOptionsVaultProvider getVaultProvider() {
        return getEngine().getExecutor().run(new Callable<TransactionBeginOptionsVaultProvider>() {
            @Override
            public TransactionBeginOptionsVaultProvider call() {
                int jsType = impl.getType("vaultProvider");
                int result = ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? 0 : impl.getInteger("vaultProvider");
                return TransactionBeginOptionsVaultProvider.fromInt(result);
            }
        });
    }

        /**
         * A missing property is read as code 0 and passed to
         * TransactionBeginOptionsVaultType.fromInt, which decides what 0 maps to.
         */
        public TransactionBeginOptionsVaultType getVaultType() {
        return getEngine().getExecutor().run(new Callable<TransactionBeginOptionsVaultType>() {
            @Override
            public TransactionBeginOptionsVaultType call() {
                int jsType = impl.getType("vaultType");
                int result = ((jsType == V8Value.UNDEFINED) || (jsType == V8Value.NULL))? 0 : impl.getInteger("vaultType");
                return TransactionBeginOptionsVaultType.fromInt(result);
            }
        });
    }

        /**
         * Mirrors addTag by passing the tag to the JS removeTag function, again with no check on
         * the Java side.
         */
        public void removeTag(final String removeTag) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                V8Array jsArgs = getEngine().createJsArray()
            .push(removeTag);

                impl.executeVoidFunction("removeTag", jsArgs);
            }
        });
    }

        /**
         * Writes the value directly onto the JS object with add, so it replaces any earlier value
         * under the same key; the Boolean, String and code setters below all store their values
         * this way.
         */
        public void setAmountBasedTipping(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("amountBasedTipping", value);
            }
        });
    }

        /**
         * Converts the card to its JS form through the engine converter before storing it, which
         * is the inverse of getDigitalCard.
         */
        public void setDigitalCard(final DigitalCard value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("digitalCard", getEngine().getConverter().asJs(value));
            }
        });
    }

        public void setIsAuthCapture(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("isAuthCapture", value);
            }
        });
    }

        public void setManualCard(final Card value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("manualCard", getEngine().getConverter().asJs(value));
            }
        });
    }

        /**
         * Stores the enum's integer code, for example cash as 2; a null argument throws
         * NullPointerException at getValue inside the executor task.
         */
        public void setPaymentType(final TransactionBeginOptionsPaymentTypes value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("paymentType", value.getValue());
            }
        });
    }

        public void setPaypalOrderId(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("paypalOrderId", value);
            }
        });
    }

        /**
         * Builds a JS array by pushing each FormFactor's integer code, which is the inverse of
         * getPreferredFormFactors.
         */
        public void setPreferredFormFactors(final List<FormFactor> value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("preferredFormFactors", getEngine().getConverter().toJsArray(value, new IManticoreTypeConverter.JsElementConverter<FormFactor>() {
                    @Override
                    public void push(V8Array result, FormFactor e) {
                        result.push(e.getValue());
                    }
                }));
            }
        });
    }

        public void setQrcPromptEnabled(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("qrcPromptEnabled", value);
            }
        });
    }

        /**
         * Stores any string without checking it against TransactionBeginOptionsQRCProvider.
         */
        public void setQrcProvider(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("qrcProvider", value);
            }
        });
    }

        public void setQuickChipEnabled(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("quickChipEnabled", value);
            }
        });
    }

        public void setShowPromptInApp(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("showPromptInApp", value);
            }
        });
    }

        public void setShowPromptInCardReader(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("showPromptInCardReader", value);
            }
        });
    }

        public void setSignatureOnCardReader(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("signatureOnCardReader", value);
            }
        });
    }

        public void setTag(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("tag", value);
            }
        });
    }

        public void setTippingOnReaderEnabled(final Boolean value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("tippingOnReaderEnabled", value);
            }
        });
    }

        public void setVaultCustomerId(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("vaultCustomerId", value);
            }
        });
    }

        /**
         * Stores the integer code, so Braintree is written as 0; a null argument throws
         * NullPointerException at getValue.
         */
        public void setVaultProvider(final TransactionBeginOptionsVaultProvider value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("vaultProvider", value.getValue());
            }
        });
    }

        /**
         * Stores the vault type's integer code; a null argument throws NullPointerException at
         * getValue.
         */
        public void setVaultType(final TransactionBeginOptionsVaultType value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("vaultType", value.getValue());
            }
        });
    }

    @Override
    public String toString() {
        // Serializes the JS object with the global JSON.stringify, so the text shows the JS-side
        // properties, not any Java state.
        return getEngine().getExecutor().run(new Callable<String>() { @Override public String call() {
            V8Object JSON = getEngine().getJsObject("JSON");
            return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(TransactionBeginOptions.this.impl));
        }});
    }
}
