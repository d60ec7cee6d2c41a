package device.reader;

import device.protocol.ReaderModel;

/**
 * A reader that tells its model.
 */
public interface HasDeviceType {
    ReaderModel getType();
}
