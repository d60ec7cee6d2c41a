package com.bbpos.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import swiper.audio.ReaderConfig;
import swiper.audio.SwiperAudioReader;
import swiper.audio.ToneEncoder;

import java.util.HashMap;

/**
 * Stands in for BBPOS's SwiperController (com.bbpos.swiper, not served by any registry), with
 * only the members the project calls, under the names it calls them by. Each command runs the
 * project's own swiper.audio.SwiperAudioReader on a worker thread and turns the states it reports
 * into the listener's callbacks: e() asks whether a swiper is plugged in (the reply carries its
 * KSN, reported through onGetKsnCompleted as well), f() waits for a card swipe, g() stops the
 * running command, a() deletes the controller.
 */
public class SwiperController {

    public enum DecodeResult {
        DECODE_SUCCESS,
        DECODE_SWIPE_FAIL,
        DECODE_TAP_FAIL,
        DECODE_CRC_ERROR,
        DECODE_COMM_ERROR,
        DECODE_CARD_NOT_SUPPORTED,
        DECODE_UNKNOWN_ERROR
    }

    /** Controller state. */
    public enum a {
        STATE_IDLE,
        STATE_WAITING_FOR_DEVICE,
        STATE_RECORDING,
        STATE_DECODING
    }

    /** Listener. */
    public interface b {
        void onCardSwipeDetected();
        void onDecodeCompleted(HashMap<String, String> hashMap);
        void onDecodeError(DecodeResult decodeResult);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onError(String s);
        void onGetKsnCompleted(String s);
        void onInterrupted();
        void onNoDeviceDetected();
        void onSwiperHere(boolean z);
        void onTimeout();
        void onWaitingForCardSwipe();
        void onWaitingForDevice();
    }

    public static SwiperController instance;

    public final Context context;
    public final b listener;
    public final Handler handler;
    public a state = a.STATE_IDLE;
    public SwiperAudioReader reader;
    public BroadcastReceiver headsetReceiver;
    public boolean fskRequired;
    public double swipeTimeout = -1;
    public double chargeUpTime = 0.6;
    public double ksnChargeUpTime = 0.6;

    public SwiperController(Context context, b listener) {
        this.context = context;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onReaderState(SwiperAudioReader.ReaderStatus.values()[msg.arg1], msg.obj);
            }
        };
    }

    /** Creates the controller. */
    public static void a(Context context, b listener) {
        instance = new SwiperController(context, listener);
    }

    /** The controller created by a(Context, b). */
    public static SwiperController h() {
        return instance;
    }

    /** Packs the track data of a swipe: format ID, encrypted track and partial track. */
    public static String a(String formatId, String encTrack, String partialTrack) {
        return String.valueOf(formatId) + ":" + String.valueOf(encTrack) + ":" + String.valueOf(partialTrack);
    }

    /** Detect headset plug and unplug. */
    public void a(boolean detectDeviceChange) {
        if (detectDeviceChange && headsetReceiver == null) {
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent.getIntExtra("state", 0) == 1) {
                        listener.onDevicePlugged();
                    } else {
                        if (reader != null) {
                            reader.running = false;
                        }
                        listener.onDeviceUnplugged();
                    }
                }
            };
            context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    /** Whether a format ID must be set first (kept; the swiper here needs none). */
    public void b(boolean fskRequired) {
        this.fskRequired = fskRequired;
    }

    /** Swipe timeout in seconds; a negative value waits until stopped. */
    public void c(double timeout) {
        swipeTimeout = timeout;
    }

    /** Charge-up time before a swipe, in seconds. */
    public void a(double seconds) {
        chargeUpTime = seconds;
    }

    /** Charge-up time before a KSN request, in seconds. */
    public void b(double seconds) {
        ksnChargeUpTime = seconds;
    }

    public a b() {
        return state;
    }

    /** Is a swiper here? */
    public void e() {
        run(ToneEncoder.Command.IS_SWIPER_HERE, ksnChargeUpTime, 5.0);
    }

    /** Start the swiper: wait for a card swipe. */
    public void f() {
        run(ToneEncoder.Command.ENABLE_SWIPE, chargeUpTime, swipeTimeout);
    }

    /** Stop the running command. */
    public void g() {
        if (state == a.STATE_IDLE || reader == null) {
            throw new IllegalStateException("swiper is idle");
        }
        reader.running = false;
    }

    /** Delete the controller. */
    public void a() {
        if (reader != null) {
            reader.running = false;
        }
        if (headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        if (instance == this) {
            instance = null;
        }
    }

    public void run(ToneEncoder.Command command, double minTime, double maxTime) {
        if (state != a.STATE_IDLE) {
            throw new IllegalStateException("swiper is busy: " + state);
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (!am.isWiredHeadsetOn()) {
            listener.onNoDeviceDetected();
            return;
        }
        state = a.STATE_WAITING_FOR_DEVICE;
        reader = new SwiperAudioReader(context, handler, command, false, minTime, maxTime, "", new ReaderConfig());
        Thread thread = new Thread(reader, "SwiperAudioReader");
        thread.setDaemon(true);
        thread.start();
    }

    @SuppressWarnings("unchecked")
    public void onReaderState(SwiperAudioReader.ReaderStatus status, Object results) {
        SwiperAudioReader current = reader;
        switch (status) {
            case RECORDING_INFO:
            case RECORDING_KSN:
                state = a.STATE_RECORDING;
                return;
            case RECORDING_CARD:
                state = a.STATE_RECORDING;
                listener.onWaitingForCardSwipe();
                return;
            case CARD_SWIPE_DETECTED:
                state = a.STATE_DECODING;
                listener.onCardSwipeDetected();
                return;
            default:
                break;
        }
        state = a.STATE_IDLE;
        reader = null;
        switch (status) {
            case SWIPER_OUTPUT_DETECTED:
                listener.onSwiperHere(true);
                listener.onGetKsnCompleted(current.ksn);
                break;
            case NO_SWIPER_DETECTED:
                listener.onSwiperHere(false);
                break;
            case DECODE_KSN_SUCCESS:
                listener.onGetKsnCompleted((String) results);
                break;
            case DECODE_CARD_SUCCESS:
                listener.onDecodeCompleted((HashMap<String, String>) results);
                break;
            case DECODE_CARD_FAIL:
                listener.onDecodeError((DecodeResult) ((HashMap<String, Object>) results).get("decoderResult"));
                break;
            case TIMEOUT:
                listener.onTimeout();
                break;
            case INTERRUPTED:
                listener.onInterrupted();
                break;
            default:
                listener.onError(status + (results instanceof String ? ": " + results : ""));
                break;
        }
    }
}
