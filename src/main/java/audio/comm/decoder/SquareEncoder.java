/*
 * Encodes bytes as a two-level waveform with moduleWidth samples per symbol. The level flips at
 * each symbol boundary, and a one adds a further flip in the middle of the symbol. encode
 * optionally prepends a pilot tone, then writes 40 one symbols, an 11-symbol frame per data byte,
 * ten trailer bytes and six zero symbols. writeBit and writeSymbols choose patterns from the
 * sample just before the write position, so each write depends on the previous one.
 */
package audio.comm.decoder;

import audio.comm.setting.CommSetting;

public class SquareEncoder extends Encoder {

    public short[] positiveWave = null;
    public short[] negativeWave = null;
    public short[] positiveWaveAlt = null;
    public short[] negativeWaveAlt = null;

    /**
     * Trailer appended after every payload; the constructor sets all ten bytes to 0x05.
     */
    public byte[] pilotBytes = new byte[10];

    public int baudRate = 0;
    public int sampleRate = 0;
    public int moduleWidth = 0;

    /**
     * 13200 samples repeating 0, 30000, 0, -30000, which is a tone at a quarter of the playback
     * rate (about 11025 Hz at 44100 Hz).
     */
    public short[] pilotTone;

    public SquareEncoder(CommSetting config) {
        baudRate = config.sendBaudrate;
        sampleRate = config.sendSampleRate;
        moduleWidth = sampleRate / baudRate;
        for (int i = 0; i < pilotBytes.length; i++) {
            pilotBytes[i] = 0x05;
        }
        // Dispatches to any subclass override, so SineEncoder's waveforms replace the square ones
        // here.
        setModuleWidth(moduleWidth);

        pilotTone = null;
        pilotTone = new short[2 * 6600];
        for (int i = 0; i < 2 * 6600; i++) {
            int j = i % 4;
            if (0 == j) {
                pilotTone[i] = 0;
            } else if (1 == j) {
                pilotTone[i] = 30000;
            } else if (2 == j) {
                pilotTone[i] = 0;
            } else {
                pilotTone[i] = -30000;
            }
        }
    }

    @Override
    public int encode(short[] samples, int pos, byte[] data, int flag) {
        boolean addPilotTone = false;
        // The pilot tone is added only for payloads of at least two bytes whose second byte is 80;
        // getEncodedLength applies the same test.
        if (data.length >= 2 && data[1] == 80) {
            addPilotTone = true;
        }

        int offset = pos;
        if (addPilotTone) {
            if (null != samples) {
                System.arraycopy(pilotTone, 0, samples, offset, pilotTone.length);
            }
            offset += pilotTone.length;
        }

        // With a null buffer nothing is written, and the returned offset counts only the pilot
        // tone.
        if (null == samples) {
            return offset;
        }

        int encodeOffset = offset;
        offset = writeSymbols(samples, encodeOffset, 40, 1);
        // flag is the number of data bytes framed and must not exceed data.length.
        offset = encodeBytes(samples, offset, data, flag);
        offset = encodeBytes(samples, offset, pilotBytes, pilotBytes.length);
        offset = writeSymbols(samples, offset, 6, 0);

        return offset;
    }

    public int writeBit(short[] samples, int pos, int b) {
        int offset = pos;
        // A positive previous sample picks the pattern that starts low, so the level flips at the
        // symbol boundary.
        if (b != 0) {
            short[] pattern = positiveWave;
            if (offset > 0) {
                if (samples[offset - 1] > 0) {
                    pattern = negativeWave;
                }
            }
            System.arraycopy(pattern, 0, samples, offset, pattern.length);
            offset += pattern.length;
        } else {
            short[] pattern = positiveWaveAlt;
            if (offset > 0) {
                if (samples[offset - 1] > 0) {
                    pattern = negativeWaveAlt;
                }
            }
            System.arraycopy(pattern, 0, samples, offset, pattern.length);
            offset += pattern.length;
        }
        return offset;
    }

    public int encodeBytes(short[] samples, int pos, byte[] source, int length) {
        if (null == samples) {
            return pos;
        }

        int offset = pos;
        for (int i = 0; i < length; i++) {
            byte b = source[i];
            int sum = 0;

            // start bit, 8 data bits (LSB first), parity bit, stop bit
            int encodedBit = 0;
            offset = writeBit(samples, offset, encodedBit);
            for (int j = 0; j < 8 ; j++) {
                int bit = (byte)(b >> j & 0x01);
                offset = writeBit(samples, offset, bit);
                sum += bit;
            }
            // Even parity over the data bits: 0x05 has two ones and gets parity 0, while 0x07 has
            // three and gets 1.
            int evenBit = 0;
            if (sum % 2 == 1) {
                evenBit = 1;
            }
            offset = writeBit(samples, offset, evenBit);
            offset = writeBit(samples, offset, 1);
        }
        return offset;
    }

