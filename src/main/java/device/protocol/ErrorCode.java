/*
 * Maps numeric error codes to named constants, each holding its number in the code field. The
 * codes include small decimal values, 16-bit hex values and negative download and feature values.
 * Lookups scan values() in declaration order, so the earlier constant wins when two share a code.
 * fromCode falls back to CardReaderGeneralError for unknown numbers, while fromHexString parses
 * hex text and falls back to UnknownError.
 */
package device.protocol;

import com.cardreader.sdk.log.AppLog;

public enum ErrorCode {

    FailedToDecodeAudioWaveform(3),
    NotEnoughMemory(4),
    ReaderTimeout(5),
    ByteFormatError(6),
    FrameFormatError(7),
    UnknownError(8),
    AudioTrackWriteDataError(9),
    AudioRecordReadDataError(16),
    ExchangeStateError(17),
    InvalidCommandResponse(18),
    CommandCancelFailedUponReceiptOfACancelWaitCommand(0x0d),

    // reader error codes
    NOT_SUPPORTED_BY_READER(0x9901),
    MISSING_MANDATORY_PARAMETERS(0x9902),
    ERROR_READING_KSN(0x9903),
    ERROR_READING_VERSION(0x9904),
    G4X_FAILED_TO_GET_KSN(0x9910),
    G4X_DECODE_SWIPE_FAIL(0x9911),
    G4X_DECODE_TAP_FAIL(0x9912),
    G4X_DECODE_CRC_ERROR(0x9913),
    G4X_DECODE_COMM_ERROR(0x9914),
    G4X_DECODE_CARD_NOT_SUPPORTED(0x9915),
    G4x_DECODE_UNKNOWN_ERROR(0x9916),
    ReaderInterrupted(0x9917),
    ReaderGeneralError(0x9918),
    ReaderNotInitialized(0x9921),

    CardReaderNotConnected(0x9919),
    InvalidTransmittedDataLength(0x8E02),

    InstructionNotSupportedByThisReader(0x8E04),
    InvalidParameters(0x8E05),

    CommandNotValidAtThisPoint(0x8E09),

    TimeoutExpired(0x8E0A),
    CommandCancelledUponReceiptOfACancelWaitCommand(0x8E0B),

    CardReaderGeneralError(0x8E81),
    CardInterfaceGeneralError(0x8E86),

    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued(0x8E0C),
    NoBackgroundMagneticCardDataAvailable(0x8E0D),

    MandatoryEMVTLVDataMissing(0xC100),
    StorageFull(0xC101),
    NonEMVCardOrCardError(0xC102),
    NoMutuallySupportedAIDs(0xC103),
    AIDNotInListOfMutuallySupportedAIDs(0xC104),
    DOLNotConfigured(0xC105),
    RSAKeyNotFound(0xC106),
    NoRSAKeysAvailable(0xC107),
    DuplicateRSAKey(0xC108),
    DuplicateAID(0xC109),
    ApplicationBlocked(0xC10A),
    CardBlocked(0xC10B),
    ExceededAllowedCardInsertions(0xC10C),
    NonCertifiedEMVKernelConfiguration(0xC10D),
    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface(0xC184),
    ICCHasBeenInsertedButInsertionWasDisabled(0xC185),
    ContactlessNotPermitted(0xC186),
    ContactlessApplicationError(0xC187),
    ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing(0xC188),
    ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B(0xC189),
    RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled(0xC18A),
    BatteryTooLowError(0xC1A0), // 49568

    CardExpired(0x8E90),
    CardNotYetValid(0x8E91),
    InvalidTrackData(0x8E92),
    CommandNotValidAtThisPointE2E(0x8E93),

