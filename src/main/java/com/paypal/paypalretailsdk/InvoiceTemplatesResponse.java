/*
 * Wraps a JavaScript InvoiceTemplatesResponse object in impl and exposes its defaultTemplate and
 * templates list to Java. Reads and writes run on the engine's executor. The default template
 * passes through the converter as a single object. The templates list is converted element by
 * element between a JS array and a Java List of InvoiceTemplate wrappers.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.paypal.manticore.IManticoreTypeConverter;


import java.util.List;
import java.util.concurrent.Callable;

/**
 * @noinspection ALL
 */
public class InvoiceTemplatesResponse extends PayPalRetailObject {
	public InvoiceTemplatesResponse() {
		super();

		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				// The null argument array means the JS constructor receives no arguments.
				impl = PayPalRetailObject.getEngine().createJsObject("InvoiceTemplatesResponse", null);
			}
		});
	}

	public InvoiceTemplatesResponse(final V8Object instance) {
		super(instance);
	}

	/**
	 * Null or undefined input gives null rather than a wrapper.
	 */
	public static InvoiceTemplatesResponse nativeInstanceForObject(V8Object object) {
		if (object == null || object.isUndefined())
			return null;
		return new InvoiceTemplatesResponse(object);
	}

	public InvoiceTemplate getDefaultTemplate() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<InvoiceTemplate>() {
			public InvoiceTemplate call() {
				int type = impl.getType("defaultTemplate");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return null;

				// The JS object is wrapped as an InvoiceTemplate by the converter.
				return (InvoiceTemplate) getEngine().getConverter().asNative(impl.getObject("defaultTemplate"), InvoiceTemplate.class);
			}
		});
	}

	public void setDefaultTemplate(final InvoiceTemplate value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("defaultTemplate", PayPalRetailObject.getEngine().getConverter().asJs(value));
			}
		});
	}

	public List<InvoiceTemplate> getTemplates() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<List<InvoiceTemplate>>() {
			public List<InvoiceTemplate> call() {
				int type = impl.getType("templates");

				// A missing templates property yields null, not an empty list, so callers must
				// handle both null and empty.
				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return null;

				V8Array nativeArray = impl.getArray("templates");

				// toNativeArray walks the JS array and calls convert once per element, which wraps
				// each one as an InvoiceTemplate through asNative.
				return PayPalRetailObject.getEngine().getConverter().toNativeArray(nativeArray, new IManticoreTypeConverter.NativeElementConverter<InvoiceTemplate>() {
					public InvoiceTemplate convert(Object obj) {
						return PayPalRetailObject.getEngine().getConverter().asNative(obj, InvoiceTemplate.class);
					}
				});
			}
		});
	}

	public void setTemplates(final List<InvoiceTemplate> value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				// toJsArray builds a JS array by calling push for each list item, which converts
				// the item with asJs; the finished array is then stored under templates.
				impl.add("templates", PayPalRetailObject.getEngine().getConverter()
						.toJsArray(value, new IManticoreTypeConverter.JsElementConverter<InvoiceTemplate>() {
							public void push(V8Array array, InvoiceTemplate item) {
								array.push(PayPalRetailObject.getEngine().getConverter().asJs(item));
							}
						}));
			}
		});
	}

	@Override
	public String toString() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<String>() {
			public String call() {
				V8Object JSON = PayPalRetailObject.getEngine().getJsObject("JSON");
				// JSON.stringify on impl also serialises the nested default template and templates
				// array.
				return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
			}
		});
	}
}
