package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.DeviceError;

/**
 * Told of a device's firmware update: its progress, its completion or its failure.
 */
public interface FirmwareUpdateEventSubscriber {
    void onFirmwareUpdateProgress(String progress);

    void onFirmwareUpdateCompletion();

    void onFirmwareUpdateError(DeviceError deviceError);
}
