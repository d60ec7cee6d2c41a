package com.valnetia.roamreaderunifiedapi.data;

import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ReaderModel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stands in for the ROAMreader unified API's Device: one discovered reader. Two devices are the
 * same when model, link and identifier agree.
 */
public class Device {
    public final ReaderModel type;
    public final ConnectionType connectionType;
    public final String name;
    public final String identifier;
    public final Map<EmvTag, Object> parameters;

    public Device(ReaderModel type, ConnectionType connectionType, String name, String identifier) {
        this(type, connectionType, name, identifier, new EnumMap<EmvTag, Object>(EmvTag.class));
    }

    public Device(ReaderModel type, ConnectionType connectionType, String name, String identifier, Map<EmvTag, Object> parameters) {
        this.type = type;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
        this.parameters = parameters;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        return type == other.type && connectionType == other.connectionType
                && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, connectionType, identifier);
    }

    @Override
    public String toString() {
        return type + ":" + connectionType + ":" + name + ":" + identifier;
    }
}
