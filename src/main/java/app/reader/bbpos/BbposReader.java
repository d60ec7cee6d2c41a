/*
 * Adapts an audio-jack magnetic-stripe reader to the ReaderApi interface by driving a
 * SwiperController and turning its events into EmvTag response maps. Commands wait in
 * commandQueue, and processNextCommand runs one at a time under the commandRunning flag. The inner
 * callback answers the pending swipeHandler or ksnHandler, and several of its events then clear
 * the flag and call processNextCommand again, so the callback is what moves the queue forward.
 * initReader must run before any command can reach the controller, and release tears it down.
 * Firmware and raw commands are refused at once through sendError.
 */
package app.reader.bbpos;

import android.content.Context;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;

import device.reader.BaseDeviceManager;
import device.reader.DeviceChannel;
import device.reader.HasDeviceType;
import device.reader.PinSettings;
import device.reader.ReaderApi;
import device.callback.DiscoveryListener;
import device.callback.ReaderCallback;
import com.cardreader.sdk.log.AppLog;
import device.protocol.CommandType;
import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ErrorCode;
import device.protocol.ReaderModel;
import device.protocol.ResponseCode;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State is held in public fields, so the outer methods and the inner callback read and change the
 * same queue, flag and handlers.
 */
public final class BbposReader extends BaseDeviceManager implements ReaderApi, HasDeviceType {

    private static final String TAG = "app.reader.bbpos.BbposReader";
    private static final String LOG_TAG = "BbposReader";

    /**
     * Each event that answers a caller sets its handler field to null afterwards, so a later event
     * cannot answer the same caller twice.
     */
    public class SwiperCallback implements SwiperController.b {

        @Override
        public void onSwiperHere(boolean present) {
            AppLog.log(LOG_TAG, "onSwiperHere::" + present);

            // With no statusHandler the event is only logged. When present is false, the handler
            // is told of the disconnect first and then gets the error.
            if (statusHandler != null) {
                if (present) {
                    statusHandler.onConnected();
                } else {
                    AppLog.log(TAG, "Swiper is in Invalid state.");
                    statusHandler.onDisconnected();
                    statusHandler.onError("Connected Device is not G4x");
                }
            }
        }

        @Override
        public void onNoDeviceDetected() {
            AppLog.log(LOG_TAG, "onNoDeviceDetected");
        }

        @Override
        public void onWaitingForDevice() {
            AppLog.log(LOG_TAG, "onWaitingForDevice");
        }


        @Override
        public void onTimeout() {
            AppLog.log(LOG_TAG, "onTimeout");
            // Only one handler gets the timeout, and ksnHandler is checked first. If both are set,
            // swipeHandler stays pending.
            if (ksnHandler != null) {
                sendError(CommandType.RetrieveKSN, ErrorCode.ReaderTimeout, ksnHandler);
                ksnHandler = null;
            } else if (swipeHandler != null) {
                sendError(CommandType.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, swipeHandler);
                swipeHandler = null;
            }
        }

