package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import device.protocol.CommandType;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ResponseCode;
import usb.UsbReaderRig;

/**
 * Firmware download to an RP45 USB reader: the reader is switched to firmware mode, the link
 * changes over to HID and the downloader sends the file frame by frame to the simulated reader's
 * boot loader.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDownloaderTest {
    final UsbReaderRig rig = new UsbReaderRig();
    byte[] firmware;
    File file;

    @Before
    public void setUp() throws Exception {
        // an UNS file of three 4096-byte frames, the last one short
        firmware = new byte[9000];
        new Random(45).nextBytes(firmware);
        System.arraycopy("LANDI-UNS V3.01 ".getBytes(StandardCharsets.US_ASCII), 0, firmware, 0, 16);
        file = File.createTempFile("rp45", ".uns");
        Files.write(file.toPath(), firmware);
        rig.connect();
        assertEquals(ResponseCode.Success, rig.send(null).get(EmvTag.ResponseCode));
    }

    @After
    public void tearDown() {
        rig.usbReader.stop();
        file.delete();
    }

    private Map<EmvTag, Object> update() {
        AtomicReference<Map<EmvTag, Object>> response = new AtomicReference<>();
        rig.reader.updateFirmware(file.getPath(), rig.callback(response));
        return UsbReaderRig.await(response::get);
    }

    @Test
    public void firmwareIsDownloadedFrameByFrame() {
        Map<EmvTag, Object> response = update();

        assertEquals(CommandType.UpdateFirmware, response.get(EmvTag.Command));
        assertEquals(ResponseCode.Success, response.get(EmvTag.ResponseCode));
        // each progress report comes on a thread of its own
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), rig.progress.stream().sorted().collect(Collectors.toList()));
        assertArrayEquals(firmware, rig.usbReader.bootLoader.installed);
    }

    @Test
    public void packetDamagedOnTheWayFailsItsChecksum() {
        rig.usbReader.corruptNext = true;

        Map<EmvTag, Object> response = update();

        assertEquals(ResponseCode.Error, response.get(EmvTag.ResponseCode));
        assertEquals(ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR, response.get(EmvTag.ErrorCode));
        assertEquals(1, rig.usbReader.bootLoader.naks);
        assertNull(rig.usbReader.bootLoader.installed);
    }
}
