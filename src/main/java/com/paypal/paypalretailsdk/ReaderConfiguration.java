/*
 * Wraps a JavaScript ReaderConfiguration object held in the inherited impl field and exposes its
 * list-valued properties to Java. Every getter and setter runs its work as a task on the engine's
 * executor. Between a Java List and a V8 array, values are converted one element at a time.
 * Strings pass through unchanged, while enum values cross as their integer codes through getValue
 * and fromInt. Getters return null when a property is undefined or JavaScript null. setAutoConnect
 * is the one member here that calls a JavaScript method instead of touching a property.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;
import com.paypal.manticore.IManticoreTypeConverter;


import java.util.List;
import java.util.concurrent.Callable;

public class ReaderConfiguration extends PayPalRetailObject {
	/**
	 * Assigns no JavaScript object itself, unlike the constructor that takes a manufacturer list.
	 */
	public ReaderConfiguration() {
	}

	/**
	 * Wraps an already existing JavaScript object, as nativeInstanceForObject does.
	 */
	public ReaderConfiguration(V8Object object) {
		super(object);
	}

	/**
	 * A null or undefined JavaScript value becomes a null Java reference, not a wrapper around
	 * nothing.
	 */
	public static ReaderConfiguration nativeInstanceForObject(V8Object object) {
		if (object == null || object.isUndefined()) {
			return null;
		}
		return new ReaderConfiguration(object);
	}

	/**
	 * Reads the address array and casts each element to String; returns null only when the
	 * property is undefined or JavaScript null.
	 */
	public List<String> getAddress() {
		return getEngine().getExecutor().run(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				// Both checks are needed because a JavaScript property can be absent (undefined)
				// or explicitly null, and either one means there is no list to convert.
				if ((impl.getType("address") != V8Value.UNDEFINED) && (impl.getType("address") != V8Value.NULL)) {
					V8Array address = impl.getArray("address");
					return getEngine().getConverter().toNativeArray(address, new IManticoreTypeConverter.NativeElementConverter<String>() {
						@Override
						public String convert(Object nativeElement) {
							return (String) nativeElement;
						}
					});
				} else
					return null;
			}
		});
	}

	/**
	 * Each element arrives as an Integer code and is mapped through readerConnectionType.fromInt;
	 * an element that is not an integer fails the cast with ClassCastException.
	 */
	public List<readerConnectionType> getConnectionType() {
		return getEngine().getExecutor().run(new Callable<List<readerConnectionType>>() {
			@Override
			public List<readerConnectionType> call() {
				if ((impl.getType("connectionType") != V8Value.UNDEFINED) && (impl.getType("connectionType") != V8Value.NULL)) {
					V8Array connectionType = impl.getArray("connectionType");
					return getEngine().getConverter().toNativeArray(connectionType, new IManticoreTypeConverter.NativeElementConverter<readerConnectionType>() {
						@Override
						public readerConnectionType convert(Object nativeElement) {
							return readerConnectionType.fromInt((Integer) nativeElement);
						}
					});
				} else
					return null;
			}
		});
	}

	/**
	 * This class has no setter for connectionTypeValue, so from Java the property can only be
	 * read.
	 */
	public List<String> getConnectionTypeValue() {
		return getEngine().getExecutor().run(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				if ((impl.getType("connectionTypeValue") != V8Value.UNDEFINED) && (impl.getType("connectionTypeValue") != V8Value.NULL)) {
					V8Array connectionTypeValue = impl.getArray("connectionTypeValue");
					return getEngine().getConverter().toNativeArray(connectionTypeValue, new IManticoreTypeConverter.NativeElementConverter<String>() {
						@Override
						public String convert(Object nativeElement) {
							return (String) nativeElement;
						}
					});
				} else
					return null;
			}
		});
	}

	/**
	 * Same integer-code mapping as getConnectionType, here through deviceManufacturer.fromInt.
	 */
	public List<deviceManufacturer> getManufacturer() {
		return getEngine().getExecutor().run(new Callable<List<deviceManufacturer>>() {
			@Override
			public List<deviceManufacturer> call() {
				if ((impl.getType("manufacturer") != V8Value.UNDEFINED) && (impl.getType("manufacturer") != V8Value.NULL)) {
					V8Array manufacturer = impl.getArray("manufacturer");
					return getEngine().getConverter().toNativeArray(manufacturer, new IManticoreTypeConverter.NativeElementConverter<deviceManufacturer>() {
						@Override
						public deviceManufacturer convert(Object nativeElement) {
							return deviceManufacturer.fromInt((Integer) nativeElement);
						}
					});
				} else
					return null;
			}
		});
	}

	/**
	 * Like connectionTypeValue, this property has no setter in this class.
	 */
	public List<String> getManufacturerName() {
		return getEngine().getExecutor().run(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				if ((impl.getType("manufacturerName") != V8Value.UNDEFINED) && (impl.getType("manufacturerName") != V8Value.NULL)) {
					V8Array manufacturerName = impl.getArray("manufacturerName");
					return getEngine().getConverter().toNativeArray(manufacturerName, new IManticoreTypeConverter.NativeElementConverter<String>() {
						@Override
						public String convert(Object nativeElement) {
							return (String) nativeElement;
						}
					});
				} else
					return null;
			}
		});
	}

	public List<String> getName() {
		return getEngine().getExecutor().run(new Callable<List<String>>() {
			@Override
			public List<String> call() {
				if ((impl.getType("name") != V8Value.UNDEFINED) && (impl.getType("name") != V8Value.NULL)) {
					V8Array name = impl.getArray("name");
					return getEngine().getConverter().toNativeArray(name, new IManticoreTypeConverter.NativeElementConverter<String>() {
						@Override
						public String convert(Object nativeElement) {
							return (String) nativeElement;
						}
					});
				} else
					return null;
			}
		});
	}

	/**
	 * Converts the whole list into a new V8 array, pushing each String as is, and stores it under
	 * address, so the previous array is replaced and not merged.
	 */
	public void setAddress(final List<String> value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl.add("address", getEngine().getConverter().toJsArray(value, new IManticoreTypeConverter.JsElementConverter<String>() {
					@Override
					public void push(V8Array jsArray, String nativeElement) {
						jsArray.push(nativeElement);
					}
				}));
			}
		});
	}

	/**
	 * Calls the JavaScript setAutoConnect method with the Boolean as its only argument and wraps
	 * the object it returns as a ReaderConfiguration.
	 */
	public ReaderConfiguration setAutoConnect(final Boolean value) {
		return getEngine().getExecutor().run(new Callable<ReaderConfiguration>() {
			@Override
			public ReaderConfiguration call() {
				V8Array args = getEngine().createJsArray().push(value);
				V8Object obj;
				try {
					// If the JavaScript method returns undefined, V8ResultUndefined is thrown; it
					// is caught here and the method returns null.
					obj = impl.executeObjectFunction("setAutoConnect", args);
				} catch (V8ResultUndefined undefined) {
					return null;
				}

				return (ReaderConfiguration) getEngine().getConverter().asNative(obj, ReaderConfiguration.class);
			}
		});
	}

	/**
	 * Each enum is pushed as its integer code from getValue, which is the same form
	 * getConnectionType reads back through fromInt.
	 */
	public void setConnectionType(final List<readerConnectionType> value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl.add("connectionType", getEngine().getConverter().toJsArray(value, new IManticoreTypeConverter.JsElementConverter<readerConnectionType>() {
					@Override
					public void push(V8Array jsArray, readerConnectionType nativeElement) {
						jsArray.push(nativeElement.getValue());
					}
				}));
			}
		});
	}

	/**
	 * Stores manufacturers as integer codes, matching what getManufacturer decodes.
	 */
	public void setManufacturer(final List<deviceManufacturer> value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl.add("manufacturer", getEngine().getConverter().toJsArray(value, new IManticoreTypeConverter.JsElementConverter<deviceManufacturer>() {
					@Override
					public void push(V8Array jsArray, deviceManufacturer nativeElement) {
						jsArray.push(nativeElement.getValue());
					}
				}));
			}
		});
	}

	public void setName(final List<String> value) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				impl.add("name", getEngine().getConverter().toJsArray(value, new IManticoreTypeConverter.JsElementConverter<String>() {
					@Override
					public void push(V8Array jsArray, String nativeElement) {
						jsArray.push(nativeElement);
					}
				}));
			}
		});
	}

	/**
	 * Creates a new JavaScript ReaderConfiguration and passes it one argument: the manufacturer
	 * list converted to an array of integer codes. For example, two manufacturers with codes a and
	 * b give args [[a, b]], a single array argument and not two separate arguments.
	 */
	public ReaderConfiguration(final List<com.paypal.paypalretailsdk.deviceManufacturer> internalManufacturer) {
		getEngine().getExecutor().run(new Runnable() {
			@Override
			public void run() {
				V8Array args = getEngine().createJsArray().push(getEngine().getConverter().toJsArray(internalManufacturer, new IManticoreTypeConverter.JsElementConverter<com.paypal.paypalretailsdk.deviceManufacturer>() {
					@Override
					public void push(V8Array jsArray, com.paypal.paypalretailsdk.deviceManufacturer nativeElement) {
						jsArray.push(nativeElement.getValue());
					}
				}));

				impl = getEngine().createJsObject("ReaderConfiguration", args);
			}
		});
	}

	/**
	 * Serializes impl with the JavaScript JSON.stringify, so the text shows the JavaScript
	 * object's properties as JSON.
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