        @Override
        public void onInterrupted() {
            AppLog.log(LOG_TAG, "onInterrupted");
            // Uses the same handler order as onTimeout, but it then releases the flag and pumps
            // the queue.
            if (ksnHandler != null) {
                sendError(CommandType.RetrieveKSN, ErrorCode.ReaderInterrupted, ksnHandler);
                ksnHandler = null;
            } else if (swipeHandler != null) {
                sendError(CommandType.WaitForMagneticCardSwipe, ErrorCode.ReaderInterrupted, swipeHandler);
                swipeHandler = null;
            }
            AppLog.log(TAG, "interrupted. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onError(String s) {
            AppLog.log(LOG_TAG, "onError::" + s);
            // The ErrorCode tag is chosen from currentCommand. For any other command the map is
            // built but no handler is called, and the flag is still released.
            var res = new EnumMap<EmvTag, Object>(EmvTag.class);
            res.put(EmvTag.ResponseCode, ResponseCode.Error);
            res.put(EmvTag.Command, currentCommand);
            res.put(EmvTag.ErrorDetails, s);
            if (currentCommand == CommandType.RetrieveKSN) {
                res.put(EmvTag.ErrorCode, ErrorCode.ERROR_READING_KSN);
                if (ksnHandler != null) {
                    ksnHandler.onResponse(res);
                }
            } else if (currentCommand == CommandType.WaitForMagneticCardSwipe) {
                res.put(EmvTag.ErrorCode, ErrorCode.ReaderGeneralError);
                if (swipeHandler != null) {
                    swipeHandler.onResponse(res);
                }
            }
            AppLog.log(TAG, "general device error. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onWaitingForCardSwipe() {
            AppLog.log(LOG_TAG, "onWaitingForCardSwipe");
            // Clearing the flag while the reader waits for a card lets a queued
            // StopWaitingForMagneticCardSwipe run. That branch in processNextCommand acts only
            // when the state is not STATE_IDLE.
            if (swipeHandler != null) {
                swipeHandler.onProgress(ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
            }
            AppLog.log(TAG, "waiting for swipe. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onCardSwipeDetected() {
            AppLog.log(LOG_TAG, "onCardSwipeDetected");
            if (swipeHandler != null) {
                swipeHandler.onProgress(ProgressMessage.SwipeDetected, "Swipe detected...");
            }
        }

        @Override
        public void onDecodeCompleted(HashMap<String, String> hashMap) {
            AppLog.log(LOG_TAG, "onDecodeCompleted");

            if (hashMap != null) {
                var s = new StringBuilder("{\n");
                // Only the keys are logged; the values hold card data.
                for (var s1 : hashMap.keySet()) {
                    s.append(s1).append("\n");
                }
                s.append("\n}");
                AppLog.log(TAG, s.toString());
            }
            // A null map is reported as ReaderGeneralError. Otherwise each optional key is copied
            // only when non-null, so a missing value leaves its tag out instead of storing null.
            // Example: a map holding only formatID, encTrack and ksn gives Command,
            // PackedEncryptedTrack, EncryptedTrack, FormatID, KSN and ResponseCode Success, with
            // no PAN tag.
            if (swipeHandler != null && hashMap == null) {
                sendError(CommandType.WaitForMagneticCardSwipe, ErrorCode.ReaderGeneralError, swipeHandler);
                swipeHandler = null;
            } else if (swipeHandler != null) {
                var res = new EnumMap<EmvTag, Object>(EmvTag.class);
                res.put(EmvTag.Command, CommandType.WaitForMagneticCardSwipe);
                // PackedEncryptedTrack is put unconditionally, unlike the tags below, even when
                // its three inputs are null.
                res.put(EmvTag.PackedEncryptedTrack, SwiperController.a(hashMap.get("formatID"), hashMap.get("encTrack"), hashMap.get("partialTrack")));
                if (hashMap.get("encTrack") != null) {
                    res.put(EmvTag.EncryptedTrack, hashMap.get("encTrack"));
                }
                if (hashMap.get("formatID") != null) {
                    res.put(EmvTag.FormatID, hashMap.get("formatID"));
                }
                if (hashMap.get("partialTrack") != null) {
                    res.put(EmvTag.PartialTrackData, hashMap.get("partialTrack"));
                }
                if (hashMap.get("track1Status") != null) {
                    res.put(EmvTag.Track1Status, hashMap.get("track1Status"));
                }
                if (hashMap.get("track2Status") != null) {
                    res.put(EmvTag.Track2Status, hashMap.get("track2Status"));
                }
                if (hashMap.get("ksn") != null) {
                    res.put(EmvTag.KSN, hashMap.get("ksn"));
                }
                if (hashMap.get("maskedPAN") != null) {
                    // The PAN tag receives the maskedPAN value, not a full card number.
                    res.put(EmvTag.PAN, hashMap.get("maskedPAN"));
                }
                if (hashMap.get("cardholderName") != null) {
                    res.put(EmvTag.CardHolderName, hashMap.get("cardholderName"));
                }
                if (hashMap.get("expiryDate") != null) {
                    res.put(EmvTag.CardExpDate, hashMap.get("expiryDate"));
                }
                res.put(EmvTag.ResponseCode, ResponseCode.Success);
                swipeHandler.onResponse(res);
                swipeHandler = null;
            }
            // The flag is released even when no swipeHandler was waiting.
            AppLog.log(TAG, "decode completed. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onGetKsnCompleted(String s) {
            AppLog.log(LOG_TAG, "onGetKsnCompleted::" + s);
            // Only answered while currentCommand is RetrieveKSN. TextUtils.isEmpty treats both
            // null and "" as empty, so either gives Error with ERROR_READING_KSN. ksnHandler is
            // cleared in both outcomes.
            if (currentCommand == CommandType.RetrieveKSN) {
                var res = new EnumMap<EmvTag, Object>(EmvTag.class);
                res.put(EmvTag.Command, CommandType.RetrieveKSN);
                if (!TextUtils.isEmpty(s)) {
                    res.put(EmvTag.KSN, s);
                    res.put(EmvTag.ResponseCode, ResponseCode.Success);
                } else {
                    res.put(EmvTag.ResponseCode, ResponseCode.Error);
                    res.put(EmvTag.ErrorCode, ErrorCode.ERROR_READING_KSN);
                }
                if (ksnHandler != null) {
                    ksnHandler.onResponse(res);
                }
                ksnHandler = null;
            }
        }

        @Override
        public void onDecodeError(SwiperController.DecodeResult decodeResult) {
            // Maps the five named decode results to their own error codes, and any other value to
            // the unknown code. Example: DECODE_CRC_ERROR logs "CRC error" and sends
            // G4X_DECODE_CRC_ERROR. The message text is only logged, never put in the response.
            if (swipeHandler != null) {
                String errorMessage = "";
                ErrorCode errorCode;
                if (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
                    errorMessage = "Swipe fail";
                    errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL) {
                    errorMessage = "Tap fail";
                    errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CRC_ERROR) {
                    errorMessage = "CRC error";
                    errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_COMM_ERROR) {
                    errorMessage = "Communication error";
                    errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                    errorMessage = "Card not supported";
                    errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                } else {
                    errorMessage = "Unknown decode error";
                    errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
                }
                AppLog.log(TAG, errorMessage);
                AppLog.log(TAG, "Swiper state = " + swiper.b());

                var res = new EnumMap<EmvTag, Object>(EmvTag.class);
                res.put(EmvTag.ResponseCode, ResponseCode.Error);
                res.put(EmvTag.ErrorCode, errorCode);
                res.put(EmvTag.Command, CommandType.WaitForMagneticCardSwipe);
                swipeHandler.onResponse(res);
                swipeHandler = null;
            }
            AppLog.log(TAG, "decode error. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onDevicePlugged() {
            AppLog.log(LOG_TAG, "onDevicePlugged");

            // The controller's e() is called only when the state is STATE_IDLE. An
            // IllegalStateException from either call goes to statusHandler as an error instead of
            // propagating, and the flag is released in both cases.
            try {
                if ((swiper != null) &&
                        swiper.b() == SwiperController.a.STATE_IDLE) {
                    swiper.e();
                }
            } catch (IllegalStateException e) {
                AppLog.log(TAG, "Invalid state");
                if (statusHandler != null) {
                    statusHandler.onError("Swiper is in invalid state.");
                }
            }
            AppLog.log(TAG, "device plugged in. clearing command running flag");
            commandRunning.set(false);
            processNextCommand();
        }

        @Override
        public void onDeviceUnplugged() {
            AppLog.log(LOG_TAG, "onDeviceUnplugged");

            // The queue is emptied, so commands meant for the removed device do not run after a
            // replug. processNextCommand is not called because there is nothing left to run.
            if (statusHandler != null) {
                statusHandler.onDisconnected();
            } else {
                AppLog.log(TAG, "Swiper is in Invalid state.");
            }
            AppLog.log(TAG, "device disconnected. clearing command running flag and command queue");
            commandRunning.set(false);
            commandQueue.clear();
        }
    }

    /**
     * Null until initReader creates it and again after release. Every command path checks it
     * before use.
     */
    public SwiperController swiper;
    /**
     * True while a command is in flight. It stays true after a command that started reader work,
     * until a callback releases it.
     */
    public final AtomicBoolean commandRunning = new AtomicBoolean(false);
    /**
     * Bounded at 20 entries, which also caps how deep processNextCommand can recurse.
     */
    public final ArrayBlockingQueue<CommandType> commandQueue = new ArrayBlockingQueue<>(20);
    /**
     * Read by onError and onGetKsnCompleted to decide which handler and error code apply.
     */
    public CommandType currentCommand;
    public DeviceStatusHandler statusHandler;
    public ReaderCallback swipeHandler;
    public ReaderCallback ksnHandler;
    /**
     * Static, so it is shared by every instance of this class.
     */
    public static DeviceManager deviceManager;

    /**
     * The constructor only logs and creates no controller, so initReader is still required.
     */
    public BbposReader() {
        AppLog.log(TAG, "BBPOS API version::" + "4.3.13");
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Accepts every device, including null.
     */
    @Override
    public Boolean checkDevice(Device device) {
        return true;
    }

    /**
     * No scan takes place. One fixed audio-jack device is reported and completion is signalled
     * synchronously, in that order, so discoveryListener must be non-null.
     */
    @Override
    public void discoverDevices(Context context, Boolean debugMode, DiscoveryListener discoveryListener) {
        discoveryListener.onDeviceDiscovered(new Device(ReaderModel.G4x, ConnectionType.AudioJack, "G4x", "Audio Jack"));
        discoveryListener.onDiscoveryComplete();
    }

    // Runs the next queued command unless one is already running.
    public final void processNextCommand() {
        // getAndSet claims the flag atomically, so of two concurrent callers only one proceeds.
        // The two branches that start reader work return with the flag still true. Every other
        // path falls through and releases it. Example: for a queue [WaitForMagneticCardSwipe,
        // StopWaitingForMagneticCardSwipe] with an idle state, f() is called and the method
        // returns. Later onWaitingForCardSwipe releases the flag and re-enters, and if the state
        // is then not STATE_IDLE, g() runs.
        if (commandRunning.getAndSet(true)) {
            AppLog.log(TAG, "unable to execute next command. command already running");
            return;
        }
        try {
            // poll returns null on an empty queue. Nothing runs, and the flag is released below.
            CommandType command = commandQueue.poll();
            AppLog.log(TAG, "about to execute command: " + command);
            if (command != null) {
                if (this.swiper != null) {
                    SwiperController.a state = swiper.b();
                    switch (command) {
                        case WaitForMagneticCardSwipe:
                            if (SwiperController.a.STATE_IDLE == state) {
                                swiper.f();
                                return;
                            } else {
                                AppLog.log(TAG, "swiper not idle. not starting swiper");
                            }
                            break;
                        case StopWaitingForMagneticCardSwipe:
                            if (SwiperController.a.STATE_IDLE != state) {
                                swiper.g();
                                return;
                            } else {
                                AppLog.log(TAG, "swiper idle. not stopping swiper");
                            }
                            break;
                        default:
                            AppLog.log(TAG, "no action for command. clearing command running flag");
                            break;
                    }
                } else {
                    // The error is sent to swipeHandler for whatever command was polled, even a
                    // non-swipe command.
                    AppLog.log(TAG, "swiperController is not initialized");
                    sendError(command, ErrorCode.ReaderNotInitialized, swipeHandler);
                    swipeHandler = null;
                }
            }
        } catch (IllegalStateException e) {
            // An IllegalStateException from the controller is logged and swallowed, and the flag
            // is still released.
            AppLog.log(TAG, "illegal state exception: " + e.toString());
        }
        commandRunning.set(false);
        // Each recursive call removes one entry, so for commands that start nothing the depth is
        // at most the queue size, 20.
        if (commandQueue.size() > 0) {
            processNextCommand();
        }
    }

    @Override
    public boolean initReader(Context context, DeviceStatusHandler deviceStatusHandler) {
        // A null context returns false and changes nothing. The controller is created and
        // configured only once. Later calls reuse it but still replace statusHandler.
        if (context != null) {
            if (this.swiper == null) {
                SwiperController.a(context.getApplicationContext(), new SwiperCallback());
                this.swiper = SwiperController.h();
                if (this.swiper != null) {
                    this.swiper.a(true);
                    this.swiper.b(false);
                    this.swiper.c(-1.0d);
                    this.swiper.a(0.6d);
                    this.swiper.b(0.6d);
                }
            }
            if (this.swiper != null) {
                AppLog.log(TAG, "initReader: Swiper state = " + this.swiper.b());
                // As in onDevicePlugged, e() is called only from the STATE_IDLE state.
                if (this.swiper.b() == SwiperController.a.STATE_IDLE) {
                    this.swiper.e();
                }
            }
            this.statusHandler = deviceStatusHandler;
            return true;
        }
        return false;
    }

    @Override
    public ReaderApi getReader() {
        return this;
    }

    @Override
    public DeviceChannel getState() {
        return connection;
    }

    @Override
    public PinSettings getSettings() {
        return settings;
    }

    @Override
    public void release(ReleaseHandler cb) {
        // The flag and queue are reset before the controller is touched, so later callbacks find
        // nothing stale to run.
        commandRunning.set(false);
        commandQueue.clear();
        if (this.swiper != null) {
            // g() is called only when the state is not STATE_IDLE, and always before a().
            if (swiper.b() != SwiperController.a.STATE_IDLE) {
                swiper.g();
            }
            swiper.a();
            // Nulling swiper makes the next initReader build a fresh controller.
            swiper = null;
        }
        if (statusHandler != null) {
            statusHandler.onDisconnected();
        }
        // statusHandler hears onDisconnected before it is dropped. cb must be non-null, since
        // done() is called unconditionally.
        statusHandler = null;
        cb.done();
    }

    @Override
    public void reset() {

    }

    @Override
    public void updateFirmware(String command, ReaderCallback cb) {
        // Answered synchronously with NOT_SUPPORTED_BY_READER, and the reader is never contacted.
        sendError(CommandType.UpdateFirmware, ErrorCode.NOT_SUPPORTED_BY_READER, cb);
    }

    @Override
    public void enableFirmwareUpdateMode(ReaderCallback cb) {
        sendError(CommandType.EnableFirmwareUpdateMode, ErrorCode.NOT_SUPPORTED_BY_READER, cb);
    }

    @Override
    public void sendCommand(String command, ReaderCallback cb) {
        // The raw command string is passed through as the command in the error reply.
        sendError(command, ErrorCode.NOT_SUPPORTED_BY_READER, cb);
    }

    @Override
    public void resume() {

    }

    @Override
    public ReaderModel getType() {
        // A fixed model that matches the device reported by discoverDevices.
        return ReaderModel.G4x;
    }

}
