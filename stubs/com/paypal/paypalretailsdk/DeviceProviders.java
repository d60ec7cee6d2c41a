/*
 * Stand-in for the PayPal Retail SDK's DeviceProviders (the SDK core is not served): the generic
 * payment devices the SDK made for the devices its providers found, keyed by provider and device id.
 */
package com.paypal.paypalretailsdk;

import com.paypal.heresdk.device.providers.model.Device;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceProviders {
    private static final Map<String, GenericPaymentDevice> devices = new LinkedHashMap<>();

    public static synchronized void addGenericPaymentDevice(String providerId, Device device) {
        String key = providerId + "/" + device.id();
        if (!devices.containsKey(key)) {
            devices.put(key, new GenericPaymentDevice(device));
        }
    }

    /** The payment device for this device, made when the provider had not reported it before. */
    public static synchronized GenericPaymentDevice getGenericPaymentDevice(String providerId, Device device) {
        addGenericPaymentDevice(providerId, device);
        return devices.get(providerId + "/" + device.id());
    }
}
