/*
 * Lists the bonded Bluetooth readers and opens a serial socket to each one, on the IO dispatcher.
 * Each connected socket is wrapped in a BluetoothVipaDevice and reported through discovered. A
 * reader whose socket cannot be opened is reported through error instead. The getName value is
 * what SearchManager matches against a configuration's connection types.
 */
package com.paypal.heresdk.verifone.searchers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.paypal.heresdk.device.providers.events.DeviceSubscriber;
import com.paypal.heresdk.device.providers.model.ReaderConfiguration;
import com.paypal.heresdk.verifone.VipaDevice;
import com.paypal.heresdk.verifone.common.VerifoneConstants;
import com.paypal.heresdk.verifone.devices.BluetoothVipaDevice;

import java.io.IOException;
import java.util.Arrays;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

/**
 * Searcher that returns the bonded Bluetooth Verifone Card Readers (those advertising a Verifone
 * service UUID, see {@link BluetoothSearcherKt#isVerifone}). Each is reached over a serial socket,
 * which is opened here: a bonded reader that refuses it has to be paired again.
 */
public class BluetoothSearcher implements Searcher {

    @Override
    public Job search(DeviceSubscriber subscriber) {
        // All four arrays are empty, so the name filter in the other overload accepts every bonded
        // reader.
        return search(new ReaderConfiguration(new String[0], new String[0], new String[0], new String[0]), subscriber);
    }

    @Override
    public Job search(final ReaderConfiguration readerConfiguration, final DeviceSubscriber subscriber) {
        return BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device with no Bluetooth adapter ends the search without calling the subscriber at
            // all.
            if (adapter == null) {
                return Unit.INSTANCE;
            }
            for (BluetoothDevice device : BluetoothSearcherKt.getBondedVerifoneList(adapter)) {
                // As for USB: an empty name list takes every reader, else only the listed names.
                if (readerConfiguration.name.length != 0 && !Arrays.asList(readerConfiguration.name).contains(device.getName())) {
                    continue;
                }
                // This stays null when createRfcommSocketToServiceRecord itself throws, so the
                // catch knows whether there is a socket to close.
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(VerifoneConstants.BT_SERIAL_UUID);
                    // This call blocks, and readers are tried one after another, so a slow reader
                    // delays the ones after it.
                    socket.connect();
                    if (subscriber != null) {
                        // The connected socket goes to the device object and is not closed here.
                        subscriber.discovered(new BluetoothVipaDevice(socket, device.getName(), device.getAddress()));
                    }
                } catch (IOException e) {
                    if (socket != null) {
                        try {
                            // A failure while closing is ignored, because the original IOException
                            // is reported below anyway.
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (subscriber != null) {
                        // The copy keeps the constant's message and code and adds the IOException
                        // as the cause. One error is sent for each failed reader, and the loop
                        // goes on to the next reader.
                        subscriber.error(VerifoneConstants.recumbentPairingErrorData.copy(
                                VerifoneConstants.recumbentPairingErrorData.getMessage(),
                                VerifoneConstants.recumbentPairingErrorData.getCode(), e).toDeviceError());
                    }
                }
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public VipaDevice.ConnectionType getType() {
        return VipaDevice.ConnectionType.BT;
    }

    @Override
    public String getName() {
        // This must match the connection type string a ReaderConfiguration lists for Bluetooth, or
        // SearchManager will skip this searcher.
        return "bluetooth";
    }
}
