package com.paypal.heresdk.device.providers.events;

/**
 * What a device offers for its connection: subscribing to its connection events, connecting,
 * disconnecting and telling whether it is connected.
 */
public interface ConnectionActions {
    void subscribe(ConnectionEventSubscriber connectionEventSubscriber);

    void connect();

    void disconnect();

    boolean isConnected();
}
