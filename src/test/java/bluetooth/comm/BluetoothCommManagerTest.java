package bluetooth.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sim.reader.SimulatedBluetoothReader;
import sim.reader.SimulatedReaderCommands;

/**
 * The Bluetooth link to a simulated reader behind the (shadowed) RFCOMM socket: open, a framed
 * command and its reply, a frame the reader refuses for its checksum, a reader that never answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCommManagerTest {
    static final String MAC = "00:11:22:33:44:55";

    /** What the manager reported, in order: "sendOk", "receive:<hex>", "timeout", "error:<code>". */
    static class Events implements CommCallback {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override public void onSendOk() { events.add("sendOk"); }
        @Override public void onReceive(byte[] data) { events.add("receive:" + SimulatedReaderCommands.toHex(data)); }
        @Override public void onTimeout() { events.add("timeout"); }
        @Override public void onError(int errorCode, String message) { events.add("error:" + errorCode); }

        String next() throws InterruptedException {
            String e = events.poll(15, TimeUnit.SECONDS);
            return e == null ? "nothing" : e;
        }
    }

    SimulatedReaderCommands commands = new SimulatedReaderCommands();
    SimulatedBluetoothReader reader;
    BluetoothCommManager manager;
    Events events = new Events();

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // the shadow hands out one socket per device: the manager's connect gets this one
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothCommManager.sppUuid));
        reader = new SimulatedBluetoothReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), commands).start();
        // no delay before connecting; the socket method comes from the base table (SPP socket)
        BluetoothCommManager.setTestBluetoothParameter(true, (short) 13);
        // a fresh manager for this test's application
        BluetoothCommManager.instance = null;
        BluetoothCommManager.isConnectStateReceiverRegistered = false;
        manager = BluetoothCommManager.getInstance2(RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice2(MAC, events, CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE));
    }

    @After
    public void tearDown() {
        // the adapter's ACL-disconnected broadcast, which closing waits for
        BluetoothCommManager.aclDisconnectCondition.open();
        manager.closeDevice();
        reader.stop();
    }

    static List<Byte> bytes(String hex) {
        List<Byte> list = new ArrayList<>();
        for (byte b : SimulatedReaderCommands.hex(hex)) {
            list.add(b);
        }
        return list;
    }

    @Test
    public void exchangeSendsAFramedCommandAndDeliversTheReply() throws Exception {
        assertTrue(manager.isConnected());
        assertEquals(0, manager.getCommunicationMode());
        assertEquals(0, manager.exchangeData2(bytes("FF100000"), 5000, events));
        assertEquals("sendOk", events.next());
        byte[] expected = SimulatedReaderCommands.ok(commands.versions().getBytes("US-ASCII"));
        assertEquals("receive:" + SimulatedReaderCommands.toHex(expected), events.next());
        assertArrayEquals(SimulatedReaderCommands.hex("FF100000"), reader.commandsTaken.get(0));
    }

    @Test
    public void aFrameRefusedForItsChecksumIsSentAgain() throws Exception {
        reader.corruptNext = true;
        manager.exchangeData2(bytes("FF120000"), 5000, events);
        assertEquals("sendOk", events.next());
        assertTrue(events.next().startsWith("receive:"));
        assertEquals(1, reader.naks);
        assertEquals(1, reader.commandsTaken.size());
    }

    @Test
    public void aReaderThatNeverAnswersTimesOut() throws Exception {
        // a card read waits for a card: the reader ACKs the command and stays silent
        manager.exchangeData2(bytes("FF200000"), 1000, events);
        assertEquals("sendOk", events.next());
        assertEquals("timeout", events.next());
    }

    @Test
    public void releaseClosesTheLink() {
        BluetoothCommManager.aclDisconnectCondition.open();
        manager.release();
        assertFalse(manager.isConnected());
        assertEquals(-1, manager.getCommunicationMode());
    }
}
