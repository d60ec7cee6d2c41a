package com.landicorp.liu.comm.api;

import java.util.ArrayList;

/**
 * Stands in for the Landi communication SDK's FrameUtil (com.landicorp.liu.comm.api), which no
 * registry serves: packs a CommData into a CommFrame numbered with the send counter and the LRC
 * (XOR of type, number, length and data bytes). Packing moves the counter 8 on, so it stands 8
 * past the last frame sent, as the manager's ACK check and resend (counter - 8) expect.
 */
public class FrameUtil {
    private static short sendFrameNumber = 0;

    public static synchronized CommFrame PackBluetoothFrame(CommData data) {
        CommFrame frame = new CommFrame();
        ArrayList<Byte> bytes = new ArrayList<Byte>();
        if (data.getData() != null) {
            bytes.addAll(data.getData());
        }
        int number = sendFrameNumber & 0xFFFF;
        frame.setFrameType(data.getType());
        frame.setFrameNumber(number);
        frame.setFrameLength((short) bytes.size());
        frame.setFrameData(bytes);
        byte lrc = data.getType();
        lrc ^= (byte) (number >> 8);
        lrc ^= (byte) number;
        lrc ^= (byte) (bytes.size() >> 8);
        lrc ^= (byte) bytes.size();
        for (Byte b : bytes) {
            lrc ^= b;
        }
        frame.setFrameLRC(lrc);
        sendFrameNumber = (short) (number + 8);
        return frame;
    }

    public static synchronized int getSendFrameNumber() {
        return sendFrameNumber & 0xFFFF;
    }

    public static synchronized void setSendFrameNumber(short number) {
        sendFrameNumber = number;
    }
}
