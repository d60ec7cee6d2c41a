package sim.reader;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The USB side of the simulated card reader (a device, so it is simulated, not rebuilt): an RP45
 * reader (vendor 26F1, product 5659) with one interface and a bulk IN and OUT endpoint. It sits on
 * the far side of the USB connection the app opens: it takes the 64-byte reports the app writes
 * (a count byte, then up to 63 bytes) and answers with reports of the same form.
 *
 * <p>In user mode the bytes are TLV frames, STX 02, VER 01, length (2), command id, data length
 * (2), data, LRC (XOR of command id through data), ETX 03; a command (id 17) goes to the command
 * side ({@link SimulatedReaderCommands#answer}) and its reply comes back as a frame with id 17.
 * In firmware mode the bytes are the boot loader's messages ({@link SimulatedBootLoader}), sent
 * and answered bare.
 *
 * <p>The connection is reached through two functions the test gives (Robolectric's shadow of the
 * connection the app has open at the time: its outgoing data, and the data it hands to the app's
 * pending request), so the reader follows the app when it closes the link and opens another.
 */
public class SimulatedUsbReader {

    public static final int VENDOR_ID = 0x26F1;
    public static final int PRODUCT_ID = 0x5659;
    public static final String DEVICE_NAME = "/dev/bus/usb/001/002";

    private final Supplier<InputStream> fromApp;
    private final Consumer<byte[]> toApp;
    private final SimulatedReaderCommands commands;
    public final SimulatedBootLoader bootLoader;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private volatile boolean stopped;

    /** While set, one byte of the next firmware packet is damaged on the way (a line error), once. */
    public volatile boolean corruptNext = false;
    /**
     * The time the reader takes to act on a message before it answers (a boot loader checks a
     * packet and writes it to flash); a device never answers in the instant the message leaves.
     */
    public volatile int answerDelayMs = 50;

    public SimulatedUsbReader(Supplier<InputStream> fromApp, Consumer<byte[]> toApp, SimulatedReaderCommands commands) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.commands = commands;
        this.bootLoader = new SimulatedBootLoader(commands);
    }

    /** The reader as the USB host sees it. */
    public static UsbDevice device() {
        UsbInterface usbInterface = new UsbInterface(0, 0, "RP45", 3, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "RP45", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(DEVICE_NAME, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Landi", "RP45", "1.0",
                new UsbConfiguration[] {configuration}, "RP45-0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "RP45-0001";
                    }
                });
    }

    /** Starts answering on a thread of its own (the thread that writes must stay alive). */
    public SimulatedUsbReader start() {
        Thread thread = new Thread(this::loop, "simulated-usb-reader");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        stopped = true;
    }

    private void loop() {
        byte[] report = new byte[64];
        while (!stopped) {
            try {
                InputStream in = fromApp.get();
                if (in == null || in.available() < report.length) {
                    Thread.sleep(2);
                    continue;
                }
                int n = 0;
                while (n < report.length) {
                    n += in.read(report, n, report.length - n);
                }
                // a device takes each transfer at once: a writer waiting for room in a piped
                // link is woken only by a notify (or after a second)
                synchronized (in) {
                    in.notifyAll();
                }
                int count = report[0];
                if (count > 0 && count <= 63) {
                    pending.write(report, 1, count);
                    take();
                }
            } catch (IOException e) {
                pending.reset();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Takes every whole message that stands at the start of what arrived. */
    private void take() throws InterruptedException {
        while (true) {
            byte[] bytes = pending.toByteArray();
            int length = commands.firmwareMode ? SimulatedBootLoader.messageLength(bytes, bytes.length) : frameLength(bytes);
            if (length < 0 || bytes.length < length) {
                return;
            }
            pending.reset();
            pending.write(bytes, length, bytes.length - length);
            byte[] message = new byte[length];
            System.arraycopy(bytes, 0, message, 0, length);
            Thread.sleep(answerDelayMs);
            if (commands.firmwareMode) {
                if (corruptNext && length > 8) {
                    corruptNext = false;
                    message[6] ^= 0x40;
                }
                send(bootLoader.take(message));
            } else {
                frame(message);
            }
        }
    }

    /** A TLV frame's whole length, or -1 while its header has not all arrived. */
    private static int frameLength(byte[] bytes) {
        if (bytes.length < 4) {
            return -1;
        }
        return (((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF)) + 6;
    }

    private void frame(byte[] f) {
        int packetLength = f.length - 6;
        byte lrc = 0;
        for (int i = 4; i < 4 + packetLength; i++) {
            lrc ^= f[i];
        }
        if (f[0] != 0x02 || f[1] != 0x01 || f[f.length - 2] != lrc || f[f.length - 1] != 0x03 || f[4] != 17) {
            return;
        }
        int dataLength = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
        byte[] apdu = new byte[dataLength];
        System.arraycopy(f, 7, apdu, 0, dataLength);
        byte[] reply = commands.answer(apdu);
        if (reply != null) {
            send(tlv(17, reply));
        }
    }

    /** A TLV frame with the given command id. */
    public static byte[] tlv(int id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int packetLength = data.length + 3;
        out.write(0x02);
        out.write(0x01);
        out.write(packetLength >> 8);
        out.write(packetLength);
        out.write(id);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
        byte lrc = 0;
        byte[] packet = out.toByteArray();
        for (int i = 4; i < packet.length; i++) {
            lrc ^= packet[i];
        }
        out.write(lrc);
        out.write(0x03);
        return out.toByteArray();
    }

    /** Bytes to the app in 64-byte reports. */
    private void send(byte[] bytes) {
        for (int pos = 0; pos < bytes.length; pos += 63) {
            int count = Math.min(63, bytes.length - pos);
            byte[] report = new byte[64];
            report[0] = (byte) count;
            System.arraycopy(bytes, pos, report, 1, count);
            toApp.accept(report);
        }
    }
}
