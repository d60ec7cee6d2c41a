package swiper.audio;

/**
 * Writes the swiper's command audio: 44.1 kHz, 8-bit unsigned, stereo (both channels alike).
 * Bytes are sent FSK, most significant bit first: a bit cell of 44100 / baud frames holds one
 * cycle for a 0 and two cycles for a 1.
 */
public class ToneEncoder {

    public static final int SAMPLE_RATE = 44100;
    /** Frequency of the bursts of a command packet train. */
    public static final double PACKET_KHZ = 5.0;
    public static final double PACKET_SECONDS = 0.01;

    public enum Command {
        SET_FORMAT_ID,
        GET_KSN,
        IS_SWIPER_HERE,
        GET_FIRMWARE_VERSION,
        GET_BATTERY_VOLTAGE,
        ENABLE_SWIPE
    }

    public enum Signal {
        SWIPE,
        STOP_FSK
    }

    public static void putFrame(byte[] audio, int frame, double value) {
        byte b = (byte) (128 + Math.round(127 * value));
        audio[2 * frame] = b;
        audio[2 * frame + 1] = b;
    }

    /** A sine tone of kHz kilohertz lasting seconds. */
    public static byte[] generateTone(double kHz, double seconds) {
        int frames = (int) (seconds * SAMPLE_RATE);
        byte[] audio = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            putFrame(audio, i, Math.sin(2 * Math.PI * kHz * 1000 * i / SAMPLE_RATE));
        }
        return audio;
    }

    /** Writes the 8 bits of value at byte offset; returns the offset after them. */
    public static int encodeByte(byte[] audio, int offset, char value, double baud) {
        int cell = (int) (SAMPLE_RATE / baud);
        int frame = offset / 2;
        for (int bit = 7; bit >= 0; bit--) {
            int cycles = ((value >> bit) & 1) == 1 ? 2 : 1;
            for (int i = 0; i < cell; i++) {
                putFrame(audio, frame + i, Math.sin(2 * Math.PI * cycles * i / cell));
            }
            frame += cell;
        }
        return frame * 2;
    }

    /** count bursts of PACKET_KHZ, each followed by as much silence, then silence seconds. */
    public static byte[] generatePackets(int count, double silence) {
        int burst = (int) (PACKET_SECONDS * SAMPLE_RATE);
        int frames = count * 2 * burst + (int) (silence * SAMPLE_RATE);
        byte[] audio = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            boolean on = i < count * 2 * burst && (i / burst) % 2 == 0;
            putFrame(audio, i, on ? Math.sin(2 * Math.PI * PACKET_KHZ * 1000 * i / SAMPLE_RATE) : 0);
        }
        return audio;
    }
}
