/*
 * Kinds of link to a reader, plus an UNKNOWN value.
 */
package device.protocol;

public enum ConnectionType {
    Bluetooth,
    AudioJack,
    Usb,
    UNKNOWN
}
