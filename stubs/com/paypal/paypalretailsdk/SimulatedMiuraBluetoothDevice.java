/*
 * Stand-in for the PayPal Retail SDK's simulated Miura reader link (the SDK core is not served):
 * "PayPal Simulated Miura" at "sim-miura-address", always paired. Its streams are a loop: what is
 * written to it can be read back, as a reader echoing the frames it was sent.
 */
package com.paypal.paypalretailsdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class SimulatedMiuraBluetoothDevice implements MiuraBluetoothDevice {
    private PipedInputStream in;
    private PipedOutputStream out;

    @Override
    public String getName() {
        return "PayPal Simulated Miura";
    }

    @Override
    public String getAddress() {
        return "sim-miura-address";
    }

    @Override
    public boolean isPairedToDevice() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return in != null;
    }

    @Override
    public void connect() throws IOException {
        in = new PipedInputStream(4096);
        out = new PipedOutputStream(in);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            out.close();
            in.close();
            in = null;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (in == null) {
            throw new IOException("not connected");
        }
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        return out;
    }
}
