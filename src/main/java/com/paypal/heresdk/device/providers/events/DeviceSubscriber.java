package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.DeviceError;

/**
 * Told of the devices a provider finds: discovered by a scan, consented (the user allowed its use),
 * or a scan error.
 */
public interface DeviceSubscriber {
    void discovered(Device device);

    void consented(Device device);

    void error(DeviceError deviceError);
}
