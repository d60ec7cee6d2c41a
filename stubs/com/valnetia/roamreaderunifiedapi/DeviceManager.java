package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ProgressHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;

import device.callback.DiscoveryListener;
import device.callback.ReaderCallback;
import device.protocol.ReaderModel;
import device.reader.ReaderApi;

/**
 * Stands in for the ROAMreader unified API's DeviceManager (proprietary, not served by any
 * registry): the contract every reader manager of the library implements. Only the members the
 * library calls or overrides.
 */
public interface DeviceManager {
    /**
     * Discovery timeout in milliseconds.
     */
    Long a_4 = 10000L;

    ReaderModel getType();

    boolean initReader(Context context, DeviceStatusHandler deviceStatusHandler);

    void discoverDevices(Context context, Boolean debugMode, DiscoveryListener discoveryListener);

    ReaderApi getReader();

    /**
     * Unregisters a progress handler.
     */
    void a(ProgressHandler handler);

    /**
     * Registers a progress handler.
     */
    void b(ProgressHandler handler);

    void release(ReleaseHandler cb);

    void reset();

    void resume();

    void updateFirmware(String command, ReaderCallback cb);

    void enableFirmwareUpdateMode(ReaderCallback cb);
}
