/*
 * Holds the firmware-update callbacks and the device interface for a generic payment device's
 * firmware events. create builds an instance and sets the interface through the private init. An
 * instance from create carries the interface, while the public no-arg constructor leaves it null.
 * Unlike the connect and send paths in GenericDeviceInterface, the setters store the V8Function
 * exactly as given and do not call twin.
 */
package com.paypal.paypalretailsdk;

import com.eclipsesource.v8.V8Function;
import com.paypal.heresdk.device.providers.events.FirmwareUpdateEventSubscriber;
import com.paypal.heresdk.device.providers.model.DeviceError;

public class GenericFirmwareUpdateEventSubscriber implements FirmwareUpdateEventSubscriber {
    public GenericDeviceInterface genericDeviceInterface;

    public GenericFirmwareUpdateEventSubscriber() { }

    public static GenericFirmwareUpdateEventSubscriber create(
        GenericDeviceInterface genericDeviceInterface) {
        GenericFirmwareUpdateEventSubscriber genericFirmwareUPdateEventSubscriber =
            new GenericFirmwareUpdateEventSubscriber();
        genericFirmwareUPdateEventSubscriber.init(genericDeviceInterface);
        return genericFirmwareUPdateEventSubscriber;
    }

    private void init(GenericDeviceInterface genericDeviceInterface) {
        this.genericDeviceInterface = genericDeviceInterface;
    }
    //callbacks
    public V8Function firmwareUpdateCompletionCallback;
    public V8Function firmwareUpdateProgressCallback;

    @Override
    public void onFirmwareUpdateCompletion() {

    }

    @Override
    public void onFirmwareUpdateError(DeviceError deviceError) {

    }

    @Override
    public void onFirmwareUpdateProgress(String s) {

    }

    public void setFirmwareUpdateCompletionCallback(
            V8Function firmwareUpdateCompletionCallback
    ) {
        this.firmwareUpdateCompletionCallback = firmwareUpdateCompletionCallback;
    }

    public void setFirmwareUpdateProgressCallback(
            V8Function firmwareUpdateProgressCallback) {
        this.firmwareUpdateProgressCallback = firmwareUpdateProgressCallback;
    }
}
