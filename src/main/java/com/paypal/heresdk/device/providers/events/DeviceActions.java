package com.paypal.heresdk.device.providers.events;

import com.paypal.heresdk.device.providers.model.ReaderConfiguration;

/**
 * What a device provider offers: subscribing to the devices it finds, scanning and stopping a scan.
 */
public interface DeviceActions {
    void subscribe(DeviceSubscriber deviceSubscriber);

    void scan(ReaderConfiguration readerConfiguration);

    void stopScan();
}
