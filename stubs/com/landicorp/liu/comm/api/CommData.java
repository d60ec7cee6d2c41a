package com.landicorp.liu.comm.api;

import java.util.List;

/**
 * Stands in for the Landi communication SDK's CommData (com.landicorp.liu.comm.api), which no
 * registry serves: one frame's type byte ('D' data, 'A' ack, 'N' nak, 'M' progress, ...), its
 * frame number and its payload.
 */
public class CommData {
    private byte type;
    private List<Byte> data;
    private int frameNum;

    public CommData(byte type, List<Byte> data) {
        this.type = type;
        this.data = data;
    }

    public byte getType() {
        return type;
    }

    public List<Byte> getData() {
        return data;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }
}
