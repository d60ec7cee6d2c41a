package com.valnetia.card.command;

/**
 * Exception thrown when the response from the card reader is invalid
 */

public final class InvalidResponseException extends Exception {
    /**
     * The exception is checked, so callers of ApduResponse must catch or declare it.
     */
    public InvalidResponseException(String detailMessage) {
        super(detailMessage);
    }
}
