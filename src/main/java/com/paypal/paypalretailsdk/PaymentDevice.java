package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8ResultUndefined;
import com.eclipsesource.v8.V8Value;
import com.paypal.manticore.IManticoreTypeConverter;


import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The interface for all Retail payment devices */
public class PaymentDevice extends PayPalRetailObject
{
    /** The interface for batteryInfo callbacks */
    public interface BatteryInfoCallback
    {
        /**
         * error is null unless JS passes a defined first argument, and info is null unless it
         * passes a defined second one.
         */
        void batteryInfo(RetailSDKException error, BatteryInfo info);
    }

    /** The interface for batteryStatusUpdate observers */
    public interface BatteryStatusUpdateObserver
    {
        void batteryStatusUpdate(BatteryInfo info);
    }

    /** The interface for blacklisted observers */
    public interface BlacklistedObserver
    {
        void blacklisted();
    }

    /** The interface for cardPresented observers */
    public interface CardPresentedObserver
    {
        void cardPresented(Card card);
    }

    /** The interface for cardRemoved observers */
    public interface CardRemovedObserver
    {
        void cardRemoved();
    }

    /** The interface for connect callbacks */
    public interface ConnectCallback
    {
        void connect(RetailSDKException error);
    }

    /** The interface for connected observers */
    public interface ConnectedObserver
    {
        void connected();
    }

    /** The interface for connectionError observers */
    public interface ConnectionErrorObserver
    {
        void connectionError(RetailSDKException error);
    }

    /** The interface for deviceLogs callbacks */
    public interface DeviceLogsCallback
    {
        void deviceLogs(RetailSDKException error);
    }

    /** The interface for disconnect callbacks */
    public interface DisconnectCallback
    {
        void disconnect(RetailSDKException error);
    }

    /** The interface for disconnected observers */
    public interface DisconnectedObserver
    {
        /**
         * error may be null when the disconnect carries no defined error value.
         */
        void disconnected(RetailSDKException error);
    }

    /** The interface for selected observers */
    public interface SelectedObserver
    {
        void selected();
    }

    /** The interface for updateRequired observers */
    public interface UpdateRequiredObserver
    {
        void updateRequired(DeviceUpdate update);
    }

    /**
     * Factory function for converting the native object to an appropriate Payment Device implementation
     *
     * @return the payment device
     */
    public static PaymentDevice nativeInstanceForObject(V8Object childImpl)
    {
        // Null or undefined input gives null rather than a wrapper around undefined. Every other
        // object becomes a plain PaymentDevice, whatever its JS shape.
        if (childImpl == null || childImpl.isUndefined()) { return null; }
        return new PaymentDevice(childImpl);
    }


