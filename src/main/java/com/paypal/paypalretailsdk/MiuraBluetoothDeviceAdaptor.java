package com.paypal.paypalretailsdk;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

/**
 * Wrapper for a Miura Bluetooth device (either real, or simulated).
 *
 * This class handles the connection and useful methods on the device or simulator,
 * and provides an adaptor implementation to the JS side.
 */
public class MiuraBluetoothDeviceAdaptor extends PayPalRetailObject implements BluetoothDevice {
    public static final String LOG_TAG = MiuraBluetoothDevice.class.getSimpleName();

    public enum ConnectionStatus {
        None,
        Connecting,
        Connected
    }

    public MiuraBluetoothDevice device;
    public V8Object nativeReader;
    public ConnectionStatus status = ConnectionStatus.None;
    public Thread readerThread;

    // use static 'create' for a simulated or real instance based on name and address
    public MiuraBluetoothDeviceAdaptor(MiuraBluetoothDevice device) { this.device = device; }

    /**
     * Helper to create device based on address/name
     */
    public static final MiuraBluetoothDeviceAdaptor create(String name, String address) {
        // The simulator is chosen only when both the name and the address match exactly. Any other
        // pair is looked up among the bonded devices.
        if (name.equals("PayPal Simulated Miura") && address.equals("sim-miura-address")) {
            return new MiuraBluetoothDeviceAdaptor(new SimulatedMiuraBluetoothDevice());
        } else {
            android.bluetooth.BluetoothDevice btDevice = getPairedDevice(name, address);
            if(btDevice == null) {
                return null;
            }

            // The method returns null when no bonded device has this address, so callers must
            // handle a null adaptor.
            return new MiuraBluetoothDeviceAdaptor(new MiuraBluetoothDeviceWrapper(btDevice));
        }
    }

    private void connectRfComm() throws IOException {
        // rfcomm
        device.connect();

        // Allows three further reopen attempts of the input stream after a read error while still
        // connected. Only after those does a read error force a disconnect.
        startReadLoop(3);

    }

    private void disconnect() {
        RetailSDK.log(logLevel.debug, LOG_TAG, "Disconnecting "+device.getName());
        // Status is reset first so the read loop's isConnected() check sees false and exits
        // instead of retrying.
        if( device.isConnected() ) {
            status = ConnectionStatus.None;

            // close input stream/terminate read loop
            try {
                // Any exception here is caught and logged, so the input stream and socket are
                // still closed afterwards.
                readerThread.interrupt();
            } catch(Exception ex) {
                Log.d(LOG_TAG, "Error on interrupting read loop "+ex);
            }
            try {
                deviceIn.close();
            } catch (Exception ex) {
                Log.d(LOG_TAG, "Error on closing device input stream "+ex);
            }
            // close the socket
            try {
                device.close();
            } catch(Exception ex) {
                Log.d(LOG_TAG, "Error on closing bt socket "+ex);
            }

            // Clearing the shared stream breaks the reader's `deviceIn == myDevice` condition, so
            // that thread stops looping.
            deviceIn = null;
        }
    }

    // Disconnects and reports the failure to the JS side
    private void forceDisconnect(final Exception exception) {
        RetailSDK.log(logLevel.error, LOG_TAG, "Forcing disconnect on "+device.getName()+" due to "+exception);
        exception.printStackTrace();
        disconnect();

        PayPalRetailObject.getEngine().getExecutor().runNoWait(() -> {
            V8Object jsError;
            // This exact message is matched to tell a disabled adapter apart from a socket closed
            // by the remote side. Any other exception is converted generically.
            if("bt socket closed, read return: -1".equals(exception.getMessage())) {
                // if we believe it is bluetooth disable scenario
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if(adapter != null && (!adapter.isEnabled())) {
                    jsError = RetailSDK.getJsSdk().getSdkError(SdkError.bluetoothDisabled).impl;
                } else { // otherwise the socket itself got closed
                    jsError = RetailSDK.getJsSdk().getDeviceError(DeviceError.socketClosed).impl;
                }
            } else {
                jsError = getEngine().asJsError(exception);
            }
            // The first argument is left undefined and the error goes second.
            impl.executeVoidFunction("forceDisconnect", RetailSDK.jsArgs().pushUndefined().push(jsError));
        });
    }

