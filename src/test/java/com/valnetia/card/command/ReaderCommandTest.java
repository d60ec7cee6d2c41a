/*
 * Runs the card-reader driver against a simulated reader that sits on a Robolectric Bluetooth
 * socket. The driver writes into the socket's output sink, and SimulatedBluetoothReader, given
 * sim, writes its answers into the socket's input feeder. Before each test, connect resets sim,
 * prepares a bonded device and its socket, starts the simulated reader, clears the comm manager
 * singleton and initializes a new driver until onConnected fires. tearDown stops the simulated
 * reader. Tests send commands through send, which turns the callback into a return value by
 * polling while idling the main looper. State set on sim, such as a presented card or firmware
 * mode, lasts for the rest of that test.
 */
package com.valnetia.card.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.common.util.data.text.hex.HexUtil;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;

import bluetooth.comm.BluetoothCommManager;
import device.callback.ReaderCallback;
import device.protocol.CommandType;
import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ReaderModel;
import device.protocol.ResponseCode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import sim.reader.SimulatedBluetoothReader;
import sim.reader.SimulatedReaderCommands;
import terminal.keys.KeyBundle;
import terminal.keys.TerminalVersions;

/**
 * Reader commands, card reads and key/version loading on an RP45 Bluetooth reader, answered by
 * the simulated reader behind the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCommandTest {

    /**
     * The same address names both the bonded remote device and the Device passed to checkDevice.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * A new instance per test instance, also reset in connect. Tests read its versions and dataKey
     * to build expected values.
     */
    private final SimulatedReaderCommands sim = new SimulatedReaderCommands();
    private Rp45BtDevice reader;
    /**
     * Runs beside the driver on the socket's streams; its bootLoader keeps the firmware bytes it
     * received.
     */
    private SimulatedBluetoothReader btReader;

    @Before
    public void connect() throws Exception {
        sim.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The shadow socket's output sink receives what the driver writes, and its input feeder
        // supplies what the driver reads. The simulated reader is started on both before the
        // driver connects.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothCommManager.sppUuid));
        btReader = new SimulatedBluetoothReader(socket.getOutputStreamSink(), socket.getInputStreamFeeder(), sim).start();
        // link parameters 2: SPP socket, no pairing
        BluetoothCommManager.setTestBluetoothParameter(true, (short) 2);
        // Clears the manager singleton so this test's driver does not reuse one left from an
        // earlier test.
        BluetoothCommManager.instance = null;
        reader = new Rp45BtDevice();
        reader.commandTimeout = 2;
        // The driver must accept the reader model, connection type and address before initialize
        // is called.
        assertTrue(reader.checkDevice(new Device(ReaderModel.RP45BT, ConnectionType.Bluetooth, "RP45BT", ADDRESS)));
        final AtomicBoolean connected = new AtomicBoolean();
        // Only onConnected matters here. It sets the flag that await waits on, and setup fails
        // after 10 seconds without it.
        reader.initialize(RuntimeEnvironment.getApplication(), new DeviceStatusHandler() {
            @Override
            public void onConnected() {
                connected.set(true);
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onError(String message) {
            }
        });
        await(connected);
    }

    @After
    public void tearDown() {
        btReader.stop();
    }

    /** Sends the command (null: switches the reader to firmware mode) and waits for the answer. */
    private Map<EmvTag, Object> send(String command) {
        final AtomicReference<Map<EmvTag, Object>> response = new AtomicReference<>();
        ReaderCallback callback = new ReaderCallback() {
            @Override
            public void onProgress(ProgressMessage progress, String data) {
            }

            @Override
            public void onResponse(Map<EmvTag, Object> responseValues) {
                response.set(responseValues);
            }
        };
        // A null command switches the reader into firmware mode, which the two firmware-mode tests
        // enter before their commands.
        if (command == null) {
            reader.enableFirmwareUpdateMode(callback);
        } else {
            reader.sendCommand(command, callback);
        }
        // Blocks until onResponse has stored the map.
        return await(response);
    }

    private static <T> T await(AtomicReference<T> ref) {
        // The 10-second limit is wall-clock time, measured across looper idles.
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks the driver posted there, and yield lets the
            // simulated reader's thread answer. Without the idle, a response delivered through the
            // looper would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Fails the test with "no answer" when the time runs out.
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    private static void await(AtomicBoolean flag) {
        long end = System.currentTimeMillis() + 10000;
        while (!flag.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("not connected", flag.get());
    }

    private static String text(Map<EmvTag, Object> response) {
        // RawResponse holds the reply as hex; decoding gives the text the simulated reader sent.
        return HexUtil.hexToString((String) response.get(EmvTag.RawResponse));
    }

    @Test
    public void commandAnswerReachesTheCallbackAsAResponseMap() {
        // Spaces between command bytes are accepted; later tests send the same command as
        // FF10000000.
        Map<EmvTag, Object> response = send("FF 10 00 00 00");

        assertEquals(CommandType.RawCommand, response.get(EmvTag.Command));
        assertEquals(ResponseCode.Success, response.get(EmvTag.ResponseCode));
        // The decoded reply is exactly the simulated reader's version text.
        assertEquals(sim.versions(), text(response));
    }

    @Test
    public void swipedCardIsParsedFromItsTracks() {
        // The last argument, false, presents the card as swiped rather than chip.
        sim.present(new SimulatedReaderCommands.Card("4761739001010119", "DOE/JOHN", "2212", "201", false));

        Map<EmvTag, Object> response = send("FF20000000");

        assertEquals(ResponseCode.Success, response.get(EmvTag.ResponseCode));
        // The PAN comes back masked. Of 16 digits, the first 6 and the last 4 stay and the middle
        // 6 become asterisks.
        assertEquals("476173******0119", response.get(EmvTag.PAN));
        assertEquals("DOE/JOHN", response.get(EmvTag.CardHolderName));
        assertEquals("2212", response.get(EmvTag.CardExpDate));
    }

    @Test
    public void chipCardIsParsedFromItsEmvTags() {
        // The last argument, true, presents a chip card. Its data arrive as EMV tags but end in
        // the same fields with the same masking.
        sim.present(new SimulatedReaderCommands.Card("5413330089020011", "SMITH/ANNA", "2705", "221", true));

        Map<EmvTag, Object> response = send("FF20000000");

        assertEquals("541333******0011", response.get(EmvTag.PAN));
        assertEquals("SMITH/ANNA", response.get(EmvTag.CardHolderName));
        assertEquals("2705", response.get(EmvTag.CardExpDate));
    }

    @Test
    public void terminalKeysAndVersionsLoadFromTheReader() throws Exception {
        sim.present(new SimulatedReaderCommands.Card("4761739001010119", "DOE/JOHN", "2212", "201", false));
        // The card is read first, so the key bundle below reflects a used key.
        send("FF20000000");

        // FF12000000 returns the key bundle as hex, which is decoded into bytes for KeyBundle.
        KeyBundle keys = new KeyBundle(HexUtil.hexToBytes((String) send("FF12000000").get(EmvTag.RawResponse)));
        // FF10000000 returns the version text. Its first line builds the terminal info, and the
        // remaining lines are user file versions.
        List<String> lines = Arrays.asList(text(send("FF10000000")).split("\n"));
        TerminalVersions.Builder builder = new TerminalVersions.Builder(lines.get(0));
        builder.info.setUserFileVersions(builder.parseFileVersions(lines.subList(1, lines.size())));

        // the card read advanced the DUKPT counter
        assertEquals("FFFF9876543210E00002", keys.dukptKeys.get(0).ksn);
        assertEquals("DATA", keys.tdesKeys.get(0).keyName);
        // The expected check value is the first 6 hex digits of 8 zero bytes encrypted under
        // sim.dataKey.
        assertEquals(SimulatedReaderCommands.toHex(SimulatedReaderCommands.encrypt(sim.dataKey, new byte[8])).substring(0, 6),
                keys.tdesKeys.get(0).kcv);
        // The collected terminal info serializes to JSON holding the hardware type and the list of
        // file versions.
        JSONObject versions = new JSONObject(builder.info.toString());
        assertEquals("RP45BT", versions.getString("hardware_type"));
        assertEquals("V1.02", versions.getJSONArray("user_file_version").getJSONObject(0).getString("version"));
    }

    @Test
    public void unknownCommandIsAnErrorResponse() {
        Map<EmvTag, Object> response = send("FF55000000");

        // An instruction the reader does not support yields an Error response with a matching
        // error code rather than a timeout.
        assertEquals(ResponseCode.Error, response.get(EmvTag.ResponseCode));
        assertEquals(ErrorCode.InstructionNotSupportedByThisReader, response.get(EmvTag.ErrorCode));
    }

    @Test
    public void answerTooShortForAStatusWordIsAnInvalidResponse() {
        // Firmware mode is entered first, and the switch is confirmed.
        assertEquals(ResponseCode.Success, send(null).get(EmvTag.ResponseCode));

        // in firmware mode the reader answers user commands with a bare NAK
        Map<EmvTag, Object> response = send("FF10000000");

        // The short reply cannot carry a status word, so the driver reports
        // InvalidCommandResponse.
        assertEquals(ErrorCode.InvalidCommandResponse, response.get(EmvTag.ErrorCode));
    }

    @Test
    public void firmwareIsDownloadedOverBluetooth() throws Exception {
        // an UNS file of nine 4096-byte frames, the last one short: sent in 36 blocks, which
        // together take longer than the 1 s each block is given
        byte[] firmware = new byte[36000];
        // A fixed seed keeps the bytes the same on every run.
        new Random(45).nextBytes(firmware);
        // Overwrites the first 16 bytes with a fixed ASCII header.
        System.arraycopy("LANDI-UNS V3.01 ".getBytes(StandardCharsets.US_ASCII), 0, firmware, 0, 16);
        File file = File.createTempFile("rp45", ".uns");
        file.deleteOnExit();
        Files.write(file.toPath(), firmware);
        // As in the previous test, firmware mode is entered before the update starts.
        assertEquals(ResponseCode.Success, send(null).get(EmvTag.ResponseCode));
        // Progress reports arrive on other threads, so the list must be thread-safe.
        final List<String> progress = new CopyOnWriteArrayList<>();
        final AtomicReference<Map<EmvTag, Object>> response = new AtomicReference<>();

        reader.updateFirmware(file.getPath(), new ReaderCallback() {
            @Override
            public void onProgress(ProgressMessage message, String data) {
                progress.add(data);
            }

            @Override
            public void onResponse(Map<EmvTag, Object> responseValues) {
                response.set(responseValues);
            }
        });

        assertEquals(ResponseCode.Success, await(response).get(EmvTag.ResponseCode));
        // each progress report comes on a thread of its own
        progress.sort(null);
        // The sort gives "1/9" to "9/9" in order only because each count is one digit. Nine
        // reports means one per frame.
        assertEquals(Arrays.asList("1/9", "2/9", "3/9", "4/9", "5/9", "6/9", "7/9", "8/9", "9/9"), progress);
        // The boot loader received the file byte for byte.
        assertArrayEquals(firmware, btReader.bootLoader.installed);
        // the update ends by releasing the link; closing waits for that (both hold the manager's
        // lock) and for the adapter's ACL-disconnected broadcast, so no release reaches the next test
        BluetoothCommManager.aclDisconnectCondition.open();
        reader.readerConnection.closeDevice();
    }
}
