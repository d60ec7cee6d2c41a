package com.landicorp.liu.comm.api;

/**
 * Stands in for the Landi communication SDK's FrameParseException (com.landicorp.liu.comm.api),
 * which no registry serves: a received frame broke the frame format; the error type says where
 * (-1 STX, -2 length, -3 type, -4 LRC, -5 ETX).
 */
public class FrameParseException extends Exception {
    private int errorType;

    public FrameParseException(String message) {
        super(message);
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
