/*
 * Passes every callback from a command straight to the holder's listener, with one exception. An
 * error from either of two command strings becomes a response when it is CardReaderGeneralError
 * and its payload text parses as a JSON object or array. The listener is read from the holder on
 * each call, so it must be set before the first callback arrives.
 */
package com.valnetia.card.command;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import device.protocol.CommandType;
import device.protocol.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseForwarder implements ResponseListener {

    public final CommandHolder holder;

    public ResponseForwarder(CommandHolder holder) {
        this.holder = holder;
    }


    @Override
    public void onResponse(CommandType commandType, byte[] responseBytes) {
        holder.listener.onResponse(commandType, responseBytes);
    }

    @Override
    public void onError(CommandType commandType, ErrorCode errorCode,
                       String errorMessage, byte[] responseBytes) {
        // Case is ignored but spaces are not, so a spaced form of the same command text does not
        // match.
        boolean isEmvReset = holder.command.getCommand().equalsIgnoreCase("FF88090700") || holder.command.getCommand().equalsIgnoreCase("FF88090600");
        boolean isJsonResponse = false;

        // a general error on these commands may carry a JSON payload, which is passed on as a response
        if(isEmvReset) {
            if(errorCode == ErrorCode.CardReaderGeneralError) {
                // A null or empty payload stays an error. Payload text such as [1,2] fails as an
                // object but parses as an array, so it is passed on as a response.
                if (responseBytes != null && responseBytes.length > 0) {
                    try {
                        new JSONObject(new String(responseBytes));
                        isJsonResponse = true;
                    } catch (JSONException jsonException) {
                        try {
                            new JSONArray(new String(responseBytes));
                            isJsonResponse = true;
                        } catch (JSONException jsonException1) {}
                    }
                }
            }
        }

        if(isJsonResponse) {
            holder.listener.onResponse(commandType, responseBytes);
        } else {
            holder.listener.onError(commandType, errorCode, errorMessage, responseBytes);
        }
    }

    @Override
    public void onTimeout(CommandType commandType, String statusMessage) {
        holder.listener.onTimeout(commandType, statusMessage);
    }

    @Override
    public void onCommandSent(CommandType commandType, String message) {
        holder.listener.onCommandSent(commandType, message);
    }

    @Override
    public void onProgress(CommandType commandType,
                       ProgressMessage progressMessage, String message) {
        holder.listener.onProgress(commandType, progressMessage, message);
    }
}
