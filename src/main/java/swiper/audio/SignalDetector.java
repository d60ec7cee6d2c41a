package swiper.audio;

/**
 * Finds the swiper's reply frame in 16-bit mono samples: FSK at the given baud (see ToneEncoder),
 * a lead of 0 bits, the start byte 0x8a, then the frame bytes until the signal stops. Sign
 * changes count only past the amplitude threshold; an interval between them of more than 3/4 of
 * a half cell is half a 0 bit, a shorter one a quarter of a 1 bit.
 */
public class SignalDetector {

    public static final int START_BYTE = 0x8a;

    public enum DetectorState {
        SILENCE,
        SIGNAL
    }

    public enum Sensitivity {
        LOW(3000),
        NORMAL(1500),
        HIGH(500);

        public final int threshold;

        Sensitivity(int threshold) {
            this.threshold = threshold;
        }
    }

    public DetectorState state;
    public FrameBuffer buffer = new FrameBuffer();
    public int threshold;
    public double cell;

    public int sign = 0;
    public int sinceEdge = 0;
    public int units = 0;
    public boolean longSeen = false;
    public int leadZeros = 0;
    public int shift = 0;
    public int bitCount = 0;

    public SignalDetector(DetectorState state, int baud, Sensitivity sensitivity, int signalLevel) {
        this.state = state;
        this.cell = (double) (ToneEncoder.SAMPLE_RATE / baud);
        this.threshold = signalLevel > 0 ? signalLevel : sensitivity.threshold;
    }

    /** Returns true when this sample completes a frame. */
    public boolean feed(short sample) {
        sinceEdge++;
        int newSign = sample > threshold ? 1 : (sample < -threshold ? -1 : 0);
        if (newSign != 0 && newSign != sign) {
            if (sign != 0) {
                interval(sinceEdge);
            } else {
                state = DetectorState.SIGNAL;
                buffer.pending = true;
                if (buffer.state == FrameBuffer.FrameState.IDLE) {
                    buffer.state = FrameBuffer.FrameState.SIGNAL;
                }
            }
            sign = newSign;
            sinceEdge = 0;
        } else if (sign != 0 && sinceEdge > 2 * cell) {
            // the signal stopped
            sign = 0;
            state = DetectorState.SILENCE;
            units = 0;
            longSeen = false;
            leadZeros = 0;
            boolean frame = buffer.state == FrameBuffer.FrameState.RECEIVING && buffer.length > 0;
            buffer.state = FrameBuffer.FrameState.IDLE;
            if (frame) {
                buffer.complete = true;
                return true;
            }
        }
        return false;
    }

    public void interval(int length) {
        if (length > 0.375 * cell) {
            units += 2;
            longSeen = true;
        } else {
            units += 1;
        }
        if (units >= 4) {
            bit(longSeen ? 0 : 1);
            units = 0;
            longSeen = false;
        }
    }

    public void bit(int b) {
        if (buffer.state != FrameBuffer.FrameState.RECEIVING) {
            shift = ((shift << 1) | b) & 0xff;
            if (b == 0 && shift == 0) {
                leadZeros++;
            } else if (shift == START_BYTE && leadZeros >= 8) {
                buffer.start();
                bitCount = 0;
                shift = 0;
            }
            return;
        }
        shift = (shift << 1) | b;
        if (++bitCount == 8) {
            buffer.add(shift & 0xff);
            shift = 0;
            bitCount = 0;
        }
    }
}
