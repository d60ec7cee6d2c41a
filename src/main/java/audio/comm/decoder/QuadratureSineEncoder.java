/*
 * Renders bytes as a sine waveform with moduleWidth samples per bit: a one is a full cycle, and a
 * zero is half a cycle at half that frequency. encodeBits writes bits most significant first and
 * picks each precomputed pattern by the sign of the previous sample. encode wraps the payload in
 * zero-byte padding and a start byte.
 */
package audio.comm.decoder;

import audio.comm.setting.CommSetting;

public class QuadratureSineEncoder extends Encoder {

    public short[] oneWave = null;
    public short[] oneWaveShifted = null;
    public short[] zeroWave = null;
    public short[] zeroWaveShifted = null;

    public int baudRate = 0;
    public int sampleRate = 0;
    public int moduleWidth = 0;

    public QuadratureSineEncoder(CommSetting config) {
        baudRate = config.sendBaudrate;
        sampleRate = config.sendSampleRate;
        // Samples per bit, truncated: 44100 / 1200 gives 36, and widths below 2 are rejected.
        moduleWidth = sampleRate / baudRate;
        if (moduleWidth < 2) {
            throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
        }
        oneWave = new short[moduleWidth];
        oneWaveShifted = new short[moduleWidth];
        zeroWave = new short[moduleWidth];
        zeroWaveShifted = new short[moduleWidth];
        for (int i = 0; i < moduleWidth; i++) {
            // One-bit patterns span a full cycle. The plain one starts at -32767 (phase 3π/2) and
            // the shifted one at +32767 (phase π/2).
            oneWave[i] = (short)(Math.sin((((double)i) / moduleWidth) * (Math.PI * 2) + (Math.PI * 3 / 2)) * 32767);
            oneWaveShifted[i] = (short)(Math.sin((((double)i) / moduleWidth) * (Math.PI * 2) + (Math.PI / 2)) * 32767);
        }
        for (int i = 0; i < moduleWidth; i++) {
            // Zero patterns cover only half a cycle and end with the opposite sign, so the next
            // bit switches to the other variant.
            zeroWave[i] = (short)(Math.sin((((double)i) / moduleWidth) * Math.PI + (Math.PI * 3 / 2)) * 32767);
            zeroWaveShifted[i] = (short)(Math.sin((((double)i) / moduleWidth) * Math.PI + (Math.PI / 2)) * 32767);
        }
    }

    @Override
    public int encode(short[] samples, int pos, byte[] data, int flags) {
        if (null == samples) {
            return pos;
        }
        int offset = pos;
        // The frame is 8 zero bytes (64 zero bits), then one start byte, the payload and 8 more
        // zero bytes.
        byte[] preamble = new byte[8];

        offset = encodeBits(samples, offset, preamble, preamble.length);
        byte[] startBit = new byte[]{-55};
        offset = encodeBits(samples, offset, startBit, startBit.length);
        // flags is the number of data bytes encoded; getEncodedLength assumes it equals
        // data.length.
        offset = encodeBits(samples, offset, data, flags);
        byte[] end = new byte[8];
        offset = encodeBits(samples, offset, end, end.length);

        return offset;
    }

    public int encodeBits(short[] samples, int pos, byte[] source, int length) {
        if (null == samples) {
            return pos;
        }
        int offset = pos;
        for (int i = 0; i < length; i++) {
            byte b = source[i];
            for (int j = 7; j >= 0 ; j--) {
                int bit = (byte)(b >> j & 0x01);
                if (bit != 0) {
                    short[] pattern = oneWave;
                    // A positive previous sample selects the variant starting at +32767, so the
                    // waveform joins the last bit smoothly. At offset 0, or after a non-positive
                    // sample, the plain variant is used.
                    if (offset > 0) {
                        if (samples[offset - 1] > 0) {
                            pattern = oneWaveShifted;
                        }
                    }
                    System.arraycopy(pattern, 0, samples, offset, pattern.length);
                    offset += pattern.length;
                } else {
                    short[] pattern = zeroWave;
                    if (offset > 0) {
                        if (samples[offset - 1] > 0) {
                            pattern = zeroWaveShifted;
                        }
                    }
                    System.arraycopy(pattern, 0, samples, offset, pattern.length);
                    offset += pattern.length;
                }
            }
        }
        return offset;
    }

    @Override
    public int writeSilence(short[] samples, int pos, int count) {
        // Zeroes count samples from pos and returns pos + count; a non-positive count writes
        // nothing.
        int offset = pos;
        while (count > 0) {
            samples[offset] = 0;
            offset += 1;
            count--;
        }
        return offset;
    }

    @Override
    public int getEncodedLength(byte[] data) {

        // The extra bytes are 8 lead + 1 start + 8 trailing = 17. For example, 4 data bytes at
        // width 36 give 21 × 8 × 36 = 6048 samples.
        return (data.length + 9 + 8) * 8 * moduleWidth;
    }
}