    // Conversion functions for callbacks and observers
    public static V8Object wrapJavaFn(BatteryInfoCallback javaInterface)
    {
        // Every V8 handle here is created inside the engine executor. The returned function handle
        // is later passed back into V8 through that same executor by the add*, connect-style and
        // retrieve methods.
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            // registerJavaMethod attaches the callback to an object rather than returning a bare
            // function. So it goes onto a throwaway holder object under the key "_" and is read
            // back out as a function right after.
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    RetailSDKException error = null;
                    // An absent argument or an explicit undefined leaves the value null. The Java
                    // callback therefore sees error == null whenever JS calls it with no first
                    // argument, and info == null when there is no second one.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        error = (RetailSDKException) getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                    }
                    BatteryInfo info = null;
                    if (parameters.length() > 1 && parameters.getType(1) != V8Value.UNDEFINED) {
                        info = (BatteryInfo) getEngine().getConverter().asNative(parameters.getObject(1), BatteryInfo.class);
                    }

                    javaInterface.batteryInfo(error, info);
                }
            }, "_");
            
            // Releasing the holder frees only the holder's handle. The extracted function handle
            // survives, and the caller owns it: remove*Observer releases the handles stored by
            // add*Observer.
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(BatteryStatusUpdateObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    BatteryInfo info = null;
                    // When the event is emitted without a defined value, the observer receives
                    // null info.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        info = (BatteryInfo) getEngine().getConverter().asNative(parameters.getObject(0), BatteryInfo.class);
                    }

                    javaInterface.batteryStatusUpdate(info);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(BlacklistedObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                // Any arguments JS passes with this event are ignored.
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    javaInterface.blacklisted();
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(CardPresentedObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    Card card = null;
                    // When the event carries no defined card, the observer receives null.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        card = (Card) getEngine().getConverter().asNative(parameters.getObject(0), Card.class);
                    }

                    javaInterface.cardPresented(card);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(CardRemovedObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    // Any arguments JS passes with this event are ignored.
                    javaInterface.cardRemoved();
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(ConnectCallback javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    RetailSDKException error = null;
                    // A missing or undefined first argument reaches connect as a null error.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        error = (RetailSDKException) getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                    }

                    javaInterface.connect(error);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(ConnectedObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    // Any arguments JS passes with this event are ignored.
                    javaInterface.connected();
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(ConnectionErrorObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    RetailSDKException error = null;
                    // A missing or undefined first argument reaches the observer as a null error.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        error = (RetailSDKException) getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                    }

                    javaInterface.connectionError(error);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(DeviceLogsCallback javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    RetailSDKException error = null;
                    // A missing or undefined first argument reaches deviceLogs as a null error.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        error = (RetailSDKException) getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                    }

                    javaInterface.deviceLogs(error);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(DisconnectCallback javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    RetailSDKException error = null;
                    // A missing or undefined first argument reaches disconnect as a null error.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        error = (RetailSDKException) getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                    }

                    javaInterface.disconnect(error);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(DisconnectedObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    RetailSDKException error = null;
                    // A disconnect reported without a defined first argument reaches the observer
                    // with a null error.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        error = (RetailSDKException) getEngine().getConverter().asNative(parameters.getObject(0), RetailSDKException.class);
                    }

                    javaInterface.disconnected(error);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(SelectedObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    // Any arguments JS passes with this event are ignored.
                    javaInterface.selected();
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }
    public static V8Object wrapJavaFn(UpdateRequiredObserver javaInterface)
    {
        return getEngine().getExecutor().run(new Callable<V8Object>() { public V8Object call()
        {
            V8Object jsObj = getEngine().createJsObject();
            
            jsObj.registerJavaMethod(new JavaVoidCallback() {
                public void invoke(V8Object receiver, V8Array parameters)
                {
                    DeviceUpdate update = null;
                    // When the event carries no defined update, the observer receives null.
                    if (parameters.length() > 0 && parameters.getType(0) != V8Value.UNDEFINED) {
                        update = (DeviceUpdate) getEngine().getConverter().asNative(parameters.getObject(0), DeviceUpdate.class);
                    }

                    javaInterface.updateRequired(update);
                }
            }, "_");
            
            V8Object jsFn = jsObj.getObject("_");
            jsObj.release();
            
            return jsFn;
        }});
    }


    public PaymentDevice() { }

    /** Internal constructor used to wrap a native instance */
    public PaymentDevice(V8Object childImpl)
    {
        super(childImpl);
    }

    /**
     * Use this method to register to be called back on a battery status update.
     *
     * @param handler The observer type to be added.
     */
    public void addBatteryStatusUpdateObserver(BatteryStatusUpdateObserver handler)
    {
        // The map is created on first use, so events that never get an observer allocate nothing.
        if (batteryStatusUpdateHandlers == null) {
            batteryStatusUpdateHandlers = new HashMap<BatteryStatusUpdateObserver, V8Object>();
        } else if (batteryStatusUpdateHandlers.containsKey(handler)) {
            removeBatteryStatusUpdateObserver(handler);
        }
        
        // This is wrapped outside the runnable because wrapJavaFn already runs its own work on the
        // executor.
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // This exact handlerFn is stored in the map below and later handed to
                // "removeListener". Removal has to pass the same function object that was
                // registered, not a freshly wrapped one.
                impl.executeVoidFunction("on", getEngine().createJsArray().push("batteryStatusUpdate").push(handlerFn));
            }
        });
        
        batteryStatusUpdateHandlers.put(handler, handlerFn);
    }
    
    /**
     * Use this method to register to be called back when a device is blacklisted.
     *
     * @param handler The observer type to be added.
     */
    public void addBlacklistedObserver(BlacklistedObserver handler)
    {
        if (blacklistedHandlers == null) {
            blacklistedHandlers = new HashMap<BlacklistedObserver, V8Object>();
        } else if (blacklistedHandlers.containsKey(handler)) {
            removeBlacklistedObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("blacklisted").push(handlerFn));
            }
        });
        
        blacklistedHandlers.put(handler, handlerFn);
    }
    
    /**
     * Use this method to register to be called back after a card is presented.
     *
     * @param handler The observer type to be added.
     */
    public void addCardPresentedObserver(CardPresentedObserver handler)
    {
        if (cardPresentedHandlers == null) {
            cardPresentedHandlers = new HashMap<CardPresentedObserver, V8Object>();
        } else if (cardPresentedHandlers.containsKey(handler)) {
            removeCardPresentedObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("cardPresented").push(handlerFn));
            }
        });
        
        cardPresentedHandlers.put(handler, handlerFn);
    }
    
    /**
     * Use this method to register to be called back after a card is removed
     *
     * @param handler The observer type to be added.
     */
    public void addCardRemovedObserver(CardRemovedObserver handler)
    {
        if (cardRemovedHandlers == null) {
            cardRemovedHandlers = new HashMap<CardRemovedObserver, V8Object>();
        } else if (cardRemovedHandlers.containsKey(handler)) {
            removeCardRemovedObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("cardRemoved").push(handlerFn));
            }
        });
        
        cardRemovedHandlers.put(handler, handlerFn);
    }

    /**
     * Use this method to register to be called back after the device becomes connected
     *
     * @param handler The observer type to be added.
     */
    public void addConnectedObserver(ConnectedObserver handler)
    {
        if (connectedHandlers == null) {
            connectedHandlers = new HashMap<ConnectedObserver, V8Object>();
        } else if (connectedHandlers.containsKey(handler)) {
            removeConnectedObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("connected").push(handlerFn));
            }
        });
        
        connectedHandlers.put(handler, handlerFn);
    }
    
    /**
     * Use this method to register to be called back when a connection error occurs on a Device.
     *
     * @param handler The observer type to be added.
     */
    public void addConnectionErrorObserver(ConnectionErrorObserver handler)
    {
        if (connectionErrorHandlers == null) {
            connectionErrorHandlers = new HashMap<ConnectionErrorObserver, V8Object>();
        } else if (connectionErrorHandlers.containsKey(handler)) {
            removeConnectionErrorObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("connectionError").push(handlerFn));
            }
        });
        
        connectionErrorHandlers.put(handler, handlerFn);
    }
    
    /**
     * Use this method to register to be called back after the device becomes disconnected
     *
     * @param handler The observer type to be added.
     */
    public void addDisconnectedObserver(DisconnectedObserver handler)
    {
        if (disconnectedHandlers == null) {
            disconnectedHandlers = new HashMap<DisconnectedObserver, V8Object>();
        } else if (disconnectedHandlers.containsKey(handler)) {
            removeDisconnectedObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("disconnected").push(handlerFn));
            }
        });
        
        disconnectedHandlers.put(handler, handlerFn);
    }
    
    /**
     * Use this method to register to be notified when a device becomes the selected device.
     *
     * @param handler The observer type to be added.
     */
    public void addSelectedObserver(SelectedObserver handler)
    {
        if (selectedHandlers == null) {
            selectedHandlers = new HashMap<SelectedObserver, V8Object>();
        } else if (selectedHandlers.containsKey(handler)) {
            removeSelectedObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("selected").push(handlerFn));
            }
        });
        
        selectedHandlers.put(handler, handlerFn);
    }
    
    /**
     * Use this method to register to be called back when a device update is required.
     *
     * @param handler The observer type to be added.
     */
    public void addUpdateRequiredObserver(UpdateRequiredObserver handler)
    {
        if (updateRequiredHandlers == null) {
            updateRequiredHandlers = new HashMap<UpdateRequiredObserver, V8Object>();
        } else if (updateRequiredHandlers.containsKey(handler)) {
            removeUpdateRequiredObserver(handler);
        }
        
        final V8Object handlerFn = wrapJavaFn(handler);

        // Register the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("on", getEngine().createJsArray().push("updateRequired").push(handlerFn));
            }
        });
        
        updateRequiredHandlers.put(handler, handlerFn);
    }
    
    /**
     * This method is used to connect the SDK to a Device.
     *
     * @param callback The method called on completion.
     */
    public void connect(ConnectCallback callback)
    {
        // Execute the native method
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // Each call wraps the callback anew and nothing is kept in a Java map. There is no
                // matching remove step, and every call creates its own JS function.
                V8Object callbackFn = wrapJavaFn(callback);
                V8Array params = getEngine().createJsArray().push(callbackFn);
                impl.executeVoidFunction("connect", params);
                params.release();
                callbackFn.release();
            }
        });
    }
    
    /**
     * This method is used to disconnect the SDK from a Device.
     *
     * @param callback The method called on completion.
     */
    public void disconnect(DisconnectCallback callback)
    {
        // Execute the native method
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // As with connect, the callback is wrapped fresh for this one call.
                V8Array params = getEngine().createJsArray().push(wrapJavaFn(callback));
                impl.executeVoidFunction("disconnect", params);
            }
        });
    }
    
    /**
     * This method is used to determine if the device has the given capability.
     *
     * @param capability The deviceCapabilityType specified.
     * @return Will return true if a device supports the requested deviceCapabilityType.
     */
    public Boolean doesHaveCapability(final deviceCapabilityType capability)
    {
        // This is an instance method. Call it directly on our wrapped native object
        return getEngine().getExecutor().run(new Callable<Boolean>() { public Boolean call()
        {
            // A null capability throws NullPointerException here, before anything reaches JS.
            V8Array params = getEngine().createJsArray().push(capability.getValue());
            
            try {
                // When the JS function returns undefined, J2V8 throws V8ResultUndefined, and that
                // is mapped to null here. Callers get a null Boolean rather than false, and
                // unboxing it throws NullPointerException.
                return impl.executeBooleanFunction("doesHaveCapability", params);
                
            } catch (V8ResultUndefined e) {
                return null;
                
            }
        }});
    }
    
    /**
     * This method is used to retrieve the reader logs.
     *
     * @param callback The method called on completion.
     */
    public void extractReaderLogs(DeviceLogsCallback callback)
    {
        // Execute the native method
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // As with connect, the callback is wrapped fresh for this one call.
                V8Array params = getEngine().createJsArray().push(wrapJavaFn(callback));
                impl.executeVoidFunction("extractReaderLogs", params);
            }
        });
    }
    
    /**
     * Whether the Device is activated; false when not set.
     * @readonly
     */
    public Boolean getActivated()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<Boolean>() { public Boolean call()
        {
            // Unset and null both read as false. getBoolean yields a primitive, so this getter
            // never returns null despite the Boolean return type.
            int type = impl.getType("activated");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return false;
            }
            
            return impl.getBoolean("activated");
        }});
    }

    /**
     * This property provides the Device's address.
     * @readonly
     */
    public String getAddress()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<String>() { public String call()
        {
            int type = impl.getType("address");
            // Unset and null both read as null.
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return null;
            }
            
            return impl.getString("address");
        }});
    }

    /**
     * This property informs developers whether a card is in the card reader's slot; false when not set.
     * @readonly
     */
    public Boolean getCardInSlot()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<Boolean>() { public Boolean call()
        {
            int type = impl.getType("cardInSlot");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return false;
            }
            
            return impl.getBoolean("cardInSlot");
        }});
    }

    /**
     * This property provides the connection type of the Device.
     * @readonly
     */
    public readerConnectionType getConnectionType()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<readerConnectionType>() { public readerConnectionType call()
        {
            int type = impl.getType("connectionType");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                // Unset or null falls back to fromInt(0), which is the same result as a stored 0.
                // Callers cannot tell "unset" apart from that value.
                return readerConnectionType.fromInt(0);
            }
            
            return readerConnectionType.fromInt(impl.getInteger("connectionType"));
        }});
    }

    /**
     * This property provides the list of Form Factors provided by this Device.
     * @readonly
     */
    public List<FormFactor> getFormFactors()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<List<FormFactor>>() { public List<FormFactor> call()
        {
            int type = impl.getType("formFactors");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return null;
            }
            
            // An unset or null property yields null, not an empty list.
            V8Array jsVal = impl.getArray("formFactors");
            return getEngine().getConverter().toNativeArray(jsVal, new IManticoreTypeConverter.NativeElementConverter<FormFactor>() {
                public FormFactor convert(Object element)
                {
                    // Each element must arrive as an Integer; anything else fails this cast with
                    // ClassCastException.
                    return FormFactor.fromInt((Integer) element);
                }
            });
        }});
    }

    /**
     * This property is a unique identifier for this specific Device.
     * @readonly
     */
    public String getId()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<String>() { public String call()
        {
            int type = impl.getType("id");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                // Unset and null both read as null.
                return null;
            }
            
            return impl.getString("id");
        }});
    }

    /**
     * This property informs whether this Device is blacklisted; false when not set.
     * @readonly
     */
    public Boolean getIsBlacklisted()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<Boolean>() { public Boolean call()
        {
            int type = impl.getType("isBlacklisted");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return false;
            }
            
            return impl.getBoolean("isBlacklisted");
        }});
    }

    /**
     * This property contains the last known battery status of the Device.
     * @readonly
     */
    public BatteryInfo getLastKnownBatteryInfo()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<BatteryInfo>() { public BatteryInfo call()
        {
            int type = impl.getType("lastKnownBatteryInfo");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return null;
            }
            
            // Unset or null yields null. Otherwise the JS object is mapped to BatteryInfo through
            // the engine's converter.
            return (BatteryInfo) getEngine().getConverter().asNative(impl.getObject("lastKnownBatteryInfo"), BatteryInfo.class);
        }});
    }

    /**
     * The manufacturer of the Device.
     */
    public String getManufacturer()
    {
        // This is an instance method. Call it directly on our wrapped native object
        return getEngine().getExecutor().run(new Callable<String>() { public String call()
        {
            // Manufacturer comes from calling a JS function, not from reading a property. An
            // undefined result therefore shows up as V8ResultUndefined instead of through getType,
            // and maps to null.
            V8Array params = getEngine().getEmptyArray();
            
            try {
                return impl.executeStringFunction("getManufacturer", params);
                
            } catch (V8ResultUndefined e) {
                return null;
                
            }
        }});
    }

    /**
     * This property identifies the Device's model.
     * @readonly
     */
    public ReaderModel getModel()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<ReaderModel>() { public ReaderModel call()
        {
            int type = impl.getType("model");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                // Same rule as getConnectionType: unset or null gives fromInt(0),
                // indistinguishable from a stored 0.
                return ReaderModel.fromInt(0);
            }
            
            return ReaderModel.fromInt(impl.getInteger("model"));
        }});
    }

    /**
     * This property is the name of this Device.
     * @readonly
     */
    public String getName()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<String>() { public String call()
        {
            int type = impl.getType("name");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return null;
            }
            
            return impl.getString("name");
        }});
    }

    /**
     * This property holds the Device's pending update.
     */
    public DeviceUpdate getPendingUpdate()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<DeviceUpdate>() { public DeviceUpdate call()
        {
            int type = impl.getType("pendingUpdate");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                // Unset or null yields null. Otherwise the JS object is mapped to DeviceUpdate.
                return null;
            }
            
            return (DeviceUpdate) getEngine().getConverter().asNative(impl.getObject("pendingUpdate"), DeviceUpdate.class);
        }});
    }

    /**
     * The serial number of the Device.
     * @readonly
     */
    public String getSerialNumber()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<String>() { public String call()
        {
            int type = impl.getType("serialNumber");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                return null;
            }
            
            return impl.getString("serialNumber");
        }});
    }

    /**
     * This property identifies the Device's type.
     * @readonly
     */
    public readerType getType()
    {
        // Read directly from our wrapped native object
        return getEngine().getExecutor().run(new Callable<readerType>() { public readerType call()
        {
            int type = impl.getType("type");
            if (type == V8Value.UNDEFINED || type == V8Value.NULL) {
                // Unset or null gives fromInt(0), the same as a stored 0.
                return readerType.fromInt(0);
            }
            
            return readerType.fromInt(impl.getInteger("type"));
        }});
    }

    /**
     * This method is used to retrieve the Device's version info.
     */
    public Map<String, ? super Object> getVersionInfo()
    {
        // This is an instance method. Call it directly on our wrapped native object
        return getEngine().getExecutor().run(new Callable<Map<String, ? super Object>>() { public Map<String, ? super Object> call()
        {
            V8Array params = getEngine().getEmptyArray();
            V8Object returnVal;
            
            try {
                returnVal = impl.executeObjectFunction("getVersionInfo", params);
                
            } catch (V8ResultUndefined e) {
                // An undefined return from JS gives null, not an empty map.
                return null;
                
            }
            
            // Only the Map type is checked at runtime, so a non-map result throws
            // ClassCastException here. The String keys and value types are not checked.
            return (Map<String, ? super Object>) getEngine().getConverter().asNativeObject(returnVal);
        }});
    }

    /**
     * This method allows a merchant to determine if a reader is currently connected to the SDK.
     *
     * @return If device is connected, returns true.
     */
    public Boolean isConnected()
    {
        // This is an instance method. Call it directly on our wrapped native object
        return getEngine().getExecutor().run(new Callable<Boolean>() { public Boolean call()
        {
            V8Array params = getEngine().getEmptyArray();
            
            try {
                return impl.executeBooleanFunction("isConnected", params);
                
            } catch (V8ResultUndefined e) {
                // null, not false, when JS returns undefined; unboxing it throws.
                return null;
                
            }
        }});
    }
    
    /**
     * This method is used to verify if the specified Form Factor is active on the associated Device.
     *
     * @param formFactor The formFactor type to check.
     * @return Returns true if the requested formFactor is active.
     */
    public Boolean isFormFactorActive(final FormFactor formFactor)
    {
        // This is an instance method. Call it directly on our wrapped native object
        return getEngine().getExecutor().run(new Callable<Boolean>() { public Boolean call()
        {
            // A null formFactor throws NullPointerException here, before JS is called.
            V8Array params = getEngine().createJsArray().push(formFactor.getValue());
            
            try {
                return impl.executeBooleanFunction("isFormFactorActive", params);
                
            } catch (V8ResultUndefined e) {
                // null, not false, when JS returns undefined.
                return null;
                
            }
        }});
    }
    
    /**
     * Use this method to retrieve the ready state of the associated Device.
     *
     * @return the current device status.
     */
    public DeviceStatus isReadyForTransaction()
    {
        // This is an instance method. Call it directly on our wrapped native object
        return getEngine().getExecutor().run(new Callable<DeviceStatus>() { public DeviceStatus call()
        {
            V8Array params = getEngine().getEmptyArray();
            V8Object returnVal;
            
            try {
                returnVal = impl.executeObjectFunction("isReadyForTransaction", params);
                
            } catch (V8ResultUndefined e) {
                // An undefined return from JS gives null; otherwise the result is mapped to
                // DeviceStatus.
                return null;
                
            }
            
            return (DeviceStatus) getEngine().getConverter().asNative(returnVal, DeviceStatus.class);
        }});
    }
    
    /**
     * Use this method to de-register from being called back on a battery status update.
     *
     * @param handler The observer type to be removed.
     */
    public void removeBatteryStatusUpdateObserver(BatteryStatusUpdateObserver handler)
    {
        // This is a no-op when no observer of this kind was ever added or this handler is not
        // registered, so removing twice is harmless.
        if (batteryStatusUpdateHandlers == null || !batteryStatusUpdateHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = batteryStatusUpdateHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // The stored function from add time is passed so the JS side can match the
                // registered listener.
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("batteryStatusUpdate").push(handlerFn));
                // Release comes after removeListener, because the handle must still be live while
                // it is passed into JS. After this the map's V8Object is dead, which is why its
                // entry is dropped right below.
                handlerFn.release();
            }
        });
        
        // The entry is dropped only after removal and release, so while it exists the map always
        // points at a registered, live function.
        batteryStatusUpdateHandlers.remove(handler);
    }
    
    /**
     * Use this method to de-register from being called back when a device is blacklisted.
     *
     * @param handler The observer type to be removed.
     */
    public void removeBlacklistedObserver(BlacklistedObserver handler)
    {
        if (blacklistedHandlers == null || !blacklistedHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = blacklistedHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("blacklisted").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        blacklistedHandlers.remove(handler);
    }
    
    /**
     * Use this method to de-register from being called back after a card is presented.
     *
     * @param handler The observer type to be removed.
     */
    public void removeCardPresentedObserver(CardPresentedObserver handler)
    {
        if (cardPresentedHandlers == null || !cardPresentedHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = cardPresentedHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("cardPresented").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        cardPresentedHandlers.remove(handler);
    }
    
    /**
     * Use this method to de-register from being called back after a card is removed
     *
     * @param handler The observer type to be removed.
     */
    public void removeCardRemovedObserver(CardRemovedObserver handler)
    {
        if (cardRemovedHandlers == null || !cardRemovedHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = cardRemovedHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("cardRemoved").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        cardRemovedHandlers.remove(handler);
    }

    /**
     * Use this method to de-register from being called back when the device becomes connected
     *
     * @param handler The observer type to be removed.
     */
    public void removeConnectedObserver(ConnectedObserver handler)
    {
        if (connectedHandlers == null || !connectedHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = connectedHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("connected").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        connectedHandlers.remove(handler);
    }
    
    /**
     * Use this method to de-register from being called back when a connection error occurs on a Device.
     *
     * @param handler The observer type to be removed.
     */
    public void removeConnectionErrorObserver(ConnectionErrorObserver handler)
    {
        if (connectionErrorHandlers == null || !connectionErrorHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = connectionErrorHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("connectionError").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        connectionErrorHandlers.remove(handler);
    }
    
    /**
     * Use this method to de-register from being called back when the device becomes disconnected.
     *
     * @param handler The observer type to be removed.
     */
    public void removeDisconnectedObserver(DisconnectedObserver handler)
    {
        if (disconnectedHandlers == null || !disconnectedHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = disconnectedHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("disconnected").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        disconnectedHandlers.remove(handler);
    }
    
    /**
     * Use this method to de-register from being notified when a device becomes the selected device.
     *
     * @param handler The observer type to be removed.
     */
    public void removeSelectedObserver(SelectedObserver handler)
    {
        if (selectedHandlers == null || !selectedHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = selectedHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("selected").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        selectedHandlers.remove(handler);
    }
    
    /**
     * Use this method to de-register from being called back when a device update is required.
     *
     * @param handler The observer type to be removed.
     */
    public void removeUpdateRequiredObserver(UpdateRequiredObserver handler)
    {
        if (updateRequiredHandlers == null || !updateRequiredHandlers.containsKey(handler)) {
            return;
        }
        final V8Object handlerFn = updateRequiredHandlers.get(handler);

        // Remove the observer 
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                impl.executeVoidFunction("removeListener", getEngine().createJsArray().push("updateRequired").push(handlerFn));
                // Release only after removeListener has received the live handle.
                handlerFn.release();
            }
        });
        
        updateRequiredHandlers.remove(handler);
    }
    
    /**
     * This method is used to request the Device's battery info.
     *
     * @param cb The method called on completion.
     */
    public void retrieveBatteryInfo(BatteryInfoCallback cb)
    {
        // Execute the native method
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // As with connect, the callback is wrapped fresh for this one call.
                V8Array params = getEngine().createJsArray().push(wrapJavaFn(cb));
                impl.executeVoidFunction("retrieveBatteryInfo", params);
            }
        });
    }
    
    /**
     * This property provides the Device's address.
     */
    public void setAddress(final String value)
    {
        // Write directly to our wrapped native object
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // The Java string is written straight onto the JS object. getAddress reads this
                // same property.
                impl.add("address", value);
            }
        });
    }

    /**
     * This property holds the Device's pending update.
     */
    public void setPendingUpdate(final DeviceUpdate value)
    {
        // Write directly to our wrapped native object
        getEngine().getExecutor().run(new Runnable() {
            public void run()
            {
                // The DeviceUpdate is converted to a JS value before it is stored.
                // getPendingUpdate reads it back through the engine's converter.
                impl.add("pendingUpdate", getEngine().getConverter().asJs(value));
            }
        });
    }

    /**
     * Serialize this object to a JSON-formatted string
     */
    @Override
    public String toString()
    {
        return getEngine().getExecutor().run(new Callable<String>() { public String call()
        {
            // Output comes from the runtime's global JSON.stringify applied to the JS object. It
            // reflects the JS-side properties, not the Java getters.
            V8Object jsJSON_ = getEngine().getJsObject("JSON");
            return jsJSON_.executeStringFunction("stringify", getEngine().createJsArray().push(impl));
        }});
    }

    /**
     * Each map stays null until the first add for its event. It maps a Java observer to the JS
     * function registered for it, and an entry exists exactly while that function is registered
     * and not yet released.
     */
    public Map<BatteryStatusUpdateObserver, V8Object> batteryStatusUpdateHandlers;
    public Map<BlacklistedObserver, V8Object> blacklistedHandlers;
    public Map<CardPresentedObserver, V8Object> cardPresentedHandlers;
    public Map<CardRemovedObserver, V8Object> cardRemovedHandlers;
    public Map<ConnectedObserver, V8Object> connectedHandlers;
    public Map<ConnectionErrorObserver, V8Object> connectionErrorHandlers;
    public Map<DisconnectedObserver, V8Object> disconnectedHandlers;
    public Map<SelectedObserver, V8Object> selectedHandlers;
    public Map<UpdateRequiredObserver, V8Object> updateRequiredHandlers;
}
