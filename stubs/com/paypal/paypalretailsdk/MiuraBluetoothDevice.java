/*
 * Stand-in for the PayPal Retail SDK's MiuraBluetoothDevice (the SDK core is not served): the link
 * to a Miura reader, real (MiuraBluetoothDeviceWrapper) or simulated.
 */
package com.paypal.paypalretailsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface MiuraBluetoothDevice {
    String getName();

    String getAddress();

    boolean isPairedToDevice();

    boolean isConnected();

    void connect() throws IOException;

    void close() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
