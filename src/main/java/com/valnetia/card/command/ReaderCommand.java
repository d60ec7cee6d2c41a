/*
 * Turns hex command text into bytes, sends it over a reader connection with a timeout, and acts as
 * that connection's callback. It translates each reply, progress code, timeout or transport error
 * into calls on a ResponseListener. execute checks the port's connection, opens the device first
 * when asked, then calls sendCommand. sendCommand stores the listener in callback before the
 * exchange, so the asynchronous onReceive, onProgress, onError and onTimeout can reach it.
 * Failures found before sending are reported to the listener passed in, and leave callback as it
 * was.
 */
package com.valnetia.card.command;

import bluetooth.comm.CommCallback;
import bluetooth.comm.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.cardreader.sdk.log.AppLog;
import device.protocol.CommandType;
import device.protocol.ErrorCode;
import com.common.util.data.text.hex.HexUtil;
import com.support.lang.text.LogHelper;

import java.util.List;

/**
 * Sends a command to the card reader and passes the reader's answers on to a {@link ResponseListener}.
 */
public class ReaderCommand extends ReaderConfig implements CommCallback {

    public final CommandType commandType;
    public final String command;
    /**
     * Held in milliseconds. The constructor multiplies the seconds it is given, so 30 becomes
     * 30000.
     */
    public final int timeoutMs;
    /**
     * Assigned by sendCommand only once the command text has parsed to at least one byte. The
     * connection callbacks all read it, so they rely on a send having reached that point.
     */
    public ResponseListener callback;

    public ReaderCommand(CommandType commandType, String command, int timeout) {
        super();
        this.commandType = commandType;
        this.command = command;
        timeoutMs = timeout * 1000;
    }

    /**
     * Sends the text given here, not the command field; execute passes the field. Every failure
     * goes to the callback argument. A result of 0 from exchangeData reports nothing here, because
     * the outcome comes later through this object's connection callbacks.
     */
    public final void sendCommand(String command, CommunicationManagerBase communicationManager, ResponseListener callback) {
        // Without a manager nothing can be sent, so the listener hears CardReaderNotConnected and
        // callback is left unchanged.
        if (communicationManager == null) {
            callback.onError(commandType, ErrorCode.CardReaderNotConnected, "", null);
            return;
        }

        // Spaces are removed first, so spaced and unspaced hex give the same byte list.
        List<Byte> apduList = HexUtil.hexToByteList(command.replaceAll(" ", ""));
        // A null or empty byte list is reported as InvalidParameters without touching the
        // connection.
        if (apduList != null && apduList.size() > 0) {


            callback.onCommandSent(commandType, command);
            // The connection callbacks read callback, so it is set before exchangeData hands this
            // object over as their target.
            this.callback = callback;

            AppLog.log("com.valnetia.card.command.ReaderCommand", LogHelper.builder("sendCmd::timeout").append(timeoutMs).toString());
            int sendresult = communicationManager.exchangeData(apduList, timeoutMs, this);
            // Any nonzero result is an immediate failure. -2 means CardReaderNotConnected. -3, -4,
            // -1 and any other nonzero value first report DeviceBusy progress, then
            // CardReaderBusy.
            switch (sendresult) {
                case -4:
                case -3:
                    // this.callback and callback are the same listener here, because it was just
                    // assigned.
                    this.callback.onProgress(commandType, ProgressMessage.DeviceBusy, null);
                    callback.onError(commandType, ErrorCode.CardReaderBusy, "", null);
                    break;
                case -2:
                    callback.onError(commandType, ErrorCode.CardReaderNotConnected, "", null);
                    break;
                case 0:
                    break;
                case -1:
                default:
                    this.callback.onProgress(commandType, ProgressMessage.DeviceBusy, null);
                    callback.onError(commandType, ErrorCode.CardReaderBusy, "", null);
                    break;
            }

        } else {
            callback.onError(commandType, ErrorCode.InvalidParameters, "", null);
        }
    }

    @Override
    public void onSendOk() {
        AppLog.log("q", "Send OK");
    }

