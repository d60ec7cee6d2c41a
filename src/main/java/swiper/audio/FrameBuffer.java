package swiper.audio;

/**
 * The bytes of the frame the signal detector is receiving. pending is set once a signal is
 * heard, complete once a whole frame stands in data[0..length).
 */
public class FrameBuffer {

    public enum FrameState {
        IDLE,
        SIGNAL,
        RECEIVING
    }

    public byte[] data = new byte[1024];
    public int length = 0;
    public boolean complete = false;
    public boolean pending = false;
    public FrameState state = FrameState.IDLE;

    public void start() {
        length = 0;
        complete = false;
        state = FrameState.RECEIVING;
    }

    public void add(int b) {
        if (length < data.length) {
            data[length++] = (byte) b;
        }
    }
}
