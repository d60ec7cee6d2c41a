/*
 * Stand-in for the PayPal Retail SDK's DeviceManager (the SDK core is not served; no Bluetooth or
 * USB card reader can be reached here). The only reader it finds is the SDK's simulated Miura
 * reader ("PayPal Simulated Miura"), whose JS object lives in the J2V8 stand-in. Callbacks come on
 * the main thread.
 */
package com.paypal.paypalretailsdk;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.paypal.manticore.JsBackedObject;
import com.paypal.manticore.ManticoreEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeviceManager {

    public interface ConnectionCallback {
        void connection(RetailSDKException error, PaymentDevice cardReader);
    }

    public static final String SIMULATED_READER_NAME = "PayPal Simulated Miura";
    public static final String SIMULATED_READER_ADDRESS = "sim-miura-address";
    /** The battery charge the simulated reader reports, in percent. */
    public static final int SIMULATED_READER_BATTERY = 100;

    private final Handler main = new Handler(Looper.getMainLooper());
    private PaymentDevice activeReader;
    private PaymentDevice lastActiveReader;
    /** The simulated reader's JS object and the handlers listening to its events. */
    private V8Object simulatedImpl;
    private final Map<String, List<V8Object>> listeners = new LinkedHashMap<>();

    DeviceManager() {
    }

    public PaymentDevice getActiveReader() {
        return activeReader;
    }

    /** Searches and connects as searchAndConnect does, with nobody told of the result. */
    public void searchAndConnectWithoutCallback() {
        searchAndConnect((error, cardReader) -> { });
    }

    /** Finds the simulated reader, connects it and makes it the active reader. */
    public void searchAndConnect(final ConnectionCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                PaymentDevice reader = lastActiveReader != null ? lastActiveReader : simulatedReader();
                callback.connection(null, connect(reader));
            }
        });
    }

    /** Reconnects the reader used last in this process; null (and no error) when there is none. */
    public void connectToLastActiveReader(final ConnectionCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.connection(null, lastActiveReader == null ? null : connect(lastActiveReader));
            }
        });
    }

    private PaymentDevice connect(PaymentDevice reader) {
        engine().getExecutor().run(new Runnable() {
            @Override
            public void run() {
                reader.impl.add("connected", true);
            }
        });
        activeReader = reader;
        lastActiveReader = reader;
        return reader;
    }

    private static ManticoreEngine engine() {
        return JsBackedObject.getEngine();
    }

    /** The JS object of the simulated reader: its properties and the methods PaymentDevice calls. */
    private PaymentDevice simulatedReader() {
        final ManticoreEngine engine = engine();
        V8Object impl = engine.getExecutor().run(() -> {
            V8Object reader = engine.createJsObject();
            reader.add("id", SIMULATED_READER_NAME);
            reader.add("name", SIMULATED_READER_NAME);
            reader.add("address", SIMULATED_READER_ADDRESS);
            reader.add("connected", false);
            V8Object battery = engine.createJsObject();
            battery.add("percentage", SIMULATED_READER_BATTERY);
            battery.add("isCharging", false);
            reader.add("lastKnownBatteryInfo", battery);
            battery.release();
            reader.registerJavaMethod((JavaCallback) (receiver, parameters) ->
                    receiver.getBoolean("connected"), "isConnected");
            reader.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
                String event = parameters.getString(0);
                V8Object handler = parameters.getObject(1);
                List<V8Object> list = listeners.get(event);
                if (list == null) {
                    list = new ArrayList<>();
                    listeners.put(event, list);
                }
                list.add(handler);
                if ("batteryStatusUpdate".equals(event)) {
                    // the reader reports its battery soon after someone listens
                    final V8Object self = receiver.twin();
                    main.post(() -> engine.getExecutor().run(() -> {
                        if (listeners.get(event) != null && listeners.get(event).contains(handler)) {
                            ((V8Function) handler).call(self,
                                    engine.createJsArray().push(self.getObject("lastKnownBatteryInfo")));
                        }
                    }));
                }
                return null;
            }, "on");
            reader.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
                List<V8Object> list = listeners.get(parameters.getString(0));
                if (list != null) {
                    list.remove(parameters.getObject(1));
                }
                return null;
            }, "removeListener");
            reader.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
                receiver.add("connected", true);
                callBack(receiver, parameters);
                return null;
            }, "connect");
            reader.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
                receiver.add("connected", false);
                callBack(receiver, parameters);
                return null;
            }, "disconnect");
            return reader;
        });
        simulatedImpl = impl;
        return PaymentDevice.nativeInstanceForObject(impl);
    }

    /**
     * The simulated reader's battery drains (or charges) to this level: the reader then reports it
     * to its "batteryStatusUpdate" listeners, on the main thread, as a reader does.
     */
    public void setSimulatedReaderBattery(final int percentage) {
        main.post(() -> engine().getExecutor().run(() -> {
            if (simulatedImpl == null) {
                return;
            }
            V8Object battery = simulatedImpl.getObject("lastKnownBatteryInfo");
            battery.add("percentage", percentage);
            List<V8Object> handlers = listeners.get("batteryStatusUpdate");
            for (V8Object handler : handlers == null ? new ArrayList<V8Object>() : new ArrayList<>(handlers)) {
                ((V8Function) handler).call(simulatedImpl, engine().createJsArray().push(battery));
            }
        }));
    }

    /** Calls the callback function passed first, with no error. */
    private static void callBack(V8Object receiver, V8Array parameters) {
        if (parameters.length() > 0 && parameters.get(0) instanceof V8Function) {
            ((V8Function) parameters.get(0)).call(receiver, new V8Array(receiver.getRuntime()));
        }
    }
}
