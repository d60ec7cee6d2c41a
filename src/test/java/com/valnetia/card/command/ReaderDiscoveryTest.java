/*
 * Runs discovery with two simulated RP45 readers: one is plugged into Robolectric's USB host
 * through UsbReaderRig, and one is reachable over a shadowed Bluetooth RFCOMM socket. The test
 * then connects the Bluetooth reader. The Bluetooth inquiry is played by sending the adapter's
 * broadcasts by hand, and UsbReaderRig.await drives the main looper until the discovery and
 * connection callbacks fire.
 */
package com.valnetia.card.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import bluetooth.comm.BluetoothCommManager;
import device.callback.DiscoveryListener;
import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ReaderModel;
import sim.reader.SimulatedBluetoothReader;
import sim.reader.SimulatedReaderCommands;
import sim.reader.SimulatedUsbReader;
import usb.UsbReaderRig;

/**
 * Discovery of RP45 readers, one on USB and one in Bluetooth range, and connecting the one found
 * over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderDiscoveryTest {
    /**
     * Address given to the shadowed remote device; the discovered Device must report it as its
     * identifier.
     */
    static final String ADDRESS = "00:11:22:33:44:66";
    /**
     * Building the rig clears the USB library singletons and plugs the simulated USB reader in,
     * which is why discovery also finds a USB reader.
     */
    final UsbReaderRig usb = new UsbReaderRig();
    final Context app = usb.app;
    SimulatedBluetoothReader btReader;

    @After
    public void tearDown() {
        usb.usbReader.stop();
        btReader.stop();
    }

    @Test
    public void readersOnUsbAndInBluetoothRangeAreFoundAndOneConnects() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("RP45BT-0001");
        // The simulated reader is wired to the shadow socket's streams, so bytes the app writes to
        // its RFCOMM socket reach the simulator and its answers come back as the app's input.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothCommManager.sppUuid));
        btReader = new SimulatedBluetoothReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), new SimulatedReaderCommands()).start();
        BluetoothCommManager.setTestBluetoothParameter(true, (short) 2);
        // Clearing the manager singleton keeps an instance left by an earlier test, with its old
        // context, from being reused.
        BluetoothCommManager.instance = null;
        Rp45BtDevice reader = new Rp45BtDevice();
        List<Device> found = new CopyOnWriteArrayList<>();
        // Stays null until onDiscoveryComplete; await keeps looping while its probe returns null,
        // so null means not done yet.
        AtomicReference<Boolean> complete = new AtomicReference<>();

        reader.startDiscovery(app, false, new DiscoveryListener() {
            @Override public void onDeviceDiscovered(Device d) { found.add(d); }
            @Override public void onDiscoveryComplete() { complete.set(true); }
        });
        // the Bluetooth stack's inquiry: started, the reader answering, finished
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Runs the main looper so the started broadcast is handled before the found one is sent.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // await idles the main looper, which delivers the pending broadcasts, and fails with "no
        // answer" if completion is not reported within 20 seconds.
        UsbReaderRig.await(complete::get);

        // The USB reader comes first and the Bluetooth one second, so both the count and the order
        // are checked.
        assertEquals(2, found.size());
        assertEquals(ConnectionType.Usb, found.get(0).connectionType);
        assertEquals(SimulatedUsbReader.DEVICE_NAME, found.get(0).name);
        Device bluetooth = found.get(1);
        assertEquals(ReaderModel.RP45BT, bluetooth.type);
        assertEquals(ConnectionType.Bluetooth, bluetooth.connectionType);
        assertEquals("RP45BT-0001", bluetooth.name);
        assertEquals(ADDRESS, bluetooth.identifier);
        // The RSSI from the found broadcast, -60, is carried into the device's parameters.
        assertEquals(-60, bluetooth.parameters.get(EmvTag.BluetoothDeviceRssi));

        // checkDevice accepts the discovered Bluetooth device before initialize opens the
        // connection over the socket set up above.
        assertTrue(reader.checkDevice(bluetooth));
        AtomicReference<Boolean> connected = new AtomicReference<>();
        reader.initialize(app, new DeviceStatusHandler() {
            @Override public void onConnected() { connected.set(true); }
            @Override public void onDisconnected() { }
            @Override public void onError(String message) { }
        });
        UsbReaderRig.await(connected::get);
        assertTrue(reader.readerConnection.isConnected());
        assertEquals(1, reader.readerConnection.getCommunicationMode());
    }
}
