package sim.audio;

import java.util.ArrayDeque;

/**
 * A reader on the far side of the headset jack (simulated; the real ones are devices). The test
 * glue hands it what the app writes to an AudioTrack (hear) and fills the app's AudioRecord reads
 * from it (read). Both sides run on one clock of 44.1 kHz frames: a played chunk starts where the
 * last one ended or at the microphone's position, whichever is later, and a reply is heard after
 * the audio that was played before it. Reads and writes of a playing track are paced to real time
 * divided by speedUp.
 */
public abstract class AudioJackDevice {

    public static final int SAMPLE_RATE = 44100;

    public final ArrayDeque<Short> mic = new ArrayDeque<Short>();
    public long micPosition = 0;
    public long playedEnd = 0;
    public double speedUp = 4.0;
    /** Unplugged, the device neither hears nor answers. */
    public volatile boolean plugged = true;

    /** The app wrote pcm (encoding as AudioFormat's) to a track; playing is false for static data. */
    public final void hear(byte[] pcm, int encoding, boolean playing) {
        short[] samples = encoding == 3 ? fromPcm8Stereo(pcm) : fromPcm16(pcm);
        synchronized (this) {
            playedEnd = Math.max(playedEnd, micPosition + mic.size()) + samples.length;
        }
        if (plugged) {
            onAudio(samples);
        }
        if (playing) {
            pace(samples.length);
        }
    }

    /** Fills the app's read with the reply samples due, silence otherwise. */
    public final int read(short[] buffer, int offset, int size) {
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                Short s = mic.poll();
                buffer[offset + i] = s == null ? 0 : s;
            }
            micPosition += size;
        }
        pace(size);
        return size;
    }

    /** Queues a reply to be heard once the audio played so far has ended. */
    public synchronized void answer(short[] samples) {
        if (!plugged) {
            return;
        }
        long start = Math.max(playedEnd, micPosition + mic.size()) + SAMPLE_RATE / 100;
        for (long i = micPosition + mic.size(); i < start; i++) {
            mic.add((short) 0);
        }
        for (short s : samples) {
            mic.add(s);
        }
    }

    public void pace(int frames) {
        try {
            Thread.sleep((long) (frames * 1000L / SAMPLE_RATE / speedUp));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Mono samples of the app's audio. */
    protected abstract void onAudio(short[] samples);

    public static short[] fromPcm16(byte[] pcm) {
        short[] out = new short[pcm.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        return out;
    }

    /** Left channel of 8-bit unsigned stereo, scaled to 16 bits. */
    public static short[] fromPcm8Stereo(byte[] pcm) {
        short[] out = new short[pcm.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) (((pcm[2 * i] & 0xff) - 128) << 8);
        }
        return out;
    }
}
