package app.audio.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import audio.comm.decoder.Encoder;
import audio.comm.setting.CommSetting;

/**
 * The play side of the audio channel: encodes frames into 16-bit mono samples with the setting's
 * encoder and writes them to an AudioTrack on its own thread. Each written frame is reported to
 * the setting's handler (what 0, arg1 the frame type; -1 on a failed write; -4 when the track
 * cannot be set up).
 */
public class CommProtocol implements Runnable {

    public static class FrameData {
        public short[] samples;
        public byte type;
        public short seq;

        public FrameData(short[] samples, byte type, short seq) {
            this.samples = samples;
            this.type = type;
            this.seq = seq;
        }
    }

    public CommSetting config;
    public Encoder encoder;
    public Handler handler;
    public AudioTrack audioTrack = null;
    public Thread thread = new Thread(this, "CommProtocol.PlayThread");

    /** Samples written per AudioTrack call, see getChunkSize. */
    public int frameLength;
    public BlockingBuffer<FrameData> frameQueue = new BlockingBuffer<FrameData>();
    public final Object stopLock = new Object();
    public boolean stopped = false;
    public boolean ready = false;

    /** Gain while the channel is reset (focus lost, unplugged) and while it plays. */
    public float volume = 0.0F;
    public float outputVolume;

    public CommProtocol(CommSetting config) {
        this.config = config;
        this.encoder = config.createAudioDecoder();
        this.handler = config.handler;
        this.frameLength = config.frameLength;
        this.outputVolume = config.sendVolume;
    }

    /** Samples of one frame, followed by a tenth of a second of silence. */
    public short[] encode(byte[] data) {
        int silence = config.sendSampleRate / 10;
        short[] samples = new short[encoder.getEncodedLength(data) + silence];
        int offset = encoder.encode(samples, 0, data, data.length);
        encoder.writeSilence(samples, offset, samples.length - offset);
        return samples;
    }

    /** Play time of the samples in milliseconds. */
    public int getDuration(short[] samples) {
        return (int) (samples.length * 1000L / config.sendSampleRate);
    }

    public void play(short[] samples, byte type, short seq) {
        frameQueue.offer(new FrameData(samples, type, seq), Long.MAX_VALUE);
    }

    /** Plays a raw packet (STX TYPE SEQ ...), as the receive side does for ACK and NAK. */
    public void playBytes(byte[] packet) {
        short seq = (short) (((packet[2] & 0xff) << 8) | (packet[3] & 0xff));
        play(encode(packet), packet[1], seq);
    }

    public int getChunkSize() {
        return frameLength;
    }

    public void prepare() {
        try {
            int minSize = AudioTrack.getMinBufferSize(config.sendSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, config.sendSampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, getChunkSize() * 2), AudioTrack.MODE_STREAM);
            ready = audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
        } catch (Exception e) {
            ready = false;
        }
        if (!ready && handler != null) {
            handler.obtainMessage(-4).sendToTarget();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isActive() {
        return !stopped && thread.isAlive();
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!ready) {
                return;
            }
            setVolume(outputVolume, outputVolume);
            audioTrack.play();
            while (!stopped) {
                FrameData frame = readFrame();
                if (frame == null) {
                    continue;
                }
                boolean written = write(frame.samples);
                if (handler != null) {
                    handler.obtainMessage(written ? 0 : -1, frame.type, frame.seq).sendToTarget();
                }
            }
            audioTrack.release();
        }
    }

    /** Writes the samples as little-endian 16-bit PCM, getChunkSize samples at a time. */
    public boolean write(short[] samples) {
        int chunk = Math.max(1, getChunkSize());
        for (int offset = 0; offset < samples.length && !stopped; offset += chunk) {
            int count = Math.min(chunk, samples.length - offset);
            byte[] bytes = new byte[count * 2];
            for (int i = 0; i < count; i++) {
                bytes[2 * i] = (byte) samples[offset + i];
                bytes[2 * i + 1] = (byte) (samples[offset + i] >> 8);
            }
            if (audioTrack.write(bytes, 0, bytes.length) < 0) {
                return false;
            }
        }
        return true;
    }

    public FrameData readFrame() {
        return frameQueue.poll(0);
    }

    public boolean stop() {
        stopped = true;
        interrupt();
        return true;
    }

    public void stopPlaying() {
        frameQueue.clear();
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            audioTrack.stop();
        }
    }

    public void shutdown() {
        stop();
    }

    public void setVolume(float left, float right) {
        if (audioTrack != null) {
            audioTrack.setStereoVolume(left, right);
        }
    }

    /** Pauses output; queued frames stay until flush. */
    public void reset() {
        if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.pause();
        }
    }

    public void flush() {
        frameQueue.clear();
        if (audioTrack != null) {
            audioTrack.flush();
        }
    }

    /** Resumes output after reset. */
    public void commit() {
        if (audioTrack != null && ready && !stopped) {
            audioTrack.play();
        }
    }

    public void setDaemon(boolean on) {
        thread.setDaemon(on);
    }

    public void start() {
        thread.start();
    }

    public void interrupt() {
        thread.interrupt();
    }

    public void join(long millis) throws InterruptedException {
        thread.join(millis);
    }
}