    /**
     * Reads the paired devices, trying to find the specified peripheral device,
     * and ensure that it was paired to this device.
     *
     * If we cannot find it, we know we have a connection problem to report.
     * If we find it, we can connect to it and get the input/output streams to
     * communicate.
     *
     * @param name - the name of the device
     * @param address - the hardware address of the device
     * @return reference to the peripheral device
     */
    public static android.bluetooth.BluetoothDevice getPairedDevice(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        String devId = NativeInterface.buildDevId(name, address);

        logLevel logL;
        String logMsg;

        if(adapter == null) {
            logL = logLevel.warn;
            logMsg = devId + " is not available as bluetooth adapter is null";
        } else {
            Set<android.bluetooth.BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if(bondedDevices == null) {
                logL = logLevel.warn;
                logMsg = devId+" is not available as there were no bonded (paired) devices";
            } else {
                RetailSDK.log(logLevel.debug, LOG_TAG, "Searching for connected card reader with address="+address);

                StringBuilder devices = new StringBuilder();
                for (android.bluetooth.BluetoothDevice device : bondedDevices) {
                    RetailSDK.log(logLevel.debug, LOG_TAG, "Found device with name=" + device.getName() + ", address=" + device.getAddress());
                    devices.append(device.getName()+"("+device.getAddress()+"), ");
                    // Matching uses only the address. The name appears only in the log message.
                    if (device.getAddress().equals(address)) {
                        // Matched
                        return device;
                    }
                }

                logL = logLevel.warn;
                logMsg = devId + " not found. Paired devices=" + devices.toString();
            }
        }
        // This is reached only when nothing matched, so every failure path logs exactly once.
        RetailSDK.log(logL, LOG_TAG, logMsg);
        return null;
    }

    // send message to JS to unblock the callback pending
    private void sendConnectionStatus(DeviceError deviceError, IOException ex, V8Function callback) {
        getEngine().getExecutor().runNoWait(() -> {
            V8Array jsArgs = RetailSDK.jsArgs();
            if(deviceError == null) {
                // success
                jsArgs.pushUndefined();
            } else {
                // failure
                PayPalError error = RetailSDK.getJsSdk().getDeviceError(deviceError);
                if(ex != null) {
                    error.setDeveloperMessage(ex.getMessage());
                }
                jsArgs.push(error.impl);
            }

            // Status is set on the JS executor before the callback runs, so JS code called back
            // sees a matching isConnected().
            status = (deviceError == null ? ConnectionStatus.Connected : ConnectionStatus.None);
            callback.call(nativeReader, jsArgs);
        });
    }

