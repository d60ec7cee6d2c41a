package com.paypal.heresdk.device.providers.events;

/**
 * What a device offers for its data: subscribing to the data it sends back and sending a command.
 */
public interface DataActions {
    void subscribe(DataEventSubscriber dataEventSubscriber);

    void send(String command);
}
