package com.landicorp.liu.comm.api;

/**
 * Stands in for the Landi communication SDK's ResultCode (com.landicorp.liu.comm.api), which no
 * registry serves: a result code with its description.
 */
public class ResultCode {
    private int code;
    private String despriction;

    public ResultCode(int code, String despriction) {
        this.code = code;
        this.despriction = despriction;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getCodeDespriction() {
        return despriction;
    }

    /** Sets the description that goes with a control-thread result code. */
    public void autoDespriction(int code) {
        switch (code) {
            case 0: despriction = "Success"; break;
            case 5: despriction = "Wait ACK timeout"; break;
            case 6: despriction = "Wait data timeout"; break;
            case 7: despriction = "Frame format error"; break;
            case 20: despriction = "Bluetooth disconnected"; break;
            default: break;
        }
    }
}
