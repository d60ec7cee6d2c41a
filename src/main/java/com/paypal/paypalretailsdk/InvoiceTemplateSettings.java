/*
 * Wraps a JavaScript InvoiceTemplateSettings object in impl and exposes its eight flags (custom,
 * discount, itemsDate, itemsDescription, itemsDiscount, itemsQuantity, itemsTax, shipping) as
 * Boolean getters and setters. The no-argument constructor creates a fresh JS object. The V8Object
 * constructor and nativeInstanceForObject instead adopt an object that already exists, such as the
 * one InvoiceTemplate.getSettings reads. Every read and write runs on the engine's executor. Reads
 * check the JS type first and report a missing flag as false, and writes unbox the Boolean before
 * storing it.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

/**
 * @noinspection ALL
 */
public class InvoiceTemplateSettings extends PayPalRetailObject {
	public InvoiceTemplateSettings() {
		super();

		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				// The argument array is null, so the JS constructor is called with no arguments
				// and the object starts with whatever defaults it sets itself.
				impl = PayPalRetailObject.getEngine().createJsObject("InvoiceTemplateSettings", null);
			}
		});
	}

	/**
	 * Takes an existing JS object as impl without creating a new one.
	 */
	public InvoiceTemplateSettings(final V8Object instance) {
		super(instance);
	}

	/**
	 * Null or undefined JS values give null instead of a wrapper.
	 */
	public static InvoiceTemplateSettings nativeInstanceForObject(V8Object object) {
		if (object == null || object.isUndefined())
			return null;
		return new InvoiceTemplateSettings(object);
	}

	public Boolean getCustom() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				// On a fresh object with no custom property the type is undefined, so this returns
				// false without calling getBoolean; an unset flag is therefore indistinguishable
				// from an explicit false.
				int type = impl.getType("custom");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("custom");
			}
		});
	}

	public void setCustom(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				// value must be non-null, since booleanValue() unboxes it; the JS property then
				// holds a plain boolean.
				impl.add("custom", value.booleanValue());
			}
		});
	}

	public Boolean getDiscount() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				int type = impl.getType("discount");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("discount");
			}
		});
	}

	public void setDiscount(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("discount", value.booleanValue());
			}
		});
	}

	public Boolean getItemsDate() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				// Same rule as getCustom: a missing or null itemsDate reads as false.
				int type = impl.getType("itemsDate");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("itemsDate");
			}
		});
	}

	public void setItemsDate(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("itemsDate", value.booleanValue());
			}
		});
	}

	public Boolean getItemsDescription() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				int type = impl.getType("itemsDescription");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("itemsDescription");
			}
		});
	}

	public void setItemsDescription(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				// Like every setter here, this overwrites the property on impl directly, and a
				// later get reads the same value back.
				impl.add("itemsDescription", value.booleanValue());
			}
		});
	}

	public Boolean getItemsDiscount() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				int type = impl.getType("itemsDiscount");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("itemsDiscount");
			}
		});
	}

	public void setItemsDiscount(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("itemsDiscount", value.booleanValue());
			}
		});
	}

	public Boolean getItemsQuantity() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				int type = impl.getType("itemsQuantity");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("itemsQuantity");
			}
		});
	}

	public void setItemsQuantity(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("itemsQuantity", value.booleanValue());
			}
		});
	}

	public Boolean getItemsTax() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				int type = impl.getType("itemsTax");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				// A null itemsTax stored on the JS side also reads as false here.
				return impl.getBoolean("itemsTax");
			}
		});
	}

	public void setItemsTax(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				impl.add("itemsTax", value.booleanValue());
			}
		});
	}

	public Boolean getShipping() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<Boolean>() {
			public Boolean call() {
				int type = impl.getType("shipping");

				if (type == V8Value.NULL || type == V8Value.UNDEFINED)
					return false;

				return impl.getBoolean("shipping");
			}
		});
	}

	public void setShipping(final Boolean value) {
		PayPalRetailObject.getEngine().getExecutor().run(new Runnable() {
			public void run() {
				// value must be non-null for the unboxing to succeed.
				impl.add("shipping", value.booleanValue());
			}
		});
	}

	@Override
	public String toString() {
		return PayPalRetailObject.getEngine().getExecutor().run(new Callable<String>() {
			public String call() {
				V8Object JSON = PayPalRetailObject.getEngine().getJsObject("JSON");
				// Stringifies impl through the engine's JSON object, so the output lists the
				// JS-side flags.
				return JSON.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
			}
		});
	}
}
