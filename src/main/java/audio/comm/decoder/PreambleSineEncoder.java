/*
 * Puts a run of zero-bit waveforms in front of each QuadratureSineEncoder frame. The run lasts
 * about a tenth of a second's worth of bits. It is rendered once in the constructor, copied before
 * every encode, and counted in getEncodedLength.
 */
package audio.comm.decoder;

import audio.comm.setting.CommSetting;

public class PreambleSineEncoder extends QuadratureSineEncoder {

    public short[] preamble = null;

    public PreambleSineEncoder(CommSetting config) {
        super(config);

        // At 1000 baud this gives 100 bits, rounded up to 13 zero bytes, so the run is 104 ×
        // moduleWidth samples.
        int preambleLength = (int)(config.sendBaudrate * 0.1);
        int lengthInByte = (preambleLength + 7) / 8;
        int cycle = lengthInByte * 8;
        byte[] preamble = new byte[lengthInByte];
        this.preamble = new short[cycle * moduleWidth];
        encodeBits(this.preamble, 0, preamble, preamble.length);
    }

    @Override
    public int encode(short[] samples, int pos, byte[] data, int flag) {
        System.arraycopy(preamble, 0, samples, pos, preamble.length);
        int offset = pos + preamble.length;
        return super.encode(samples, offset, data, flag);
    }

    @Override
    public int getEncodedLength(byte[] data) {

        return preamble.length + super.getEncodedLength(data);
    }
}
