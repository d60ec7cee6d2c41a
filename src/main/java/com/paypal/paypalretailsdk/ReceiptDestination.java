/*
 * Wraps a JavaScript ReceiptDestination object held in impl and exposes its email for reading and
 * its type for reading and writing. Each access runs as a task on the engine's executor.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

public class ReceiptDestination extends PayPalRetailObject {
	/**
	 * Builds a fresh JavaScript ReceiptDestination and passes no constructor arguments.
	 */
	public ReceiptDestination() {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl = getEngine().createJsObject("ReceiptDestination", null);
			}
		});
	}

	public ReceiptDestination(V8Object object) {
		super(object);
	}

	public static ReceiptDestination nativeInstanceForObject(V8Object object) {
		if (object == null || object.isUndefined()) {
			return null;
		}
		return new ReceiptDestination(object);
	}

	public String getEmail() {
		return getEngine().getExecutor().run(new Callable<String>() {
			@Override
			public String call() {
				if ((impl.getType("email") != V8Value.UNDEFINED) && (impl.getType("email") != V8Value.NULL)) {
					return impl.getString("email");
				} else
					return null;
			}
		});
	}

	public ReceiptDestinationType getType() {
		return getEngine().getExecutor().run(new Callable<ReceiptDestinationType>() {
			@Override
			public ReceiptDestinationType call() {
				// A type that is absent or null falls back to code 0, so this getter returns
				// whatever ReceiptDestinationType.fromInt gives for 0 instead of null, unlike
				// getEmail.
				int val = 0;
				if ((impl.getType("type") != V8Value.UNDEFINED) && (impl.getType("type") != V8Value.NULL)) {
					val = impl.getInteger("type");
				}
				return ReceiptDestinationType.fromInt(val);
			}
		});
	}

	public void setType(final ReceiptDestinationType value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				// Stores the enum's integer code; a null value throws NullPointerException at
				// getValue.
				impl.add("type", value.getValue());
			}
		});
	}

	@Override
	public String toString() {
		return getEngine().getExecutor().run(new Callable<String>() {
			@Override
			public String call() {
				V8Object jsonEngine = getEngine().getJsObject("JSON");
				String jsonString = jsonEngine.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
				return jsonString;
			}
		});
	}
}
