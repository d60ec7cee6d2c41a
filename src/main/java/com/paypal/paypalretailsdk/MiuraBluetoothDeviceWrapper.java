/*
 * Wraps an Android Bluetooth device as a Miura reader link over one RFCOMM socket. connect() must
 * run first, because the stream getters read the socket field it sets, and close() releases that
 * socket.
 */
package com.paypal.paypalretailsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 *  Wrapper for communication with a Miura card reader connected as a bluetooth device
 */
public class MiuraBluetoothDeviceWrapper implements MiuraBluetoothDevice {
    public android.bluetooth.BluetoothDevice bluetoothDevice;
    /**
     * Stays null until connect() runs, so the stream getters throw NullPointerException if called
     * before it.
     */
    public BluetoothSocket socket;

    /**
     * This is the standard Serial Port Profile UUID, which the RFCOMM socket uses to find the
     * reader's serial service.
     */
    public static final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    public MiuraBluetoothDeviceWrapper(android.bluetooth.BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public String getAddress(){
        return bluetoothDevice.getAddress();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public String getName(){
        return bluetoothDevice.getName();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public boolean isConnected(){
        // This reports whether a socket exists and its link is currently open.
        return socket != null && socket.isConnected();
    }

    @Override
    public boolean isPairedToDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if( adapter != null ) {
            Set<android.bluetooth.BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if( bondedDevices != null ) {
                Set<String> addresses = new HashSet<>();
                for (android.bluetooth.BluetoothDevice device : bondedDevices) {
                    addresses.add(device.getAddress());
                }
                // Matching is by hardware address only, not name.
                return addresses.contains(bluetoothDevice.getAddress());
            }
            return false;
        } else {
            return true; // if we don't know, say yes
        }
    }

    @Override
    public void close() throws IOException {
        // Does nothing if connect() was never called.
        if(socket != null)
        {
            socket.close();
        }
    }

    @Override
    public void connect() throws IOException{

        // The socket is assigned before connecting, so if connect() throws, socket stays non-null
        // but isConnected() returns false.
        socket = bluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
        socket.connect();

    }

}
