package sim.reader;

import com.landicorp.liu.comm.api.CRC16;

/**
 * The boot loader of the simulated card reader (a device, so it is simulated, not rebuilt): the
 * side that takes a firmware file while the reader is in firmware mode. It answers the download
 * messages from what it has received:
 * <ul>
 * <li>80 (probe): 80 01, the reader speaks the download protocol;</li>
 * <li>30 43 (clear buffer): 30 05, a partly received file is dropped;</li>
 * <li>70 CRC(2) size(4) (file announced): 70, the CRC of the file it holds (2) and the next frame
 * it needs (2, FFFF for none), so a download of the same file resumes where it stopped;</li>
 * <li>06 46 size(2) (packet size query): 06 46 05 when such a packet fits its buffer;</li>
 * <li>06 42 (begin): 06 42;</li>
 * <li>a packet, frame number (2), last-packet flag 80 plus length (2), data, XOR of all before:
 * 06 05, or 06 15 when the XOR does not match (a damaged packet);</li>
 * <li>FF FF FF FF 53 (suspend): 06 53, the file so far is kept; any other message that starts
 * with FF is a reader command, which the reader's command side answers;</li>
 * <li>60 55 55 55 55 (end): 60 05 when the CRC16 of the file received equals the one announced
 * (the file is installed and the reader leaves firmware mode), else 60 15.</li>
 * </ul>
 * Frames are 4096 bytes; a packet carries one frame. On a link that frames and checks each
 * message itself (Bluetooth, {@link #framedLink}) a frame comes instead in blocks of up to 1024
 * bytes, frame number (2), flag (80 on the frame's last block, else 00), 00, data, with no XOR;
 * a block gets no answer, the link's ACK confirms it.
 */
public class SimulatedBootLoader {

    private final SimulatedReaderCommands reader;
    private byte[] file = new byte[0];
    private int announcedCrc = -1;
    private int framesReceived = 0;
    private int blockOffset = 0;

    /** The firmware installed by the last complete download, or null. */
    public volatile byte[] installed;
    /** Packets refused for their checksum. */
    public volatile int naks = 0;
    /** Set where packets come in blocks of a frame (see above). */
    public boolean framedLink;

    public SimulatedBootLoader(SimulatedReaderCommands reader) {
        this.reader = reader;
    }

    /** The length of the message that starts the buffer, or -1 while too little is there to tell. */
    public static int messageLength(byte[] buffer, int length) {
        if (length < 1) {
            return -1;
        }
        switch (buffer[0] & 0xFF) {
            case 0x80:
                return 1;
            case 0x30:
                return 2;
            case 0x70:
                return 7;
            case 0x60:
            case 0xFF:
                return 5;
            case 0x06:
                return length < 2 ? -1 : (buffer[1] == 0x46 ? 4 : 2);
            default:
                return length < 4 ? -1 : (((buffer[2] & 0x7F) << 8) | (buffer[3] & 0xFF)) + 1;
        }
    }

    /** The answer to one whole message. */
    public synchronized byte[] take(byte[] m) {
        switch (m[0] & 0xFF) {
            case 0x80:
                return new byte[] {(byte) 0x80, 0x01};
            case 0x30:
                file = new byte[0];
                framesReceived = 0;
                announcedCrc = -1;
                return new byte[] {0x30, 0x05};
            case 0x70: {
                int crc = ((m[1] & 0xFF) << 8) | (m[2] & 0xFF);
                int size = ((m[3] & 0xFF) << 24) | ((m[4] & 0xFF) << 16) | ((m[5] & 0xFF) << 8) | (m[6] & 0xFF);
                int heldCrc = announcedCrc < 0 ? 0xFFFF : announcedCrc;
                int next = crc == announcedCrc && framesReceived > 0 ? framesReceived : 0xFFFF;
                if (crc != announcedCrc) {
                    file = new byte[size];
                    framesReceived = 0;
                    announcedCrc = crc;
                }
                blockOffset = 0;
                return new byte[] {0x70, (byte) (heldCrc >> 8), (byte) heldCrc, (byte) (next >> 8), (byte) next};
            }
            case 0x60: {
                int crc = new CRC16().getCrc(file) & 0xFFFF;
                if (crc != announcedCrc) {
                    return new byte[] {0x60, 0x15};
                }
                installed = file;
                reader.firmwareMode = false;
                return new byte[] {0x60, 0x05};
            }
            case 0xFF:
                return m[1] == (byte) 0xFF ? new byte[] {0x06, 0x53} : reader.answer(m);
            case 0x06:
                if (m[1] == 0x46) {
                    int packetSize = ((m[2] & 0xFF) << 8) | (m[3] & 0xFF);
                    return new byte[] {0x06, 0x46, (byte) (packetSize <= 4096 + 4 ? 0x05 : 0x15)};
                }
                return new byte[] {0x06, m[1]};
            default:
                return packet(m);
        }
    }

    private byte[] packet(byte[] m) {
        int frame = ((m[0] & 0xFF) << 8) | (m[1] & 0xFF);
        if (framedLink) {
            System.arraycopy(m, 4, file, frame * 4096 + blockOffset, m.length - 4);
            blockOffset += m.length - 4;
            if ((m[2] & 0x80) != 0) {
                blockOffset = 0;
                framesReceived = Math.max(framesReceived, frame + 1);
            }
            return null;
        }
        int end = m.length - 1;
        byte xor = 0;
        for (int i = 0; i < end; i++) {
            xor ^= m[i];
        }
        int offset = frame * 4096;
        int length = end - 4;
        if (xor != m[end] || offset + length > file.length) {
            naks++;
            return new byte[] {0x06, 0x15};
        }
        System.arraycopy(m, 4, file, offset, length);
        framesReceived = Math.max(framesReceived, frame + 1);
        return new byte[] {0x06, 0x05};
    }
}
