package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Stands in for the ROAMreader unified API's DeviceStatusHandler: connection state of a reader.
 */
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
