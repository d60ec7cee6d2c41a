package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.DeviceError;

/**
 * Told of the bytes a device sends back, or of a failure to read them.
 */
public interface DataEventSubscriber {
    void onDataReceived(byte[] bytes);

    void onDataError(DeviceError deviceError);
}
