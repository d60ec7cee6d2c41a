/*
 * Wraps a JavaScript ReceiptEmailEntryViewContent object held in impl, exposing four string
 * properties through matching getters and setters. Each call runs as a task on the engine's
 * executor. Getters return null when a property is undefined or JavaScript null. Setters write the
 * string straight onto impl, and toString returns the object's JSON.stringify output.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.concurrent.Callable;

public class ReceiptEmailEntryViewContent extends PayPalRetailObject {
	/**
	 * Builds a fresh JavaScript object with no constructor arguments; the setters then fill in its
	 * properties.
	 */
	public ReceiptEmailEntryViewContent() {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl = getEngine().createJsObject("ReceiptEmailEntryViewContent", null);
			}
		});
	}

	public ReceiptEmailEntryViewContent(V8Object object) {
		super(object);
	}

	/**
	 * A null or undefined JavaScript value maps to a null Java reference rather than an empty
	 * wrapper.
	 */
	public static ReceiptEmailEntryViewContent nativeInstanceForObject(V8Object object) {
		if (object == null || object.isUndefined()) {
			return null;
		}
		return new ReceiptEmailEntryViewContent(object);
	}

	public String getDisclaimer() {
		return getEngine().getExecutor().run(new Callable<String>() {
			@Override
			public String call() {
				// A property that is missing and one that is explicitly null both read as null, so
				// callers cannot tell the two cases apart.
				if ((impl.getType("disclaimer") != V8Value.UNDEFINED) && (impl.getType("disclaimer") != V8Value.NULL)) {
					return impl.getString("disclaimer");
				} else
					return null;
			}
		});
	}

	public String getPlaceholder() {
		return getEngine().getExecutor().run(new Callable<String>() {
			@Override
			public String call() {
				// Reads the same placeholder key that setPlaceholder writes, so the key string
				// must stay identical on both sides.
				if ((impl.getType("placeholder") != V8Value.UNDEFINED) && (impl.getType("placeholder") != V8Value.NULL)) {
					return impl.getString("placeholder");
				} else
					return null;
			}
		});
	}

	public String getSendButtonTitle() {
		return getEngine().getExecutor().run(new Callable<String>() {
			@Override
			public String call() {
				// The property key is sendButtonTitle, written in camel case exactly as
				// setSendButtonTitle writes it.
				if ((impl.getType("sendButtonTitle") != V8Value.UNDEFINED) && (impl.getType("sendButtonTitle") != V8Value.NULL)) {
					return impl.getString("sendButtonTitle");
				} else
					return null;
			}
		});
	}

	public String getTitle() {
		return getEngine().getExecutor().run(new Callable<String>() {
			@Override
			public String call() {
				if ((impl.getType("title") != V8Value.UNDEFINED) && (impl.getType("title") != V8Value.NULL)) {
					return impl.getString("title");
				} else
					return null;
			}
		});
	}

	public void setDisclaimer(final String value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				// Writes the property directly instead of calling a JavaScript method, so any
				// logic in the JavaScript object does not run.
				impl.add("disclaimer", value);
			}
		});
	}

	public void setPlaceholder(final String value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl.add("placeholder", value);
			}
		});
	}

	public void setSendButtonTitle(final String value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl.add("sendButtonTitle", value);
			}
		});
	}

	public void setTitle(final String value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl.add("title", value);
			}
		});
	}

	/**
	 * Returns the JSON.stringify text of impl, which shows all four properties as JSON.
	 */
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
