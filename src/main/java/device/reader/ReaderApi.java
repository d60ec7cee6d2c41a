/*
 * Reader contract: check a device, get the channel state and PIN settings, and send string
 * commands with a callback.
 */
package device.reader;

import com.valnetia.roamreaderunifiedapi.data.Device;

import device.callback.ReaderCallback;

public interface ReaderApi {
    Boolean checkDevice(Device device);
    DeviceChannel getState();
    void sendCommand(String command, final ReaderCallback readerCallback);
    PinSettings getSettings();
}
