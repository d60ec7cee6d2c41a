package com.landicorp.robert.comm.decode;

import audio.comm.setting.CommSetting;
import audio.comm.signal.Decoder;

import java.util.LinkedList;

/**
 * Stands in for Landi's SquareDecode (com.landicorp.robert.comm.decode), which no registry serves.
 * It decodes the F2F frames that audio.comm.decoder.SquareEncoder and SineEncoder write: every bit
 * cell starts with a sign change and a 1 changes sign again mid-cell; a run of leading 1s, then
 * bytes of start bit 0, 8 data bits LSB first, even parity and stop bit 1. A frame ends at a
 * byte that fails its parity or stop bit, or at silence; the encoder's 10 trailing pilot bytes
 * (0x05) are removed from it.
 */
public class SquareDecode extends Decoder {

    public static final int MIN_LEAD_ONES = 16;
    public static final int PILOT_BYTES = 10;
    public static final int THRESHOLD = 1000;

    public double cellWidth = 12;
    public int sign = 0;
    public int sinceEdge = 0;
    public boolean halfPending = false;

    public int leadOnes = 0;
    public boolean inFrame = false;
    public int bitCount = -1;
    public int shift = 0;
    public int parity = 0;
    public java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
    public LinkedList<byte[]> decoded = new LinkedList<byte[]>();

    @Override
    public void setConfig(CommSetting config) {
        cellWidth = (double) (config.recvSampleRate / config.recvBaudrate);
        sign = 0;
        sinceEdge = 0;
        halfPending = false;
        endFrame();
        decoded.clear();
    }

    @Override
    public int decode(short[] samples) {
        int before = decoded.size();
        for (short s : samples) {
            sinceEdge++;
            int newSign = s > THRESHOLD ? 1 : (s < -THRESHOLD ? -1 : 0);
            if (newSign != 0 && newSign != sign) {
                if (sign != 0) {
                    interval(sinceEdge);
                }
                sign = newSign;
                sinceEdge = 0;
            } else if (sinceEdge > 3 * cellWidth && sign != 0) {
                // silence: the signal has stopped
                endFrame();
                sign = 0;
                halfPending = false;
            }
        }
        return decoded.size() - before;
    }

    @Override
    public byte[] getDecodedData() {
        return decoded.poll();
    }

    /** One interval between sign changes: a whole cell is a 0, two half cells a 1. */
    public void interval(int length) {
        if (length > 0.75 * cellWidth) {
            halfPending = false;
            bit(0);
        } else if (halfPending) {
            halfPending = false;
            bit(1);
        } else {
            halfPending = true;
        }
    }

    public void bit(int b) {
        if (!inFrame) {
            if (b == 1) {
                leadOnes++;
            } else if (leadOnes >= MIN_LEAD_ONES) {
                inFrame = true;
                bitCount = 0;
                shift = 0;
                parity = 0;
            } else {
                leadOnes = 0;
            }
            return;
        }
        if (bitCount < 0) {
            // between bytes: a start bit 0 opens the next byte, anything else ends the frame
            if (b == 0) {
                bitCount = 0;
                shift = 0;
                parity = 0;
            } else {
                endFrame();
            }
        } else if (bitCount < 8) {
            shift |= b << bitCount;
            parity += b;
            bitCount++;
        } else if (bitCount == 8) {
            if ((parity & 1) != b) {
                endFrame();
                return;
            }
            bitCount++;
        } else {
            if (b != 1) {
                endFrame();
                return;
            }
            frame.write(shift);
            bitCount = -1;
        }
    }

    public void endFrame() {
        byte[] bytes = frame.toByteArray();
        if (inFrame && bytes.length > PILOT_BYTES) {
            byte[] data = new byte[bytes.length - PILOT_BYTES];
            System.arraycopy(bytes, 0, data, 0, data.length);
            decoded.add(data);
        }
        frame.reset();
        inFrame = false;
        leadOnes = 0;
        bitCount = -1;
    }
}
