/*
 * Stand-in for the PayPal Retail SDK's DeviceScanner (the SDK core is not served): it collects the
 * readers the device providers report while the SDK scans.
 */
package com.paypal.paypalretailsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceScanner {
    public static class Found {
        public final String name;
        public final String address;
        public final String manufacturer;
        public final int type;

        Found(String name, String address, String manufacturer, int type) {
            this.name = name;
            this.address = address;
            this.manufacturer = manufacturer;
            this.type = type;
        }
    }

    private static final DeviceScanner instance = new DeviceScanner();
    private final List<Found> found = Collections.synchronizedList(new ArrayList<>());

    public static DeviceScanner getInstance() {
        return instance;
    }

    public void onDiscovered(String name, String address, String manufacturer, int type) {
        found.add(new Found(name, address, manufacturer, type));
    }

    public List<Found> getDiscovered() {
        synchronized (found) {
            return new ArrayList<>(found);
        }
    }
}