    FleetCardPINVerificationFailed(0x8F01),
    FleetCardEncryptionKeyNotAvailable(0x8F02),
    TDESDUKPTKeyNotFound(0x8F03),
    TDESDUKPTPINEncryptionORMACCalculationFailed(0x8F04),
    TDESDUKPTKeyInjectionFailed(0x8F05),
    TDESDUKPTPINChangeFailedToCompleteSuccessfully(0x8F06),
    SecureAreaAlreadyExists(0x8F07),
    MasterOrSessionKeyNotFound(0x8F0A),
    MasterOrSessionPINEncryptionFailed(0x8F0B),
    MasterOrSessionKCVDoesnotMatch(0x8F0C),
    SHA1ChecksumDoesnotMatch(0x8F0D),
    SHA1CalculationFailed(0x8F0E),
    PANDecryptionFailed(0x8F10),

    TRACK_READ_ERROR(0x9920),

    PIN_PAD_FAILURE(0x8E00),
    PIN_ENTRY_ABORTED(0xFFFF),
    NO_SSAHANDLE(0xC181),
    TIMEOUT_SSAHANDLE(0xC180),
    PIN_VERIFICATION_FAILED(0x63CF), // 25551
    PIN_TRY_LIMIT_EXCEEDED1(0x6983), // 27011
    PIN_TRY_LIMIT_EXCEEDED2(0x6984), // 27012
    /**
     * 36363 equals 0x8E0B, the code of CommandCancelledUponReceiptOfACancelWaitCommand declared
     * above, so both lookups return that constant for this value and never this one.
     */
    PIN_ENTRY_CANCELLED(36363),
    StopContactlessInterface(0x6986), // 27014
    P2PEncryptionError(0x8EA2),

    // Download return error
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(-1),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(-2),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(-3),
    DOWNLOAD_ERROR_FILEPATH_WRONG(-4),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(-5),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(-6),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(-7),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(-8),
    DOWNLOAD_ERROR_WRONG_FRAM(-9),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(-10),
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(-11),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(-12),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(-13),
    DOWNLOAD_ERROR_SUSPEND_OK(-14),
    DOWNLOAD_ERROR_SUSPEND_FAILED(-15),
    DOWNLOAD_ERROR_UNKNOWN_ERROR(-100),

    RkiModeNotEnabled(-200),
    TriggerRkiFailed(-201),
    CertificateFilesVersionInfoNotAvailable(-202),
    PIN_BY_PASS(-203),

    VasBadValue(-204),
    VasBadLength(-205),
    VasParameterNotSet(-206),
    VasMaxMerchantLimitReached(-207),
    CardReaderBusy(-208),
    ;

    /**
     * Compares value against every code in declaration order and returns the first match; for
     * example, fromCode(0x8E0A), which is fromCode(36362), gives TimeoutExpired.
     */
    public static ErrorCode fromCode(long value) {
        for (ErrorCode e : ErrorCode.values()) {
            if (e.code == value)
                return e;
        }
        // When no constant matches, the miss is logged and CardReaderGeneralError is returned
        // instead of null, so this method always yields a constant.
        AppLog.error(ErrorCode.class.getSimpleName(), "ErrorCode not found for value::" + value);
        return CardReaderGeneralError;
    }

    /**
     * Null text skips the scan and yields UnknownError; hex that parses but matches no code also
     * yields UnknownError.
     */
    public static ErrorCode fromHexString(String hexString) {
        if (null != hexString) {
            // Parses base 16, so "8E0A" becomes 36362 and "-1" becomes -1
            // (DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE); a 0x prefix or other non-hex text makes
            // Long.parseLong throw NumberFormatException to the caller.
            long value = Long.parseLong(hexString, 16);
            for (ErrorCode e : ErrorCode.values()) {
                if (e.code == value)
                    return e;
            }
        }

        return UnknownError;
    }


    /**
     * Constants pass int literals, which are widened here to long; 0xFFFF stays 65535 because int
     * hex literals up to 0x7FFFFFFF are positive.
     */
    ErrorCode(int value) {
        code = value;
    }

    /**
     * Held as a long, so fromCode and fromHexString compare it with their long argument without
     * narrowing.
     */
    public long code;
}
