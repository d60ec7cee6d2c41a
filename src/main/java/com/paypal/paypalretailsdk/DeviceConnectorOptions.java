/*
 * Wraps a JavaScript DeviceConnectorOptions object: string properties for the connect dialog's
 * buttons, messages and titles plus reader identifiers, each read and written on impl through the
 * engine's executor. Java OnConnectionResultObserver instances become JS functions through
 * wrapJavaFn. These are registered on impl with "on" under the event name "onConnectionResult".
 * The observer-to-function pairs are kept in onConnectionResultHandlers, so removal can hand the
 * same function to "removeListener" and then release it. The map is created lazily by the first
 * add. Each observer holds at most one registration, because adding it again first removes the old
 * one.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;


import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Represents options to configure the Connect To Device dialog UI
 *
 */
public class DeviceConnectorOptions extends PayPalRetailObject {
    /**
     * Holds each registered Java observer and the JS function wrapping it, and stays null until
     * the first observer is added. The stored function is needed because "removeListener" must
     * receive the very object passed to "on".
     */
    public Map<OnConnectionResultObserver, V8Object> onConnectionResultHandlers;

    /**
     * Observers are the map keys, so adding the same instance twice is recognised by the map's key
     * equality.
     */
    public interface OnConnectionResultObserver {
        /**
         *
         * Report the result of a device connection
         *
         * @param error     the connection error, if any
         * @param device    Represents the hardware payment device connected to the SDK
         */
        void onConnectionResult(RetailSDKException error, PaymentDevice device);
    }

    /**
     * Builds a JS function that converts its first two arguments to RetailSDKException and
     * PaymentDevice and passes them to the observer when JS calls it. The callback is registered
     * as method "_" on a throwaway object and the function is fetched back. The throwaway object
     * is then released. The returned handle belongs to the caller; addOnConnectionResultObserver
     * stores it and removeOnConnectionResultObserver releases it.
     */
    public static V8Object wrapJavaFn(final OnConnectionResultObserver javaInterface) {
        return getEngine().getExecutor().run(new Callable<V8Object>() {
            @Override
            public V8Object call() {
                V8Object tempThis = getEngine().createJsObject();
                JavaVoidCallback callback = new JavaVoidCallback() {
                    @Override
                    public void invoke(V8Object receiver, V8Array parameters) {
                        RetailSDKException error = null;
                        // A missing or undefined argument leaves its value null. For example, JS
                        // calling the function with (undefined, device) yields a null error and a
                        // converted device, and a call with no arguments yields two nulls.
                        if (parameters.length() > 0  && parameters.getType(0) != V8Value.UNDEFINED) {
                            error = (RetailSDKException) getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                        }

                        PaymentDevice device = null;
                        // The device is read from the second argument only when at least two were
                        // passed.
                        if (parameters.length() > 1  && parameters.getType(1) != V8Value.UNDEFINED) {
                            device = (PaymentDevice) getEngine().getConverter().asNative(parameters.getObject(1), PaymentDevice.class);
                        }

                        // The observer is called synchronously inside the JS callback, after both
                        // conversions.
                        javaInterface.onConnectionResult(error, device);
                    }
                };
                // The object named tempThis serves only to turn the Java callback into a JS
                // function reachable by name.
                tempThis.registerJavaMethod(callback, "_");
                V8Object ret = tempThis.getObject("_");
                // Only the holder object is released here; ret is a separate handle and stays
                // usable.
                tempThis.release();
                return ret;
            }
        });
    }

