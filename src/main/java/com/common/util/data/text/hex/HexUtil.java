package com.common.util.data.text.hex;

import java.util.ArrayList;
import java.util.List;

/**
 * Hex conversions of the reader library: byte arrays to hex text and back, PCM samples to bytes.
 */
public class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /** Upper-case hex of every byte, without separators. */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        return toHex(data, 0, data.length);
    }

    /** Upper-case hex of {@code length} bytes from {@code offset}. */
    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** Hex of every byte; with {@code spaced} the bytes are separated by a space. */
    public static String toHexString(byte[] data, boolean spaced) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (spaced && i > 0) {
                sb.append(' ');
            }
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** The bytes that hex text (two digits a byte, spaces ignored) stands for. */
    public static byte[] hexToBytes(String hex) {
        String s = hex.replace(" ", "");
        if ((s.length() & 1) != 0) {
            throw new IllegalArgumentException("odd hex length: " + s.length());
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + s.substring(2 * i, 2 * i + 2));
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** The bytes of hex text as a list, the form the reader commands are sent in. */
    public static List<Byte> hexToByteList(String hex) {
        byte[] bytes = hexToBytes(hex);
        List<Byte> list = new ArrayList<Byte>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    /** Same as {@link #hexToByteList(String)}. */
    public static List<Byte> parse(String hex) {
        return hexToByteList(hex);
    }

    /** The text (ISO-8859-1, one char a byte) that hex text stands for. */
    public static String hexToString(String hex) {
        return new String(hexToBytes(hex), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** 16-bit PCM samples as little-endian bytes. */
    public static byte[] toBytes(short[] samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }
}
