/*
 * Wraps a JavaScript InvoiceTemplate object held in impl, so Java callers can read and write its
 * isCustom, isDefault, name, settings and unitOfMeasure properties and call its invoiceFromInvoice
 * function. Each access runs inside the engine's executor. Getters check the property's JS type
 * first and turn null or undefined into false for booleans and into null for everything else.
 * Nested objects cross between Java and JS through the engine's converter: asNative turns a JS
 * object into a Java wrapper, and asJs turns a wrapper back into its JS object.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

/**
 * @noinspection ALL
 */
public class InvoiceTemplate extends Invoice {
	public InvoiceTemplate() {
		super();
	}

	/**
	 * Adopts an existing JS object as impl instead of creating one; nativeInstanceForObject builds
	 * wrappers this way.
	 */
	public InvoiceTemplate(final V8Object instance) {
		super(instance);
	}

	public InvoiceTemplate(final String currencyCode) {
		super();

		// After super(), impl is set to a new JS InvoiceTemplate whose only constructor argument
		// is the currency code.
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				V8Array args = PayPalRetailObject.getEngine().createJsArray()
						.push(currencyCode);

				impl = PayPalRetailObject.getEngine().createJsObject("InvoiceTemplate", args);
			}
		});
	}

	/**
	 * A null or undefined JS value gives null rather than a wrapper, so an absent template stays
	 * absent in Java.
	 */
	public static InvoiceTemplate nativeInstanceForObject(V8Object object) {
		if (object == null || object.isUndefined())
			return null;
		return new InvoiceTemplate(object);
	}

	public Boolean getIsCustom() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				// The type check keeps getBoolean away from a missing property, so an unset
				// isCustom reads as false, the same as an explicit false.
				int type = impl.getType("isCustom");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("isCustom");
			}
		});
	}

	public void setIsCustom(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				// value must be non-null, because booleanValue() unboxes it before anything
				// reaches JS.
				impl.add("isCustom", value.booleanValue());
			}
		});
	}

	public Boolean getIsDefault() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				int type = impl.getType("isDefault");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("isDefault");
			}
		});
	}

	public void setIsDefault(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("isDefault", value.booleanValue());
			}
		});
	}

	public String getName() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<String>() {
			public String call() {
				int type = impl.getType("name");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return null;

				return impl.getString("name");
			}
		});
	}

	public void setName(final String value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("name", value);
			}
		});
	}

	public InvoiceTemplateSettings getSettings() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<InvoiceTemplateSettings>() {
			public InvoiceTemplateSettings call() {
				int type = impl.getType("settings");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return null;

				// The nested JS settings object is wrapped as InvoiceTemplateSettings by the
				// converter.
				return (InvoiceTemplateSettings) getEngine().getConverter().asNative(impl.getObject("settings"), InvoiceTemplateSettings.class);
			}
		});
	}

	public void setSettings(final InvoiceTemplateSettings value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("settings", PayPalRetailObject.getEngine().getConverter().asJs(value));
			}
		});
	}

	public String getUnitOfMeasure() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<String>() {
			public String call() {
				int type = impl.getType("unitOfMeasure");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return null;

				return impl.getString("unitOfMeasure");
			}
		});
	}

	public void setUnitOfMeasure(final String value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("unitOfMeasure", value);
			}
		});
	}

	/**
	 * Hands the given invoice to the JS invoiceFromInvoice function as a JS object, then wraps the
	 * object it returns as an Invoice.
	 */
	public Invoice invoiceFromInvoice(final Invoice invoice) {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Invoice>() {
			public Invoice call() {
				V8Array args = PayPalRetailObject.getEngine().createJsArray()
						.push(PayPalRetailObject.getEngine().getConverter().asJs(invoice));

				V8Object jsResult;
				try {
					jsResult = impl.executeObjectFunction("invoiceFromInvoice", args);
				} catch (V8ResultUndefined err) {
					return null;
				}

				return (Invoice) getEngine().getConverter().asNative(jsResult, Invoice.class);
			}
		});
	}

	@Override
	public String toString() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<String>() {
			public String call() {
				// Serialises impl with the engine's own JSON.stringify, so the text shows the
				// JS-side properties.
				V8Object JSON = PayPalRetailObject.getEngine().getJsObject("JSON");
				return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
			}
		});
	}
}
