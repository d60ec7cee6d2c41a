package com.landicorp.liu.comm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Landi communication SDK's CommFrame (com.landicorp.liu.comm.api), which no
 * registry serves: one Bluetooth frame, STX 0x02, type, frame number (2 bytes, high first),
 * length (2 bytes, high first), data, LRC (XOR of type through data) and ETX 0x03.
 */
public class CommFrame {
    private byte stx = 0x02;
    private byte frameType;
    private int frameNumber;
    private short frameLength;
    private List<Byte> frameData = new ArrayList<Byte>();
    private byte frameLRC;
    private byte etx = 0x03;

    public void setSTX(byte stx) {
        this.stx = stx;
    }

    public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    public byte getFrameType() {
        return frameType;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setFrameLength(short frameLength) {
        this.frameLength = frameLength;
    }

    public short getFrameLength() {
        return frameLength;
    }

    public void setFrameData(List<Byte> frameData) {
        this.frameData = frameData;
    }

    public List<Byte> getFrameData() {
        return frameData;
    }

    public void setFrameLRC(byte frameLRC) {
        this.frameLRC = frameLRC;
    }

    public byte getFrameLRC() {
        return frameLRC;
    }

    public void setETX(byte etx) {
        this.etx = etx;
    }

    /** The frame as it goes over the link. */
    public byte[] toByteArray() {
        int n = frameData == null ? 0 : frameData.size();
        byte[] out = new byte[n + 8];
        out[0] = stx;
        out[1] = frameType;
        out[2] = (byte) (frameNumber >> 8);
        out[3] = (byte) frameNumber;
        out[4] = (byte) (n >> 8);
        out[5] = (byte) n;
        for (int i = 0; i < n; i++) {
            out[6 + i] = frameData.get(i);
        }
        out[6 + n] = frameLRC;
        out[7 + n] = etx;
        return out;
    }
}
