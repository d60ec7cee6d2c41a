/*
 * Callbacks through which a command reports what happened to it: sent, progress, timeout, error
 * with a code and any payload, or a response. The data argument may be null when a reply carried
 * no payload.
 */
package com.valnetia.card.command;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import device.protocol.CommandType;
import device.protocol.ErrorCode;

public interface ResponseListener {
    void onResponse(CommandType commandType, byte[] data);

    void onError(CommandType commandType, ErrorCode errorCode, String message, byte[] data);

    void onTimeout(CommandType commandType, String message);

    void onCommandSent(CommandType commandType, String message);

    void onProgress(CommandType commandType, ProgressMessage progressMessage, String message);
}
