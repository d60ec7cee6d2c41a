/*
 * Tests an RP45 reader on Robolectric's USB host through UsbReaderRig. The cases are discovery
 * finding it, a command answered over the TLV link, a report carrying two frames, and the reader
 * being unplugged during a command. Each test builds a new rig, which resets the USB singletons
 * and plugs the simulated reader in. UsbReaderRig.await then drives the main looper until a
 * callback fills the awaited reference.
 */
package usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.data.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import com.common.util.data.text.hex.HexUtil;
import device.callback.DiscoveryListener;
import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ReaderModel;
import device.protocol.ResponseCode;
import sim.reader.SimulatedUsbReader;

/** An RP45 reader on USB: found by discovery, answering commands over the TLV link, pulled out. */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
    final UsbReaderRig rig = new UsbReaderRig();

    @After
    public void tearDown() {
        rig.usbReader.stop();
    }

    @Test
    public void pluggedReaderIsDiscoveredAndConnects() {
        List<Device> found = new CopyOnWriteArrayList<>();
        AtomicReference<Boolean> complete = new AtomicReference<>();
        rig.reader.startDiscovery(rig.app, false, new DiscoveryListener() {
            @Override public void onDeviceDiscovered(Device device) { found.add(device); }
            @Override public void onDiscoveryComplete() { complete.set(true); }
        });
        UsbReaderRig.await(complete::get);

        assertEquals(1, found.size());
        assertEquals(ReaderModel.RP45USB, found.get(0).type);
        assertEquals(ConnectionType.Usb, found.get(0).connectionType);
        assertEquals(SimulatedUsbReader.DEVICE_NAME, found.get(0).name);
        rig.connect(found.get(0));
        assertTrue(rig.reader.readerConnection.isConnected());
    }

    @Test
    public void commandIsAnsweredOverTheUsbLink() {
        rig.connect();

        Map<EmvTag, Object> response = rig.send("FF10000000");

        assertEquals(ResponseCode.Success, response.get(EmvTag.ResponseCode));
        // The raw response is hex text; decoded, it must equal the version text the simulated
        // commands produce.
        assertEquals(rig.commands.versions(), HexUtil.hexToString((String) response.get(EmvTag.RawResponse)));
    }

    @Test
    public void twoFramesInOneReportAreParsed() {
        rig.connect();
        AtomicReference<Map<EmvTag, Object>> response = new AtomicReference<>();
        // a card read: the reader waits for a card, so the report below is the only answer
        rig.reader.sendCommand("FF20000000", rig.callback(response));
        byte[] frame = SimulatedUsbReader.tlv(17, new byte[] {0x41, 0x42, (byte) 0x90, 0x00});
        byte[] report = new byte[64];
        // Report layout: the first byte holds the combined length of both frames, which follow
        // back to back from offset 1; the rest of the 64 bytes stays zero.
        report[0] = (byte) (2 * frame.length);
        System.arraycopy(frame, 0, report, 1, frame.length);
        System.arraycopy(frame, 0, report, 1 + frame.length, frame.length);

        // Hands the report straight to the app's pending USB request and flushes the pipe so it is
        // read at once.
        UsbReaderRig.incoming(report);

        // The frame's payload without its trailing 0x90, 0x00 comes back as the hex text "4142".
        assertEquals("4142", UsbReaderRig.await(response::get).get(EmvTag.RawResponse));
    }

    @Test
    public void readerPulledOutDuringACommandIsNotConnected() {
        rig.connect();
        AtomicReference<Map<EmvTag, Object>> response = new AtomicReference<>();
        // a card read: the reader waits for a card
        rig.reader.sendCommand("FF20000000", rig.callback(response));

        // Removes the device from the USB host and broadcasts the detach while the card read is
        // still pending.
        rig.unplug();

        // The pending command fails with CardReaderNotConnected, and the status handler must
        // separately report disconnected.
        assertEquals(ErrorCode.CardReaderNotConnected, UsbReaderRig.await(response::get).get(EmvTag.ErrorCode));
        UsbReaderRig.await(() -> rig.status.contains("disconnected") ? true : null);
        assertTrue(!rig.reader.readerConnection.isConnected());
    }
}
