package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.DeviceError;

/**
 * Told when a device connects, disconnects, or fails to do either.
 */
public interface ConnectionEventSubscriber {
    void onConnected();

    void onDisconnected();

    void onConnectionError(DeviceError deviceError);

    void onDisConnectionError(DeviceError deviceError);
}
