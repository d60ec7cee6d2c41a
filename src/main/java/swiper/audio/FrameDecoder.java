package swiper.audio;

import com.bbpos.swiper.SwiperController.DecodeResult;

import com.common.util.data.text.hex.HexUtil;

import java.nio.charset.StandardCharsets;

/**
 * Reads the swiper's reply frames. A frame is the plain data followed by its CRC-8 (polynomial
 * 0x07, initial 0); a one-byte plain is an error code. The first plain byte is the format ID.
 * KSN formats: KSN (10 bytes) at 1, firmware version at 11..13, battery millivolts at 14..15.
 * Card formats share one layout of CARD_LENGTH bytes: KSN at 1, encrypted track at 11 (32), the
 * track status bytes where SwiperAudioReader reads them, partial track at 47 (40), T-card
 * membership ID at 87 (20), masked PAN at 112 (19), expiry YYMM at 131 (4), cardholder name at
 * 135 (26) and the CMAC at 169 (8); text fields are ASCII padded with zeros.
 */
public class FrameDecoder {

    public static final int CARD_LENGTH = 177;

    public static final int ERROR_SWIPE_FAIL = 0xE1;
    public static final int ERROR_TAP_FAIL = 0xE2;
    public static final int ERROR_CARD_NOT_SUPPORTED = 0xE3;
    public static final int ERROR_COMM = 0xE4;

    public static final int KSN_OFFSET = 1, KSN_LENGTH = 10;
    public static final int TRACK_OFFSET = 11, TRACK_LENGTH = 32;
    public static final int PARTIAL_OFFSET = 47, PARTIAL_LENGTH = 40;
    public static final int MEMBERSHIP_OFFSET = 87, MEMBERSHIP_LENGTH = 20;
    public static final int PAN_OFFSET = 112, PAN_LENGTH = 19;
    public static final int EXPIRY_OFFSET = 131, EXPIRY_LENGTH = 4;
    public static final int NAME_OFFSET = 135, NAME_LENGTH = 26;

    public enum FormatId {
        FORMAT_ID_12(12, CARD_LENGTH),
        FORMAT_ID_28(28, CARD_LENGTH),
        FORMAT_ID_29(29, CARD_LENGTH),
        FORMAT_ID_30(30, CARD_LENGTH),
        FORMAT_ID_31(31, CARD_LENGTH),
        FORMAT_ID_32(32, CARD_LENGTH),
        FORMAT_ID_33(33, CARD_LENGTH),
        FORMAT_ID_KSN(0x40, 11),
        FORMAT_ID_KSN_WITH_FIRM_VER(0x41, 14),
        FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL(0x42, 16),
        FORMAT_ID_SET_FID(0x50, 2);

        public final int code;
        public final int dataLength;

        FormatId(int code, int dataLength) {
            this.code = code;
            this.dataLength = dataLength;
        }

        public static FormatId of(int code) {
            for (FormatId id : values()) {
                if (id.code == code) {
                    return id;
                }
            }
            return null;
        }
    }

    public static int crc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc;
    }

    /** The plain data of a frame, or null when it is too short or its CRC does not match. */
    public static byte[] decodeFrame(byte[] frame) {
        if (frame == null || frame.length < 2) {
            return null;
        }
        int length = frame.length - 1;
        if (crc8(frame, 0, length) != (frame[length] & 0xff)) {
            return null;
        }
        byte[] plain = new byte[length];
        System.arraycopy(frame, 0, plain, 0, length);
        return plain;
    }

    public static DecodeResult decodeResult(byte[] plain) {
        if (plain == null) {
            return DecodeResult.DECODE_CRC_ERROR;
        }
        if (plain.length != 1) {
            return plain.length == 0 ? DecodeResult.DECODE_UNKNOWN_ERROR : DecodeResult.DECODE_SUCCESS;
        }
        switch (plain[0] & 0xff) {
            case ERROR_SWIPE_FAIL:
                return DecodeResult.DECODE_SWIPE_FAIL;
            case ERROR_TAP_FAIL:
                return DecodeResult.DECODE_TAP_FAIL;
            case ERROR_CARD_NOT_SUPPORTED:
                return DecodeResult.DECODE_CARD_NOT_SUPPORTED;
            case ERROR_COMM:
                return DecodeResult.DECODE_COMM_ERROR;
            default:
                return DecodeResult.DECODE_UNKNOWN_ERROR;
        }
    }

    public static String decodeResultMessage(byte[] plain) {
        switch (decodeResult(plain)) {
            case DECODE_SWIPE_FAIL:
                return "Swipe failed, please swipe again.";
            case DECODE_TAP_FAIL:
                return "Tap failed, please tap again.";
            case DECODE_CARD_NOT_SUPPORTED:
                return "Card not supported.";
            case DECODE_COMM_ERROR:
                return "Communication error.";
            case DECODE_CRC_ERROR:
                return "Frame check failed.";
            case DECODE_SUCCESS:
                return "";
            default:
                return "Unknown error.";
        }
    }

    public static boolean hasCommError(byte[] plain) {
        return plain != null && plain.length == 1 && (plain[0] & 0xff) == ERROR_COMM;
    }

    /** The format is known but the frame is shorter than its layout. */
    public static boolean isTruncated(byte[] plain) {
        FormatId id = plain == null || plain.length == 0 ? null : FormatId.of(plain[0] & 0xff);
        return id != null && plain.length < id.dataLength;
    }

    /** Neither a known format nor an error code. */
    public static boolean isMalformed(byte[] plain) {
        if (plain == null || plain.length == 0) {
            return true;
        }
        return FormatId.of(plain[0] & 0xff) == null && decodeResult(plain) == DecodeResult.DECODE_UNKNOWN_ERROR;
    }

    public static String hex(byte[] plain, int offset, int length) {
        if (plain == null || plain.length < offset + length) {
            return "";
        }
        return HexUtil.toHex(plain, offset, length);
    }

    public static String ascii(byte[] plain, int offset, int length) {
        if (plain == null || plain.length < offset + length) {
            return "";
        }
        int end = offset;
        while (end < offset + length && plain[end] != 0) {
            end++;
        }
        return new String(plain, offset, end - offset, StandardCharsets.US_ASCII).trim();
    }

    public static String ksn(byte[] plain) {
        return hex(plain, KSN_OFFSET, KSN_LENGTH);
    }

    public static String encryptedTrack(byte[] plain) {
        return hex(plain, TRACK_OFFSET, TRACK_LENGTH);
    }

    public static String partialTrack(byte[] plain) {
        return ascii(plain, PARTIAL_OFFSET, PARTIAL_LENGTH);
    }

    public static String tcardMembershipId(byte[] plain) {
        return ascii(plain, MEMBERSHIP_OFFSET, MEMBERSHIP_LENGTH);
    }

    public static String maskedPan(byte[] plain) {
        return ascii(plain, PAN_OFFSET, PAN_LENGTH);
    }

    public static String expiryDate(byte[] plain) {
        return ascii(plain, EXPIRY_OFFSET, EXPIRY_LENGTH);
    }

    public static String cardholderName(byte[] plain) {
        return ascii(plain, NAME_OFFSET, NAME_LENGTH);
    }
}