    @Override
    public int writeSilence(short[] samples, int pos, int count) {
        int offset = pos;
        while (count > 0) {
            samples[offset] = 0;
            offset += 1;
            count--;
        }
        return offset;
    }

    public void setModuleWidth(int moduleWidth) {
        // Below a width of 4, the edge indices 0, half-1, half and moduleWidth-1 overlap; at width
        // 3, half-1 and 0 are both 0.
        if (moduleWidth < 4) {
            throw new IllegalArgumentException("SquareEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + moduleWidth + "]");
        }
        // Edge samples use 0.6 amplitude: p is 19660 and n is -19660 after truncation toward zero.
        short p = (short)(0.6 * 32767);
        short n = (short)(0.6 * -32768);

        int half = moduleWidth / 2;
        positiveWave = new short[moduleWidth];
        negativeWave = new short[moduleWidth];
        positiveWaveAlt = new short[moduleWidth];
        negativeWaveAlt = new short[moduleWidth];

        // positiveWave is high then low and negativeWave is the reverse; the Alt patterns hold one
        // level for the whole symbol.
        for (int i = 0; i < half; i++) {
            positiveWave[i] = 32767;
            negativeWave[i] = -32768;
            positiveWaveAlt[i] = 32767;
            negativeWaveAlt[i] = -32768;
        }
        for (int i = half; i < moduleWidth; i++) {
            positiveWave[i] = -32768;
            negativeWave[i] = 32767;
            positiveWaveAlt[i] = 32767;
            negativeWaveAlt[i] = -32768;
        }

        // Samples next to each level change, including the symbol edges, get the reduced
        // amplitude. The moduleWidth field is not updated here.
        positiveWave[half - 1] = p;
        positiveWave[0] = p;
        positiveWave[moduleWidth - 1] = n;
        positiveWave[half] = n;
        negativeWave[half - 1] = n;
        negativeWave[0] = n;
        negativeWave[moduleWidth - 1] = p;
        negativeWave[half] = p;
        positiveWaveAlt[moduleWidth - 1] = p;
        positiveWaveAlt[0] = p;
        negativeWaveAlt[moduleWidth - 1] = n;
        negativeWaveAlt[0] = n;
    }

    public int writeSymbols(short[] samples, int pos, int count, int firstSymbol) {

        boolean flag = false;
        if (pos > 0) {
            flag = (samples[pos - 1] > 0);
        }
        int encodeOffset = pos;
        // A one pattern starts and ends at opposite levels, so repeating the chosen pattern flips
        // the level at every boundary.
        if (1 == firstSymbol) {
            short[] pattern = null;
            if (flag) {
                pattern = negativeWave;
            } else {
                pattern = positiveWave;
            }
            for (int i = 0; i < count; i++) {
                System.arraycopy(pattern, 0, samples, encodeOffset, pattern.length);
                encodeOffset += pattern.length;
            }
            return encodeOffset;
        } else if (0 == firstSymbol) {
            // Zeros alternate between positiveWaveAlt and negativeWaveAlt, starting with
            // positiveWaveAlt unless the sample before pos was positive.
            for (int i = 0; i < count; i++) {
                short[] pattern = null;
                if (i % 2 == (flag ? 1 : 0)) {
                    pattern = positiveWaveAlt;
                } else {
                    pattern = negativeWaveAlt;
                }
                System.arraycopy(pattern, 0, samples, encodeOffset, pattern.length);
                encodeOffset += pattern.length;
            }
            return encodeOffset;
        }
        // Any firstSymbol other than 0 or 1 writes nothing and returns pos.
        return encodeOffset;
    }

    @Override
    public int getEncodedLength(byte[] data) {
        int pilotLength = 0;
        if (data.length >= 2 && data[1] == 80) {
            pilotLength = pilotTone.length;
        }
        // Each byte costs 11 symbols. For example, 3 data bytes with no pilot at width 10 give (40
        // + 33 + 110 + 6) × 10 = 1890 samples.
        return pilotLength + (40 + 11 * data.length + 11 * pilotBytes.length + 6) * positiveWaveAlt.length;
    }

}
