/*
 * Splits a raw reader reply into a payload and the trailing two-byte status word, and keeps each
 * as bytes and as hex text. ReaderCommand reads statusWord to choose between a response and an
 * error.
 */
package com.valnetia.card.command;

import com.cardreader.sdk.log.AppLog;
import com.common.util.data.text.hex.HexUtil;

public final class ApduResponse {
    public byte[] responseBytes;
    public String data;
    public String statusWord;

    public ApduResponse(byte[] apduReponse) throws InvalidResponseException {
        // Fewer than two bytes cannot hold a status word, so construction fails and the caller
        // gets no object.
        if (apduReponse == null || apduReponse.length < 2) {
            AppLog.log("v", "");
            throw new InvalidResponseException("Invalid data");
        } else {
            byte[] sw = new byte[2];
            // With exactly two bytes there is no payload, so responseBytes and data stay null.
            if (apduReponse.length > 2) {
                responseBytes = new byte[apduReponse.length - 2];
                System.arraycopy(apduReponse, 0, responseBytes, 0, apduReponse.length - 2);
                data = HexUtil.bytesToHex(responseBytes);
            }

            sw[0] = apduReponse[apduReponse.length - 2];
            sw[1] = apduReponse[apduReponse.length - 1];
            statusWord = HexUtil.bytesToHex(sw);

        }
    }
}
