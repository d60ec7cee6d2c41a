package com.landicorp.liu.comm.api;

/**
 * Stands in for the Landi communication SDK's CRC16 (com.landicorp.liu.comm.api), which no
 * registry serves: the CRC-16/CCITT (polynomial 0x1021, initial value 0) over a whole buffer,
 * which the firmware downloader compares with the reader's and the file header's CRC.
 */
public class CRC16 {

    public short getCrc(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
