package device.reader;

/**
 * The link state a reader hands out through ReaderApi.getState.
 */
public interface DeviceChannel {
}
