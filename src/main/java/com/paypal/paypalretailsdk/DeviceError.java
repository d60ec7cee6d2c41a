/*
 * Lists the device error codes as constants, each carrying an int value from 0 to 50 that matches
 * its position in the list. The fromInt method maps an int back to its constant through an
 * explicit switch and returns null for any int outside 0 to 50. The getValue method and the public
 * value field give the int form.
 */
package com.paypal.paypalretailsdk;

public enum DeviceError {
    /**
     * Numbering starts at 0 with generic and rises by one per constant, so each value equals the
     * constant's position, though fromInt relies on its switch rather than on ordinal().
     */
    generic(0),
    nfcTimeout(1),
    nfcNotAllowed(2),
    tryDifferentCard(3),
    mustInsertCard(4),
    mustSwipeCard(5),
    hardwareError(6),
    cardBlocked(7),
    contactIssuer(8),
    invalidChip(9),
    cannotSwipeChipCard(10),
    smartCardNotInSlot(11),
    paymentCancelled(12),
    contactlessPaymentAbortedByCardInsert(13),
    contactlessPaymentAbortedByCardSwipe(14),
    badEmvData(15),
    deviceNotConnected(16),
    cannotAcceptMessage(17),
    actionCancelled(18),
    secureEntryFailed(19),
    numericEntryFailed(20),
    dataValidationError(21),
    unexpectedResponse(22),
    failureResponse(23),
    dataRetrievalFailed(24),
    lowOnBattery(25),
    fileNotFound(26),
    fileImportFailed(27),
    initializationFailed(28),
    tipEntryFailed(29),
    swUpdateFailed(30),
    notFunctional(31),
    swUpdatePending(32),
    cancelReadCardData(33),
    cardReaderNotAvailable(34),
    corruptFirmware(35),
    unexpectedRequest(36),
    actionCannotBeCompleted(37),
    lastActiveReaderNotFound(38),
    blacklisted(39),
    badSwipeData(40),
    signatureCancelled(41),
    userCancelled(42),
    noSignature(43),
    writeFailure(44),
    socketClosed(45),
    invalidCardData(46),
    unableToConnect(47),
    seePhone(48),
    swUpdateInProgress(49),
    /**
     * The value 50 is the highest one; a new constant needs both its own value here and a matching
     * case in fromInt, or fromInt returns null for it.
     */
    activeTransaction(50);

    /**
     * The value field is final and public, so it can be read directly or through getValue.
     */
    public final int value;
    DeviceError(int value) {
        this.value = value;
    }

    /**
     * Each case returns the constant declared with that value. For example, fromInt(38) returns
     * lastActiveReaderNotFound and fromInt(12) returns paymentCancelled.
     */
    public static DeviceError fromInt(int value) {
        switch (value) {
            case 0:
                return DeviceError.generic;
            case 1:
                return DeviceError.nfcTimeout;
            case 2:
                return DeviceError.nfcNotAllowed;
            case 3:
                return DeviceError.tryDifferentCard;
            case 4:
                return DeviceError.mustInsertCard;
            case 5:
                return DeviceError.mustSwipeCard;
            case 6:
                return DeviceError.hardwareError;
            case 7:
                return DeviceError.cardBlocked;
            case 8:
                return DeviceError.contactIssuer;
            case 9:
                return DeviceError.invalidChip;
            case 10:
                return DeviceError.cannotSwipeChipCard;
            case 11:
                return DeviceError.smartCardNotInSlot;
            case 12:
                return DeviceError.paymentCancelled;
            case 13:
                return DeviceError.contactlessPaymentAbortedByCardInsert;
            case 14:
                return DeviceError.contactlessPaymentAbortedByCardSwipe;
            case 15:
                return DeviceError.badEmvData;
            case 16:
                return DeviceError.deviceNotConnected;
            case 17:
                return DeviceError.cannotAcceptMessage;
            case 18:
                return DeviceError.actionCancelled;
            case 19:
                return DeviceError.secureEntryFailed;
            case 20:
                return DeviceError.numericEntryFailed;
            case 21:
                return DeviceError.dataValidationError;
            case 22:
                return DeviceError.unexpectedResponse;
            case 23:
                return DeviceError.failureResponse;
            case 24:
                return DeviceError.dataRetrievalFailed;
            case 25:
                return DeviceError.lowOnBattery;
            case 26:
                return DeviceError.fileNotFound;
            case 27:
                return DeviceError.fileImportFailed;
            case 28:
                return DeviceError.initializationFailed;
            case 29:
                return DeviceError.tipEntryFailed;
            case 30:
                return DeviceError.swUpdateFailed;
            case 31:
                return DeviceError.notFunctional;
            case 32:
                return DeviceError.swUpdatePending;
            case 33:
                return DeviceError.cancelReadCardData;
            case 34:
                return DeviceError.cardReaderNotAvailable;
            case 35:
                return DeviceError.corruptFirmware;
            case 36:
                return DeviceError.unexpectedRequest;
            case 37:
                return DeviceError.actionCannotBeCompleted;
            case 38:
                return DeviceError.lastActiveReaderNotFound;
            case 39:
                return DeviceError.blacklisted;
            case 40:
                return DeviceError.badSwipeData;
            case 41:
                return DeviceError.signatureCancelled;
            case 42:
                return DeviceError.userCancelled;
            case 43:
                return DeviceError.noSignature;
            case 44:
                return DeviceError.writeFailure;
            case 45:
                return DeviceError.socketClosed;
            case 46:
                return DeviceError.invalidCardData;
            case 47:
                return DeviceError.unableToConnect;
            case 48:
                return DeviceError.seePhone;
            case 49:
                return DeviceError.swUpdateInProgress;
            case 50:
                return DeviceError.activeTransaction;
        }
        // Reached for any int without a case, such as -1 or 51, so callers must handle a null
        // result.
        return null;
    }

    /**
     * Returns the same number as the public value field, for example 47 for unableToConnect.
     */
    public int getValue() {
        return value;
    }
}