    public InputStream deviceIn;
    // start a loop to read from the device stream, exits if connection closes
    private synchronized void startReadLoop(final int remainingAttempts) throws IOException {
        deviceIn = device.getInputStream();
        final InputStream myDevice = deviceIn;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte buffer[] = new byte[2048];
                while( deviceIn == myDevice ) {
                    try {
                        int count = deviceIn.read(buffer);
                        if( count > 0 ) {
                            // The buffer is encoded before handing off because the next read
                            // reuses and overwrites it.
                            final String encoded = Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP);
                            RetailSDK.log(logLevel.debug, LOG_TAG, "Received: "+encoded);
                            PayPalRetailObject.getEngine().getExecutor().run(() -> impl.executeVoidFunction("received", RetailSDK.jsArgs().push(encoded)));
                        }
                    } catch(IOException e) {
                        // After disconnect() has reset the status this is false, so a read error
                        // caused by closing the stream ends the loop quietly.
                        if(!isConnected()) {
                            RetailSDK.log(logLevel.warn, LOG_TAG, "Device disconnected. Exiting read loop on "+device.getName()+" with exception "+e);
                            break;
                        } else {
                            RetailSDK.log(logLevel.warn, LOG_TAG, "IOException from startReadLoop (Remaining attempts : " + remainingAttempts + ") on "+device.getName()+", "+e);
                            if(remainingAttempts > 0) {
                                try {
                                    // A retry starts a new thread on a freshly fetched stream, and
                                    // this thread then leaves through the break below. For
                                    // example, with 3 attempts a persistent error is tried on 4
                                    // streams before forceDisconnect.
                                    startReadLoop(remainingAttempts - 1);
                                } catch (IOException reopenError) {
                                    forceDisconnect(reopenError);
                                }
                            } else {
                                forceDisconnect(e);
                            }
                        }
                        break;
                    } catch(Exception e) {
                        RetailSDK.log(logLevel.error, LOG_TAG, "Exception from startReadLoop on "+device.getName()+", "+e);
                    }
                }
            }
        });
        readerThread.start();
    }

    /**
     * Constructs the JS object implementing the connection to the device.
     */
    public void createJSReader() {
        nativeReader = getEngine().createJsObject();
        // Each entry maps a JS method name to a Java method. The class arrays must match the Java
        // signatures exactly, or registration fails.
        nativeReader.registerJavaMethod(this, "isConnected", "isConnected", null);
        nativeReader.registerJavaMethod(this, "jsConnect", "connect", new Class<?>[]{V8Function.class});
        nativeReader.registerJavaMethod(this, "jsDisconnect", "disconnect", new Class<?>[]{V8Function.class});
        nativeReader.registerJavaMethod(this, "send", "send", new Class<?>[]{String.class, Object.class, V8Object.class});
        nativeReader.registerJavaMethod(this, "jsRemoved", "removed", new Class<?>[]{V8Function.class});

        V8Object builder = getEngine().createJsObject("DeviceBuilder", RetailSDK.jsArgs());
        // The build arguments are positional: type, name, connection type, native reader, null,
        // address.
        final V8Array buildArgs = RetailSDK.jsArgs()
                .push("miura")
                .push(device.getName())
                .push(readerConnectionType.bluetooth.getValue())
                .push(nativeReader)
                .pushNull()
                .push(device.getAddress());
        // impl is assigned later on the JS executor, so it stays unset until build has run.
        getEngine().getExecutor().runNoWait(() -> impl = builder.executeObjectFunction("build", buildArgs));
    }

    /**
     * Whether the device is connected to the Bluetooth device.
     *
     * @return true if connected
     */
    public boolean isConnected() {
        // Both must hold: a socket exists and the JS side has been told the connect succeeded.
        return device.isConnected() && status == ConnectionStatus.Connected;
    }

    /**
     * Connects to the Bluetooth device and opens the RF comm. Reports the
     * connection status to the JS side once connected, or if there is an exception.
     *
     * @param callback the callback/connection status
     */
    public void jsConnect(V8Function callback) {
        // twin() gives a separate handle to the same function, kept for use after this method
        // returns.
        V8Function myCallback=callback.twin();

        // Pairing check and socket connect can block, so they run off the caller's thread.
        AsyncTask.execute(() -> {
            // throw out right away if not trusted
            if( !device.isPairedToDevice() ) {
                RetailSDK.log(logLevel.debug, LOG_TAG, "Device "+device.getName()+" not paired to the phone");
                sendConnectionStatus(DeviceError.cardReaderNotAvailable, null, myCallback);
                return;
            }

            IOException error = null;
           if (!isConnected()) {
                try {
                    // connect
                    connectRfComm();
                } catch (IOException ex) {
                    error = ex;
                    RetailSDK.log(logLevel.error, LOG_TAG, NativeInterface.buildDevId(device.getName(), device.getAddress()) + " connection failed with error " + ex.toString());
                }

            }

            // A null error code reports success.
            sendConnectionStatus(error != null ? DeviceError.unableToConnect : null, error, myCallback);
        });
    }

    /**
     * Disconnects from the Bluetooth device.
     *
     * @param callback to be called after disconnect
     */
    public void jsDisconnect(V8Function callback) {
        if(isConnected()) {
            disconnect();
        }

        V8Function myCallback=callback.twin();
        // The callback is always answered with undefined, whether or not a disconnect happened.
        getEngine().getExecutor().runNoWait(() -> myCallback.call(nativeReader, RetailSDK.jsArgs().pushUndefined()));
    }

    /**
     * Notifies the device that it has been removed.
     *
     * @param callback to be called after disconnect
     */
    public void jsRemoved(V8Function callback) {
        if(isConnected()) {
            disconnect();
        }

        RetailSDK.log(logLevel.debug, LOG_TAG, "jsRemoved triggered for : "+device.getName());
        // Call the JS callback.
        V8Function myCallback=callback.twin();
        getEngine().getExecutor().runNoWait(() -> myCallback.call(nativeReader, RetailSDK.jsArgs().pushUndefined()));
    }

    /**
     * Simulate a device removal, without a javascript call.
     */
    @Override
    public void removePaymentDevice(){
        PayPalRetailObject.getEngine().getExecutor().run(() -> impl.executeVoidFunction("removed", RetailSDK.jsArgs().pushUndefined()));
    }

    /**
     * Sends data to the device, and issues a callback when done writing.
     *
     * @param format - the data format (not used)
     * @param buffer - the data
     * @param callback - success callback
     */
    public boolean send(String format, final Object buffer, final V8Object callback) {
        RetailSDK.log(logLevel.debug, LOG_TAG, "Sending: " + buffer.toString());

        final byte[] data;
        if(buffer instanceof String) {
            // A string is the whole payload in Base64. The object form carries data, offset and
            // len. For example, 10 decoded bytes with offset 2 and len 4 give bytes 2 to 5. An
            // offset past the decoded length throws. An end past it is padded with zero bytes.
            data = Base64.decode(buffer.toString(), Base64.DEFAULT);
        } else {
            V8Object buf = (V8Object) buffer;
            final int offset = buf.getInteger("offset");
            final int len = buf.getInteger("len");
            // decode to byte[] and trim down to the right size (offset + len)
            data = Arrays.copyOfRange(Base64.decode(buf.getString("data"), Base64.DEFAULT), offset, offset+len);
        }

        V8Function cb = null;
        // An undefined JS callback means no completion is reported.
        if(callback != null && !callback.isUndefined()) {
            cb = (V8Function) callback;
        }

        boolean success = true;
        try {
            // The write happens on the calling thread and blocks until the stream accepts the
            // data.
            device.getOutputStream().write(data);

            if (cb != null && !cb.isUndefined()) {
                V8Array jsArgs = RetailSDK.jsArgs().pushUndefined();
                cb.call(nativeReader, jsArgs);
            }
        } catch(IOException e) {
            // unsuccessful write to bluetooth socket
            success = false;
            if (cb != null && !cb.isUndefined()) {
                V8Array jsArgs = RetailSDK.jsArgs();
                PayPalError error = RetailSDK.getJsSdk().getDeviceError(DeviceError.writeFailure);
                error.setDeveloperMessage(e.getMessage());
                jsArgs.push(error.impl);
                cb.call(nativeReader, jsArgs);
            }
        }
        // The result is false only when the write threw. In that case the callback, if any, has
        // already received a writeFailure error.
        return success;
    }
}
