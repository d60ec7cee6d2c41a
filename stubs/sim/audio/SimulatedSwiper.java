package sim.audio;

import swiper.audio.FrameDecoder;
import swiper.audio.ToneEncoder;

import java.nio.charset.StandardCharsets;

/**
 * A simulated audio-jack magstripe swiper answering swiper.audio.SwiperAudioReader. It measures the
 * bursts of what the app plays: a lead tone near 9 kHz followed by a packet train asks for its
 * KSN, firmware version and battery voltage; a packet train alone arms it for a swipe; a 3 kHz
 * tone disarms it. Its replies are frames (16 lead bytes 0x00, start byte 0x8a, data, CRC-8, 0x00)
 * encoded with the project's ToneEncoder at 2000 baud. Its KSN counter grows with every reply.
 */
public class SimulatedSwiper extends AudioJackDevice {

    public static final double REPLY_BAUD = 2000.0;
    public static final int SILENCE_LEVEL = 8 << 8;

    public byte[] ksnBase = {(byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0x00, 0x00};
    public int counter = 0;
    public int batteryMillivolts = 4012;
    public byte[] firmware = {3, 7, 1};
    public volatile boolean armed = false;

    // burst measurement
    public int burstLength = 0;
    public int burstCrossings = 0;
    public int quiet = 0;
    public int lastSign = 0;
    public boolean leadTone = false;
    public int packets = 0;

    @Override
    protected synchronized void onAudio(short[] samples) {
        for (short s : samples) {
            if (Math.abs(s) > SILENCE_LEVEL) {
                int sign = s > 0 ? 1 : -1;
                if (lastSign != 0 && sign != lastSign) {
                    burstCrossings++;
                }
                lastSign = sign;
                burstLength += (burstLength > 0 ? quiet : 0) + 1;
                quiet = 0;
            } else if (burstLength > 0 && ++quiet > SAMPLE_RATE / 500) {
                endBurst();
            } else if (burstLength == 0 && packets > 0 && ++quiet > SAMPLE_RATE / 20) {
                endTrain();
            }
        }
    }

    public void endBurst() {
        double kHz = burstCrossings / 2.0 / burstLength * SAMPLE_RATE / 1000.0;
        double seconds = burstLength / (double) SAMPLE_RATE;
        if (Math.abs(kHz - 9.0) < 1.0 && seconds >= 0.05) {
            leadTone = true;
            packets = 0;
        } else if (Math.abs(kHz - ToneEncoder.PACKET_KHZ) < 0.5 && seconds < 0.05) {
            packets++;
        } else if (Math.abs(kHz - 3.0) < 0.5) {
            armed = false;
            packets = 0;
        }
        burstLength = 0;
        burstCrossings = 0;
        lastSign = 0;
        quiet = 0;
    }

    public void endTrain() {
        // the first packet follows a lead tone without a gap, so a train shows at least 4
        if (packets >= 4) {
            if (leadTone) {
                sendFrame(ksnFrame());
            } else {
                armed = true;
            }
        }
        leadTone = false;
        packets = 0;
        quiet = 0;
    }

    public byte[] ksn() {
        byte[] ksn = ksnBase.clone();
        ksn[8] = (byte) (counter >> 8);
        ksn[9] = (byte) counter;
        return ksn;
    }

    public byte[] ksnFrame() {
        counter++;
        byte[] plain = new byte[FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.dataLength];
        plain[0] = (byte) FrameDecoder.FormatId.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.code;
        System.arraycopy(ksn(), 0, plain, FrameDecoder.KSN_OFFSET, FrameDecoder.KSN_LENGTH);
        System.arraycopy(firmware, 0, plain, 11, 3);
        plain[14] = (byte) (batteryMillivolts >> 8);
        plain[15] = (byte) batteryMillivolts;
        return plain;
    }

    /**
     * A card passes the head. Track 2 is PAN=YYMM...; without a readable track 2 the swiper
     * answers the swipe-fail code. Returns false when the swiper was not armed.
     */
    public synchronized boolean swipe(String track1, String track2) {
        if (!armed) {
            return false;
        }
        armed = false;
        int sep = track2 == null ? -1 : track2.indexOf('=');
        if (sep < 12 || track2.length() < sep + 5) {
            sendFrame(new byte[] {(byte) FrameDecoder.ERROR_SWIPE_FAIL});
            return true;
        }
        counter++;
        String pan = track2.substring(0, sep);
        byte[] plain = new byte[FrameDecoder.CARD_LENGTH];
        plain[0] = (byte) FrameDecoder.FormatId.FORMAT_ID_31.code;
        byte[] ksn = ksn();
        System.arraycopy(ksn, 0, plain, FrameDecoder.KSN_OFFSET, FrameDecoder.KSN_LENGTH);
        // the track is enciphered with a key drawn from the KSN (a stand-in for DUKPT)
        byte[] track = track2.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < FrameDecoder.TRACK_LENGTH; i++) {
            byte b = i < track.length ? track[i] : 0;
            plain[FrameDecoder.TRACK_OFFSET + i] = (byte) (b ^ ksn[i % ksn.length] ^ (i * 31));
        }
        plain[45] = (byte) (track1 == null || track1.isEmpty() ? 1 : 0);
        plain[46] = 0;
        String masked = pan.substring(0, 6) + "XXXXXX".substring(0, pan.length() - 10) + pan.substring(pan.length() - 4);
        put(plain, FrameDecoder.PARTIAL_OFFSET, masked + track2.substring(sep, sep + 5), FrameDecoder.PARTIAL_LENGTH);
        put(plain, FrameDecoder.PAN_OFFSET, masked, FrameDecoder.PAN_LENGTH);
        put(plain, FrameDecoder.EXPIRY_OFFSET, track2.substring(sep + 1, sep + 5), FrameDecoder.EXPIRY_LENGTH);
        if (track1 != null) {
            String[] parts = track1.split("\\^");
            if (parts.length >= 2) {
                put(plain, FrameDecoder.NAME_OFFSET, parts[1], FrameDecoder.NAME_LENGTH);
            }
        }
        sendFrame(plain);
        return true;
    }

    public static void put(byte[] plain, int offset, String text, int length) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, plain, offset, Math.min(bytes.length, length));
    }

    /** Encodes plain + CRC-8 as a reply frame and queues it on the microphone. */
    public void sendFrame(byte[] plain) {
        // a trailing zero byte lets the last bit of the CRC end on a sign change
        int bytes = 16 + 1 + plain.length + 1 + 1;
        byte[] audio = new byte[bytes * 8 * (int) (SAMPLE_RATE / REPLY_BAUD) * 2];
        int offset = 0;
        for (int i = 0; i < 16; i++) {
            offset = ToneEncoder.encodeByte(audio, offset, (char) 0x00, REPLY_BAUD);
        }
        offset = ToneEncoder.encodeByte(audio, offset, (char) 0x8a, REPLY_BAUD);
        for (byte b : plain) {
            offset = ToneEncoder.encodeByte(audio, offset, (char) (b & 0xff), REPLY_BAUD);
        }
        offset = ToneEncoder.encodeByte(audio, offset, (char) FrameDecoder.crc8(plain, 0, plain.length), REPLY_BAUD);
        ToneEncoder.encodeByte(audio, offset, (char) 0x00, REPLY_BAUD);
        answer(fromPcm8Stereo(audio));
    }
}
