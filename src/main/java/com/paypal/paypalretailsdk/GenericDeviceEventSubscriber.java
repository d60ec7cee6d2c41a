/*
 * Handles device-provider events for one DeviceProvider, keyed by the provider's identifier. On
 * discovery it records the device under that identifier and reports it to DeviceScanner. On
 * consent it looks the device up again, refreshes it and connects.
 */
package com.paypal.paypalretailsdk;

import android.util.Log;

import com.paypal.heresdk.device.providers.DeviceProvider;
import com.paypal.heresdk.device.providers.events.DeviceSubscriber;
import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.DeviceError;

public class GenericDeviceEventSubscriber implements DeviceSubscriber {
    public DeviceProvider deviceProvider;

    public GenericDeviceEventSubscriber(DeviceProvider deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    @Override
    public void consented(Device device) {
        // updateDevice stores the new device, subscribes the handlers to it and returns it.
        // connect is then called on the Device directly, so no JS connect callback is set on this
        // path.
        DeviceProviders.getGenericPaymentDevice(deviceProvider.getIdentifier(), device)
                .updateDevice(device)
                .connect();
    }

    @Override
    public void discovered(Device device) {
        Log.d("GDEventSubscriber", String.format("Discovered reader: %s", device.id()));
        DeviceProviders.addGenericPaymentDevice(deviceProvider.getIdentifier(), device);

        DeviceScanner.getInstance().onDiscovered(
                device.getName(),
                device.getAddress(),
                device.getManufacturer(),
                device.getType()
        );
    }

    @Override
    public void error(DeviceError deviceError) {
        deviceError.getException().printStackTrace();
        Log.e("GDEventSubscriber", "Device Error");
    }
}
