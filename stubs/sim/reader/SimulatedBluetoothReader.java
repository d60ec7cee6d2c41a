package sim.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transport side of the simulated card reader (a device, so it is simulated, not rebuilt): it
 * sits on the far side of the Bluetooth RFCOMM link and speaks the link's framing, STX 0x02, type,
 * frame number (2 bytes), length (2 bytes), data, LRC (XOR of type through data), ETX 0x03.
 *
 * <p>Each data frame the app sends is ACKed with an 'A' frame numbered one past it; a frame whose LRC
 * is wrong gets an 'N' (NAK) instead, so the app resends it. The payload of a 'D' (data) frame is
 * a command: it goes to the command side ({@link SimulatedReaderCommands#answer}) and the reply
 * comes back in a 'D' frame numbered by the reader's own counter; in firmware mode the payload goes
 * to the boot loader ({@link SimulatedBootLoader}) instead, and its answer, if any, comes back the
 * same way. 'P' (link parameters), 'C'
 * (cancel) and 'S' (shutdown) frames are confirmed by a frame of their own type (the app waits for
 * no ACK to its parameters, and takes a cancel or shutdown as done only on a 'C' or 'S' frame);
 * the app's ACKs are taken silently.
 *
 * <p>It reads what the app writes from one stream and writes its frames to the other (the test
 * takes both from the shadow of the Bluetooth socket).
 */
public class SimulatedBluetoothReader {

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final SimulatedReaderCommands commands;
    public final SimulatedBootLoader bootLoader;
    private int sendNumber = 0;
    private Thread thread;
    private volatile boolean stopped;

    /** The command payloads taken, in order. */
    public final List<byte[]> commandsTaken = Collections.synchronizedList(new ArrayList<byte[]>());
    /** Frames refused for a wrong LRC. */
    public volatile int naks = 0;
    /** While set, the next data frame's LRC is taken as wrong (a line error), once. */
    public volatile boolean corruptNext = false;

    public SimulatedBluetoothReader(InputStream fromApp, OutputStream toApp, SimulatedReaderCommands commands) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.commands = commands;
        this.bootLoader = new SimulatedBootLoader(commands);
        bootLoader.framedLink = true;
    }

    /** Starts answering on a thread of its own; it ends when the link closes. */
    public SimulatedBluetoothReader start() {
        thread = new Thread(this::loop, "simulated-bt-reader");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** The reader is switched off: it takes and answers nothing more. */
    public void stop() {
        stopped = true;
    }

    /** The reader drops the link: the app's reads end. */
    public void disconnect() throws IOException {
        stopped = true;
        toApp.close();
    }

    private void loop() {
        try {
            while (true) {
                int stx = read();
                if (stx < 0) {
                    return;
                }
                if (stx != 0x02) {
                    continue;
                }
                int type = readByte();
                int number = (readByte() << 8) | readByte();
                int length = (readByte() << 8) | readByte();
                byte[] data = new byte[length];
                byte lrc = (byte) type;
                lrc ^= (byte) (number >> 8);
                lrc ^= (byte) number;
                lrc ^= (byte) (length >> 8);
                lrc ^= (byte) length;
                for (int i = 0; i < length; i++) {
                    data[i] = (byte) readByte();
                    lrc ^= data[i];
                }
                byte received = (byte) readByte();
                readByte(); // ETX
                take(type, number, data, lrc == received);
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private void take(int type, int number, byte[] data, boolean lrcOk) throws IOException {
        if (type == 'A' || type == 'N') {
            return;
        }
        if (type == 'D' && corruptNext) {
            corruptNext = false;
            lrcOk = false;
        }
        if (!lrcOk) {
            naks++;
            send('N', number + 1, new byte[0]);
            return;
        }
        if (type == 'P' || type == 'C' || type == 'S') {
            // confirmed by a frame of the same type: the link parameters taken, the cancel done,
            // the shutdown done
            send(type, number + 1, type == 'P' ? data : new byte[0]);
            return;
        }
        send('A', number + 1, new byte[0]);
        if (type == 'D') {
            commandsTaken.add(data);
            byte[] reply = commands.firmwareMode ? bootLoader.take(data) : commands.answer(data);
            if (reply != null) {
                send('D', sendNumber, reply);
                sendNumber = (sendNumber + 1) & 0xFFFF;
            }
        }
    }

    /**
     * One byte from the app, or -1 once the reader is stopped. A device takes bytes as they
     * arrive; a piped link only wakes a blocked reader on flush (or after a second), and the app
     * writes without flushing, so the reader looks for bytes every few milliseconds instead. A
     * writer waiting for room (a frame longer than the pipe) is likewise woken only by a notify,
     * so the reader gives one whenever it has taken all there is.
     */
    private int read() throws IOException {
        while (fromApp.available() == 0) {
            if (stopped) {
                return -1;
            }
            synchronized (fromApp) {
                fromApp.notifyAll();
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException ie) {
                return -1;
            }
        }
        return fromApp.read();
    }

    private int readByte() throws IOException {
        int b = read();
        if (b < 0) {
            throw new IOException("link closed");
        }
        return b;
    }

    /** One frame to the app. */
    public synchronized void send(int type, int number, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(type);
        out.write(number >> 8);
        out.write(number);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data);
        byte lrc = (byte) type;
        lrc ^= (byte) (number >> 8);
        lrc ^= (byte) number;
        lrc ^= (byte) (data.length >> 8);
        lrc ^= (byte) data.length;
        for (byte b : data) {
            lrc ^= b;
        }
        out.write(lrc);
        out.write(0x03);
        toApp.write(out.toByteArray());
        toApp.flush();
    }
}
