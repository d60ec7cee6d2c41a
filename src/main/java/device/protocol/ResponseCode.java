package device.protocol;

/**
 * Outcome of a command, under EmvTag.ResponseCode in every response map.
 */
public enum ResponseCode {
    Success,
    Error
}