    @Override
    public void onReceive(byte[] response) {
        AppLog.log("com.valnetia.card.command.ReaderCommand", LogHelper.builder("onReceive::data::").append(HexUtil.bytesToHex(response)).toString());

        try {
            // A reply shorter than two bytes throws here and ends in the catch below.
            ApduResponse apduResponse = new ApduResponse(response);
            ErrorCode errorCode = ErrorCode.fromHexString(apduResponse.statusWord);

            if ("9000".equals(apduResponse.statusWord) || errorCode == ErrorCode.CardNotYetValid
                    || errorCode == ErrorCode.RSAKeyNotFound || errorCode == ErrorCode.CardExpired) {

                callback.onResponse(commandType, apduResponse.responseBytes);
            } else {
                callback.onError(commandType, ErrorCode.fromHexString(apduResponse.statusWord), "Error Message: " + apduResponse.statusWord, apduResponse.responseBytes);
            }

        } catch (Exception e) {
            AppLog.logException("com.valnetia.card.command.ReaderCommand", e);
            callback.onError(commandType, ErrorCode.InvalidCommandResponse, "received empty response", null);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (ReaderCommand.class != obj.getClass()) {
            return false;
        }
        ReaderCommand that = (ReaderCommand) obj;
        if (commandType != that.commandType) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return commandType == null ? 0 : commandType.hashCode();
    }

    @Override
    public void onTimeout() {
        AppLog.log("q", "onTimeout");
        callback.onTimeout(commandType, "Timeout exceeded");
    }

    /**
     * Sends the command field through the port's readerConnection. A null command gives
     * InvalidParameters. A null port, a null connection or one that is not connected gives
     * CardReaderNotConnected. With openDeviceEligible set, the send happens inside the open
     * callback and only on OPEN_DEVICE_SUCCESS. Every other result, UNKNOWN included, is reported
     * as CardReaderNotConnected.
     */
    public void execute(boolean openDeviceEligible, AbstractLandiReader port, final ResponseListener callback) {

        if (command != null) {
            // Final so the anonymous listener below can use the same manager once the device has
            // opened.
            final CommunicationManagerBase finalManager = port == null ? null : port.readerConnection;
            if (finalManager == null || !finalManager.isConnected()) {
                callback.onError(commandType, ErrorCode.CardReaderNotConnected, "", null);
                return;
            } else if (openDeviceEligible) {
                AppLog.log("q", "openDevice::" + openDeviceEligible);
                port.openDevice(new AbstractLandiReader.OpenDeviceListener() {
                    @Override
                    public void onOpenResult(OpenDeviceResult openDeviceResult) {

                        switch (openDeviceResult) {
                            case OPEN_DEVICE_SUCCESS:
                                sendCommand(command, finalManager, callback);
                                break;
                            default:
                                callback.onError(commandType, ErrorCode.CardReaderNotConnected, "", null);
                                break;
                        }
                    }
                }, false);
            } else {
                sendCommand(command, finalManager, callback);
            }
        } else {
            callback.onError(commandType, ErrorCode.InvalidParameters, "", null);
        }
    }

    @Override
    public void onError(int errorInt, String msg) {
        AppLog.log("q", "onError::msgInt::" + errorInt + "::msg::" + msg);
        ErrorCode errorCode = ErrorCode.fromCode(errorInt);

        boolean ignoreERROR_CODE_EXCHANGE_DATA_FAILED_12 = ((12 == errorInt));
        if (ignoreERROR_CODE_EXCHANGE_DATA_FAILED_12) {
            return;
        }

        boolean translateERROR_CODE_SEND_DATA_FAILED = ((20 == errorInt));
        boolean ERROR_CODE_EXCHANGE_DATA_FAILED_17 = ((17 == errorInt));
        boolean ERROR_CODE_EXCHANGE_DATA_FAILED_16 = ((16 == errorInt));
        boolean ERROR_CODE_EXCHANGE_DATA_FAILED_15 = ((15 == errorInt));
        boolean ERROR_CODE_EXCHANGE_DATA_FAILED_14 = ((14 == errorInt));
        // -10 alone is not enough; both the number and the exact message must match.
        boolean incompleteResponse = (-10 == errorInt) && (msg.equals("usb device unpluged"));

        boolean portDisconnected = incompleteResponse || ERROR_CODE_EXCHANGE_DATA_FAILED_14 || ERROR_CODE_EXCHANGE_DATA_FAILED_15 || ERROR_CODE_EXCHANGE_DATA_FAILED_16 || ERROR_CODE_EXCHANGE_DATA_FAILED_17 || translateERROR_CODE_SEND_DATA_FAILED;

        if (portDisconnected) {
            errorCode = ErrorCode.CardReaderNotConnected;
        }

        callback.onError(commandType, errorCode, msg, null);
    }

    @Override
    public void onProgress(byte[] progress) {
        // Reads the listener stored by sendCommand.
        ResponseListener listener = callback;
        CommandType commandType = this.commandType;
        String strprog = HexUtil.bytesToHex(progress);

        ProgressMessage progressMessage = ProgressMessage.Unknown;
        AppLog.log("q", "onProgress: " + strprog);
        if (strprog.equalsIgnoreCase("c000")) {
            progressMessage = ProgressMessage.CardInserted;
        } else if (strprog.equalsIgnoreCase("c001")) {
            progressMessage = ProgressMessage.ApplicationSelectionStarted;
        } else if (strprog.equalsIgnoreCase("c002")) {
            progressMessage = ProgressMessage.ApplicationSelectionCompleted;
        } else if (strprog.equalsIgnoreCase("c003")) {
            progressMessage = ProgressMessage.FirstPinEntryPrompt;
        } else if (strprog.equalsIgnoreCase("c004")) {
            progressMessage = ProgressMessage.RetrytPinEntryPrompt;
        } else if (strprog.equalsIgnoreCase("c005")) {
            progressMessage = ProgressMessage.LasttPinEntryPrompt;
        } else if (strprog.equalsIgnoreCase("c006")) {
            progressMessage = ProgressMessage.PinEntryInProgress;
        } else if (strprog.equalsIgnoreCase("c007")) {
            progressMessage = ProgressMessage.PinEntrySuccessful;
        } else if (strprog.equalsIgnoreCase("c008")) {
            progressMessage = ProgressMessage.PinEntryFailed;
        } else if (strprog.equalsIgnoreCase("c009")) {
            progressMessage = ProgressMessage.PleaseRemoveCard;
        } else if (strprog.equalsIgnoreCase("c00a")) {
            progressMessage = ProgressMessage.ICCErrorSwipeCard;
        } else if (strprog.equalsIgnoreCase("c00b")) {
            progressMessage = ProgressMessage.SwipeErrorReswipeMagStripe;
        } else if (strprog.equalsIgnoreCase("c00c")) {
            progressMessage = ProgressMessage.PleaseInsertCard;
        } else if (strprog.equalsIgnoreCase("c00d")) {
            progressMessage = ProgressMessage.ContactlessTransactionRevertedToContact;
        } else if (strprog.equalsIgnoreCase("c00e")) {
            progressMessage = ProgressMessage.MultipleContactlessCardsDetected;
        } else if (strprog.equalsIgnoreCase("c00f")) {
            progressMessage = ProgressMessage.CardHolderPressedCancelKey;
        } else if (strprog.equalsIgnoreCase("c010")) {
            progressMessage = ProgressMessage.ErrorReadingContactlessCard;
        } else if (strprog.equalsIgnoreCase("c011")) {
            progressMessage = ProgressMessage.ContactlessCardStillInField;
        } else if (strprog.equalsIgnoreCase("c012")) {
            progressMessage = ProgressMessage.FirstEnterNewPINPrompt;
        } else if (strprog.equalsIgnoreCase("c013")) {
            progressMessage = ProgressMessage.ValidateNewPINPrompt;
        } else if (strprog.equalsIgnoreCase("c014")) {
            progressMessage = ProgressMessage.RetryEnterNewPINPrompt;
        } else if (strprog.equalsIgnoreCase("c015")) {
            progressMessage = ProgressMessage.PINChangeFailed;
        } else if (strprog.equalsIgnoreCase("c016")) {
            progressMessage = ProgressMessage.PINChangeEnded;
        } else if (strprog.equalsIgnoreCase("c017")) {
            progressMessage = ProgressMessage.ContactlessInterfaceFailedTryContact;
        } else if (strprog.equalsIgnoreCase("c01a")) {
            progressMessage = ProgressMessage.PleaseSeePhone;
        } else if (strprog.equalsIgnoreCase("c01b")) {
            progressMessage = ProgressMessage.PresentCardAgain;
        } else if (strprog.equalsIgnoreCase("c018") || strprog.equalsIgnoreCase("c0fb")) {
            progressMessage = ProgressMessage.CardRemoved;
        } else if (strprog.equalsIgnoreCase("c0fc")) {
            progressMessage = ProgressMessage.CardBlocked;
        } else if (strprog.equalsIgnoreCase("c0fd")) {
            progressMessage = ProgressMessage.NotAuthorized;
        } else if (strprog.equalsIgnoreCase("c0fe")) {
            progressMessage = ProgressMessage.CompleteCardRemove;
        } else if (strprog.equalsIgnoreCase("c0ff")) {
            progressMessage = ProgressMessage.PleaseRemoveCard;
        } else if (strprog.equalsIgnoreCase("c0fa")) {
            progressMessage = ProgressMessage.InsertOrSwipeCard;
        } else {
            if (strprog.equalsIgnoreCase("c0e0")) {
                progressMessage = ProgressMessage.TransactionVoid;
            } else if (strprog.equalsIgnoreCase("c0e1")) {
                progressMessage = ProgressMessage.CardReadOkRemoveCard;
            } else if (strprog.equalsIgnoreCase("c0f8")) {
                progressMessage = ProgressMessage.ProcessingTransaction;
            } else if (strprog.equalsIgnoreCase("c0e2")) {
                progressMessage = ProgressMessage.CardHolderBypassedPIN;
            } else if (strprog.equalsIgnoreCase("c0e3") || strprog.equalsIgnoreCase("c0e6")) {
                progressMessage = ProgressMessage.NotAccepted;
            } else if (strprog.equalsIgnoreCase("c0e4")) {
                progressMessage = ProgressMessage.ProcessingDoNotRemoveCard;
            } else if (strprog.equalsIgnoreCase("c0e5")) {
                progressMessage = ProgressMessage.Authorizing;
            } else if (strprog.equalsIgnoreCase("c0e7") || strprog.equalsIgnoreCase("c0ea")) {
                progressMessage = ProgressMessage.NotAcceptedRemoveCard;
            } else if (strprog.equalsIgnoreCase("c0e8")) {
                progressMessage = ProgressMessage.CardError;
            } else if (strprog.equalsIgnoreCase("c0e9")) {
                progressMessage = ProgressMessage.CardErrorRemoveCard;
            } else if (strprog.equalsIgnoreCase("c0eb")) {
                progressMessage = ProgressMessage.Cancelled;
            } else if (strprog.equalsIgnoreCase("c0ec")) {
                progressMessage = ProgressMessage.CancelledRemoveCard;
            } else if (strprog.equalsIgnoreCase("c0ed")) {
                progressMessage = ProgressMessage.TransactionVoid;
            } else if (strprog.equalsIgnoreCase("c0ee")) {
                progressMessage = ProgressMessage.TransactionVoidRemoveCard;
            } else if (strprog.equalsIgnoreCase("c0ef")) {
                progressMessage = ProgressMessage.UnknownAID;
            }
        }
        AppLog.log("getEnum", "getEnum::message::" + strprog + "::returnMessage::" + progressMessage.toString());
        listener.onProgress(commandType, progressMessage, strprog);
    }

    /**
     * ResponseForwarder compares this text, unchanged, against specific commands.
     */
    public String getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return commandType.toString();
    }

}
