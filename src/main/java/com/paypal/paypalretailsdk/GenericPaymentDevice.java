/*
 * Links one provider Device to the JS engine. attachInterface creates the JS-facing interface and
 * the connection and data subscribers, and subscribes them to the device. It then builds the JS
 * device object with DeviceBuilder and passes it to the completion. impl is set only in that last
 * step, and the subscribers call into impl later.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Function;
import com.paypal.heresdk.device.providers.model.Device;

public class GenericPaymentDevice extends PayPalRetailObject {
    public Device device;
    public GenericDeviceInterface genericDeviceInterface;
    public GenericDeviceConnectionEventSubscriber
            genericDeviceConnectionEventSubscriber;

    public GenericDeviceDataEventSubscriber
            genericDeviceDataEventSubscriber;

    public GenericFirmwareUpdateEventSubscriber
            genericFirmwareUpdateEventSubscriber;

    public static final String LOG_TAG = "native.GenericPaymentDevice";

    public GenericPaymentDevice(Device device) {
        this.device = device;
    }

    public void attachInterface(V8Function completion) {
        try {
            // The interface is created first because the subscribers report events through
            // deviceInterface().jsInterface().
            genericDeviceInterface = GenericDeviceInterface.create(this);
            // The subscribers must exist before addSubscribers, which passes these fields to
            // device.subscribe.
            createSubscribers();
            addSubscribers();

            RetailSDK.log(logLevel.debug, LOG_TAG, "createJSReader " + device.getName());

            getEngine().getExecutor().runNoWait(() -> {
                // The build arguments are manufacturer, name, type, the interface's JS object,
                // model and address, in that order. The result is twinned so impl holds its own
                // handle.
                impl = getEngine()
                        .createJsObject("DeviceBuilder", RetailSDK.jsArgs())
                        .executeObjectFunction(
                                "build",
                                getEngine()
                                        .createJsArray()
                                        .push(device.getManufacturer())
                                        .push(device.getName())
                                        .push(device.getType())
                                        .push(genericDeviceInterface.jsInterface())
                                        .push(device.getModel())
                                        .push(device.getAddress())
                        ).twin();
                // The completion gets null first and impl second. Failures caught below are only
                // logged and do not call it.
                completion.call(null, RetailSDK.jsArgs().pushNull().push(impl));
            });
        } catch (Exception e) {
            RetailSDK.log(logLevel.error, LOG_TAG,
                    "Error on provisioning new device " + e.toString());
        }
    }

    private void addSubscribers() {
        device.subscribe(genericDeviceConnectionEventSubscriber);
        device.subscribe(genericDeviceDataEventSubscriber);
    }

    private void createSubscribers() {
        genericDeviceConnectionEventSubscriber = GenericDeviceConnectionEventSubscriber.create(
                this
        );

        genericDeviceDataEventSubscriber = GenericDeviceDataEventSubscriber.create(
                this
        );
    }

    public Device device() {
        return device;
    }

    public GenericDeviceInterface deviceInterface() {
        return genericDeviceInterface;
    }

    /**
     * Replaces the device and subscribes the existing handlers to it. This relies on
     * attachInterface having already created the handlers.
     */
    public Device updateDevice(Device device) {
        this.device = device;

        addSubscribers();

        return device;
    }
}