    /**
     * Constructor for DeviceConnectorOptions
     */
    public DeviceConnectorOptions() {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // A null parameter array invokes the JS DeviceConnectorOptions constructor with no
                // arguments.
                V8Array parameters = null;
                impl = getEngine().createJsObject("DeviceConnectorOptions", parameters);
            }
        });
    }

    public DeviceConnectorOptions(V8Object object) {
        super(object);
    }

    /**
     * Gives null for a null or undefined JS value, so callers converting JS results must check for
     * null.
     */
    public static DeviceConnectorOptions nativeInstanceForObject(V8Object object) {
        if (object == null || object.isUndefined()) {
            return null;
        } else {
            return new DeviceConnectorOptions(object);
        }
    }

    /**
     *
     * Reports the current status of the device connection
     *
     * @param observer    the observer to add
     *
     */
    public void addOnConnectionResultObserver(final OnConnectionResultObserver observer) {
        // A null map means nothing is registered yet, so the map is created and no removal is
        // needed.
        if(onConnectionResultHandlers == null) {
            onConnectionResultHandlers = new HashMap<DeviceConnectorOptions.OnConnectionResultObserver, V8Object>();
        } else if(onConnectionResultHandlers.containsKey(observer)) {
            removeOnConnectionResultObserver(observer);
        }
        // Wrapping happens outside the Runnable because wrapJavaFn submits its own work to the
        // executor.
        final V8Object wrapped = wrapJavaFn(observer);
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // Registers the wrapped function for the "onConnectionResult" event. This event
                // name must match the one used by "removeListener" in
                // removeOnConnectionResultObserver.
                impl.executeVoidFunction("on",  getEngine().createJsArray().push("onConnectionResult").push(wrapped));
            }
        });
        // The map is updated only after the JS registration call has returned.
        onConnectionResultHandlers.put(observer, wrapped);
    }

    /**
     *
     * Option for connecting to the last-connected card reader
     *
     *
     */
    public void connectToLastReader() {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // The shared empty array from the engine is used because connectToLastReader takes
                // no arguments.
                V8Array parameters = getEngine().getEmptyArray();
                impl.executeVoidFunction("connectToLastReader", parameters);
            }
        });
    }

    /**
     * @return current value of btnCancel
     * @return String
     */
    public String getBtnCancel() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                // Reads the property's JS type first, so a property never set (undefined) or set
                // to null returns Java null instead of being read as a string. Each getter below
                // follows this pattern for its own property name.
                int type = impl.getType("btnCancel");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("btnCancel");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of btnConnect
     * @return String
     */
    public String getBtnConnect() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("btnConnect");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("btnConnect");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of btnDone
     * @return String
     */
    public String getBtnDone() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("btnDone");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("btnDone");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of btnFindAnother
     * @return String
     */
    public String getBtnFindAnother() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("btnFindAnother");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("btnFindAnother");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of btnSwitchCardReader
     * @return String
     */
    public String getBtnSwitchCardReader() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("btnSwitchCardReader");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("btnSwitchCardReader");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of btnTryAgain
     * @return String
     */
    public String getBtnTryAgain() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("btnTryAgain");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("btnTryAgain");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of hardwareAddress
     * @return String
     */
    public String getHardwareAddress() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                // The hardware address is read only when it is defined and not null, the same way
                // as the other string properties.
                int type = impl.getType("hardwareAddress");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("hardwareAddress");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of msgCheckReader
     * @return String
     */
    public String getMsgCheckReader() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("msgCheckReader");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("msgCheckReader");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of msgConnecting
     * @return String
     */
    public String getMsgConnecting() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("msgConnecting");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("msgConnecting");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of msgConnectionFailed
     * @return String
     */
    public String getMsgConnectionFailed() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("msgConnectionFailed");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("msgConnectionFailed");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of msgFindFailed
     * @return String
     */
    public String getMsgFindFailed() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("msgFindFailed");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("msgFindFailed");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of msgTurnOnBlueTooth
     * @return String
     */
    public String getMsgTurnOnBlueTooth() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("msgTurnOnBlueTooth");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("msgTurnOnBlueTooth");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of readerDescription
     * @return String
     */
    public String getReaderDescription() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("readerDescription");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("readerDescription");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of readerId
     * @return String
     */
    public String getReaderId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                // Like the other getters, this returns null until setReaderId or the JS side has
                // given readerId a non-null value.
                int type = impl.getType("readerId");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("readerId");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of readerImgId
     * @return String
     */
    public String getReaderImgId() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("readerImgId");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("readerImgId");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of titleConnected
     * @return String
     */
    public String getTitleConnected() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("titleConnected");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("titleConnected");
                }
                return value;
            }
        });
    }

    /**
     * @return current value of titleLastReaderUsed
     * @return String
     */
    public String getTitleLastReaderUsed() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                int type = impl.getType("titleLastReaderUsed");
                if (type != V8Value.UNDEFINED && type != V8Value.NULL) {
                    value = impl.getString("titleLastReaderUsed");
                }
                return value;
            }
        });
    }

    /**
     *
     * Stops reporting the status of the device connection to the given observer
     *
     * @param observer    the observer to remove
     *
     */
    public void removeOnConnectionResultObserver(final OnConnectionResultObserver observer) {
        // Does nothing when no observer was ever added or this observer is not registered.
        if(onConnectionResultHandlers != null && onConnectionResultHandlers.containsKey(observer)) {
            final V8Object handler = onConnectionResultHandlers.get(observer);
            getEngine().getExecutor().run(new Runnable() {
                @Override
                public void run() {
                    // Passes the exact function object stored at registration, so the JS side can
                    // match it for removal.
                    impl.executeVoidFunction("removeListener",  getEngine().createJsArray().push("onConnectionResult").push(handler));
                    // The handle is released only after "removeListener" has used it, and within
                    // the same executor task.
                    handler.release();
                }
            });
            // The map entry is dropped only after the removal work has been run on the executor.
            onConnectionResultHandlers.remove(observer);
        }
    }

    /**
     * Writes the property on impl with add under the same name the matching getter reads. The
     * other setters below do the same for their own property names.
     */
    public void setBtnCancel(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                // Setting a property here makes getBtnCancel return that same string afterwards.
                impl.add("btnCancel", value);
            }
        });
    }

    public void setBtnConnect(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("btnConnect", value);
            }
        });
    }

    public void setBtnDone(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("btnDone", value);
            }
        });
    }

    public void setBtnFindAnother(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("btnFindAnother", value);
            }
        });
    }

    public void setBtnSwitchCardReader(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("btnSwitchCardReader", value);
            }
        });
    }

    public void setBtnTryAgain(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("btnTryAgain", value);
            }
        });
    }

    /**
     * Writes hardwareAddress on impl, which getHardwareAddress reads back.
     */
    public void setHardwareAddress(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("hardwareAddress", value);
            }
        });
    }

    public void setMsgCheckReader(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("msgCheckReader", value);
            }
        });
    }

    public void setMsgConnecting(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("msgConnecting", value);
            }
        });
    }

    public void setMsgConnectionFailed(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("msgConnectionFailed", value);
            }
        });
    }

    public void setMsgFindFailed(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("msgFindFailed", value);
            }
        });
    }

    public void setMsgTurnOnBlueTooth(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("msgTurnOnBlueTooth", value);
            }
        });
    }

    public void setReaderDescription(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("readerDescription", value);
            }
        });
    }

    /**
     * Writes readerId on impl, which getReaderId reads back.
     */
    public void setReaderId(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("readerId", value);
            }
        });
    }

    public void setReaderImgId(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("readerImgId", value);
            }
        });
    }

    public void setTitleConnected(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("titleConnected", value);
            }
        });
    }

    public void setTitleLastReaderUsed(final String value) {
        getEngine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                impl.add("titleLastReaderUsed", value);
            }
        });
    }

    /**
     * Return a JSON representation of this object
     *
     * @return String - the JSON representation of this object
     */
    @Override
    public String toString() {
        return getEngine().getExecutor().run(new Callable<String>() {
            @Override
            public String call() {
                // Uses the JS global JSON.stringify on impl, so every property set through the
                // setters appears in the output.
                V8Object json = getEngine().getJsObject("JSON");
                return json.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
            }
        });
    }
}
