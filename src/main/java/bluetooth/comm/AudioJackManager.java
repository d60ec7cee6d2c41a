/*
 * Adapts an AudioCommController to the manager interface: open and send calls go to the
 * controller, and its listener events are forwarded to one stored CommCallback. exchangeData2
 * sends a frame and arms a timeout on the main looper; onData and onError cancel it before passing
 * the reply or error on. The callback is replaced by an open that actually opens, by a non-null
 * send callback or by setCallback, and cleared by release. Open the channel before exchanging
 * data.
 */
package bluetooth.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import audio.comm.setting.AudioCommParam;
import comm.control.AudioCommController;
import comm.control.CommController;

import java.util.List;

/**
 * Manager for audio-jack readers: frames go out and come back through an AudioCommController
 * (tones played on the headset output, replies decoded from the microphone input). Only
 * half-duplex (master/slave) exchanges are possible over the jack.
 */
public class AudioJackManager extends CommunicationManagerBase implements CommController.Listener {

    /**
     * Set by the first getInstance with a context and not cleared here, so release keeps the same
     * object for reuse.
     */
    public static AudioJackManager instance = null;

    public Context context = null;
    public AudioCommController controller = new AudioCommController();
    /** Null selects the parameters of CommParams.xml, or the AudioCommParam defaults. */
    public AudioCommParam param = null;
    public CommCallback callBack = null;
    public CommunicationMode communicationMode = CommunicationMode.MODE_MASTERSLAVE;
    /**
     * Timeouts run on the main looper, so onTimeout arrives on the main thread whichever thread
     * sent the frame.
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public Runnable pendingTimeout = null;

    public AudioJackManager(Context ctx) {
        context = ctx;
    }

    /**
     * Returns the one instance; a null ctx before the first creation yields null.
     */
    public static synchronized AudioJackManager getInstance(Context ctx) {
        if (instance == null && ctx != null) {
            instance = new AudioJackManager(ctx);
        }
        return instance;
    }

    /**
     * Returns 0 when the channel is open, -10 without a wired headset, or the controller's
     * initialize code (-5 recorder, -6 player).
     */
    public synchronized int openDevice3(String btdevice, CommRequest atsParam, CommCallback callback, CommunicationMode mode) {
        // An open channel returns 0 before the new callback and mode are stored, so the first
        // caller's callback stays in place.
        if (controller.isOpen()) {
            return 0;
        }
        callBack = callback;
        communicationMode = mode;
        // This manager is the controller's listener, so events come back through the overrides
        // below.
        int ret = controller.open(param, context, this, CommController.CommMode.PRJ_COMM_F2F);
        // Closing when no headset is found keeps isOpen false, so the next call opens again
        // instead of returning 0 at once.
        if (ret == 0 && !controller.isHeadsetConnected()) {
            controller.close();
            ret = -10;
        }
        Log.d("AudioJackManager", "openDevice ret=" + ret);
        return ret;
    }

    public int openDevice2(String btdevice, CommCallback callback, CommunicationMode mode) {
        return openDevice3(btdevice, null, callback, mode);
    }

    public synchronized void closeDevice() {
        // Cancelling first stops an onTimeout from firing after the channel is closed.
        cancelTimeout();
        controller.close();
    }

    public int exchangeData3(List<Byte> data, long timeout) {
        // Uses the stored callback, so the reply goes to whoever opened the channel or last set
        // it.
        return exchangeData2(data, timeout, callBack);
    }

    /**
     * Sends one data frame; the reply comes to onReceive, or onTimeout when none arrives within
     * timeout ms. Returns the controller's code (-7 not open, -10 no headset).
     */
    public synchronized int exchangeData2(List<Byte> data, long timeout, CommCallback callback) {
        if (callback != null) {
            callBack = callback;
        }
        // Each element is unboxed; a null element throws NullPointerException before anything is
        // sent.
        byte[] frame = new byte[data.size()];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = data.get(i);
        }
        int ret = controller.sendData(frame);
        // A failed send or a timeout of 0 or less arms no timer. An earlier timer is cancelled
        // first: two sends 1000 ms apart with 3000 ms each give at most one onTimeout, 3000 ms
        // after the second.
        if (ret == 0 && timeout > 0) {
            cancelTimeout();
            pendingTimeout = new Runnable() {
                @Override
                public void run() {
                    // The field is cleared before calling back, and the callback is read at fire
                    // time, so one set after the send still gets the timeout.
                    pendingTimeout = null;
                    CommCallback cb = callBack;
                    if (cb != null) {
                        cb.onTimeout();
                    }
                }
            };
            timeoutHandler.postDelayed(pendingTimeout, timeout);
        }
        return ret;
    }

    public synchronized void cancelTimeout() {
        if (pendingTimeout != null) {
            timeoutHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    public void cancel2() {
        // The timer is stopped before the controller's cancelPending, so a cancelled exchange
        // reports no timeout.
        cancelTimeout();
        controller.cancelPending();
    }

    public CommCallback getCallback() {
        return callBack;
    }

    public void setCallback(CommCallback callback) {
        callBack = callback;
    }

    public void setParameter(String fileName, DownloadCallback callback) {
    }

    public int getCommunicationMode() {
        // Reports the mode stored by the last open that actually opened: 1 only for MODE_DUPLEX,
        // otherwise 0.
        return communicationMode == CommunicationMode.MODE_DUPLEX ? 1 : 0;
    }

    public DeviceType getDeviceType() {
        return DeviceType.AUDIOJACK;
    }

    public boolean isConnected() {
        // The headset check is needed because onDeviceUnplugged does not close the channel.
        return controller.isOpen() && controller.isHeadsetConnected();
    }

    public synchronized void release() {
        // Drops the callback but keeps the singleton, so getInstance returns this object and a new
        // open reuses it.
        closeDevice();
        callBack = null;
    }

    @Override
    public void onError(int errcode, String errmsg) {
        // Stopping the timer keeps an error from being followed by a timeout for the same
        // exchange.
        cancelTimeout();
        if (callBack != null) {
            callBack.onError(errcode, errmsg);
        }
    }

    @Override
    public void onMessage(byte[] data) {
    }

    @Override
    public void onData(byte[] data) {
        // Any received data ends the wait, whether or not it answers the last frame sent.
        cancelTimeout();
        if (callBack != null) {
            callBack.onReceive(data);
        }
    }

    @Override
    public void onDevicePlugged() {
    }

    @Override
    public void onDeviceUnplugged() {
    }

    @Override
    public void onCancel(byte[] data) {
    }

    @Override
    public void onSend(byte flags) {
        // Each send the controller reports becomes onSendOk; the flags byte is not passed on.
        if (callBack != null) {
            callBack.onSendOk();
        }
    }

    @Override
    public void onParameter(byte[] data) {
    }

    @Override
    public void onShutDown(byte[] data) {
    }
}
