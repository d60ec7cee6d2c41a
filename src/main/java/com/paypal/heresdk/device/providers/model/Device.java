/*
 * Models a device by name, address and integer type, and holds one subscriber each for connection,
 * data and firmware-update events. Subclasses supply the model and manufacturer. The final
 * subscribe overloads fill the connection and data fields, while the firmware-update field is only
 * reachable directly as a public field.
 */
package com.paypal.heresdk.device.providers.model;

import com.paypal.heresdk.device.providers.events.ConnectionActions;
import com.paypal.heresdk.device.providers.events.ConnectionEventSubscriber;
import com.paypal.heresdk.device.providers.events.DataActions;
import com.paypal.heresdk.device.providers.events.DataEventSubscriber;
import com.paypal.heresdk.device.providers.events.FirmwareUpdateEventSubscriber;

/**
 * Abstract representation of a device, described by a name, an address and a type.
 */
public abstract class Device implements ConnectionActions, DataActions {

    public String name;
    public String address;
    public int type;

    /**
     * Each field holds at most one listener and stays null until set; a later subscribe call
     * replaces the earlier listener rather than adding to it.
     */
    public ConnectionEventSubscriber connectionEventSubscriber;
    public DataEventSubscriber dataEventSubscriber;
    public FirmwareUpdateEventSubscriber firmwareUpdateEventSubscriber;

    public Device(String name, String address, int type) {
        this.name = name;
        this.address = address;
        this.type = type;
    }

    public abstract String getModel();

    public abstract String getManufacturer();

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getType() {
        return type;
    }

    /**
     * Joins name and address with an underscore, so name "Reader" and address "00:11" give
     * "Reader_00:11"; a null field is printed as "null".
     */
    public String id() {
        return String.format("%s_%s", this.name, this.address);
    }

    @Override
    public String toString() {
        // Produces text such as "Name=Reader,Type=1,Address=00:11", with the type shown as its raw
        // integer.
        return
                new StringBuilder().append("Name=")
                        .append(name).append(",")
                        .append("Type=")
                        .append(type).append(",")
                        .append("Address=")
                        .append(address)
                        .toString();
    }

    /**
     * Subscribes a {@link ConnectionEventSubscriber} given by the caller.
     *
     * @param connectionEventSubscriber
     */
    @Override
    public final void subscribe(ConnectionEventSubscriber connectionEventSubscriber) {
        // Overwrites any earlier connection subscriber; passing null clears it.
        this.connectionEventSubscriber = connectionEventSubscriber;
    }

    /**
     * Subscribe a {@link DataEventSubscriber} given by the caller.
     *
     * @param dataEventSubscriber
     */
    @Override
    public final void subscribe(DataEventSubscriber dataEventSubscriber) {
        this.dataEventSubscriber = dataEventSubscriber;
    }
}
