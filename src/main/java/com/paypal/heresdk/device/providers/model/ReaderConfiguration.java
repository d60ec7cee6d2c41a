/*
 * Groups four parallel string arrays that describe readers. The constructor takes them in the
 * order address, name, manufacturer, connection type, which differs from the field order, so
 * callers must follow the parameter order; the arrays are stored as given.
 */
package com.paypal.heresdk.device.providers.model;

public class ReaderConfiguration {
    public String[] name;
    public String[] connectionTypeValue;
    public String[] address;
    public String[] manufacturerName;

    public ReaderConfiguration(String[] address, String[] name, String[] manufacturerName, String[] connectionTypeValue) {
        this.address = address;
        this.name = name;
        this.manufacturerName = manufacturerName;
        this.connectionTypeValue = connectionTypeValue;
    }

    public String[] getAddress() {
        return address;
    }

    public String[] getConnectionTypeValue() {
        return connectionTypeValue;
    }

    public String[] getManufacturerName() {
        return manufacturerName;
    }

    public String[] getName() {
        return name;
    }
}
