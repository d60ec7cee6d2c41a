/*
 * Adds Android headset and audio-focus handling to the base communication controller. initialize
 * registers a headset receiver on its own handler thread. release unregisters it, stops that
 * thread and abandons focus before releasing the base. Each enqueueFrame requests audio focus
 * first. Headset events, focus loss and enqueueFrame all synchronize on this instance, and an
 * unplug or a focus loss resets playback and recording through resetAudioState.
 */
package comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import audio.comm.setting.AudioCommParam;
import app.log.DebugLogger;

public class AudioCommController extends CommController {

    public HeadsetReceiver headsetReceiver = null;
    /**
     * Handler over handlerThread's looper, so the headset receiver's callbacks run on that thread.
     */
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    public int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Listener from the latest focus request, stored as Object and cast where used; null before
     * the first request and after release.
     */
    public Object audioFocusListener = null;

    /**
     * Returns -7 when not open, -9 when focus is refused, and otherwise the base result.
     */
    @Override
    public synchronized int enqueueFrame(byte type, byte[] data) {
        if (false == opened) {
            return -7;
        }

        boolean result = true;
        // Below API level 8, result stays true and the frame is enqueued without any focus
        // request.
        if (sdkVersion >= 8) {
            // Any earlier listener is abandoned before a fresh one requests music-stream focus. On
            // a grant, output is restored without a flush.
            if (null != audioFocusListener) {
                audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)audioFocusListener);
            }
            audioFocusListener = new AudioFocusListener(this);
            result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                    (AudioManager.OnAudioFocusChangeListener)audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result) {
                updateOutput(false);
            }
        }
        if (result) {
            return super.enqueueFrame(type, data);
        } else {
            return -9;
        }
    }

    @Override
    public int initialize(AudioCommParam config, Context context, Listener listener, CommMode mode) {
        final int rtn = super.initialize(config, context, listener, mode);
        // Headset monitoring is set up only when the base initialization returns 0.
        if (0 == rtn) {
            handlerThread = new HandlerThread("Morgan.CCommControllerEx.HeadsetThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            final Handler temp = handler;
            HeadsetReceiver r = null;
            try {
                HeadsetReceiver receiver = new HeadsetReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_HEADSET_PLUG);
                filter.addAction(Intent.ACTION_MEDIA_BUTTON);
                // The highest priority puts this receiver ahead of lower-priority ones for the
                // ordered media-button broadcast, so its abortBroadcast can stop it.
                filter.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(receiver, filter, null, temp);
                r = receiver;
            } catch (Exception e) {
                e.printStackTrace();
                handlerThread.getLooper().quit();
                handler = null;
                handlerThread = null;
            }
            headsetReceiver = r;
        }
        return rtn;
    }

    @Override
    public void release() {
        // Receiver and thread are torn down only when registration succeeded; the join waits at
        // most 10 seconds.
        if (null != headsetReceiver) {
            try {
                context.unregisterReceiver(headsetReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != handlerThread) {
                handlerThread.getLooper().quit();
                try {
                    handlerThread.join(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            handler = null;
            handlerThread = null;
            headsetReceiver = null;
        }

        if (sdkVersion >= 8) {
            if (null != audioFocusListener) {
                audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)audioFocusListener);
                audioFocusListener = null;
            }
        }

        super.release();
    }

    /**
     * Sets volume from playThread.volume, whereas updateOutput uses outputVolume. Decoder buffers
     * are released whether or not a record thread exists.
     */
    public static void resetAudioState(AudioCommController controller) {
        if (null != controller.playThread) {
            controller.playThread.setVolume(controller.playThread.volume, controller.playThread.volume);
            controller.playThread.reset();
            controller.playThread.flush();
        }

        if (null != controller.decodeThread) {
            if (null != controller.decodeThread.recordThread) {
                controller.decodeThread.recordThread.pause();
                controller.decodeThread.releaseBuffers();
            }
            controller.decodeThread.releaseBuffers();
        }
    }

    /**
     * Calls flush only when asked, then applies outputVolume, commits playback and resumes
     * recording.
     */
    public final void updateOutput(boolean flush) {
        if (null != playThread) {
            if (flush) {
                playThread.flush();
            }
            playThread.setVolume(playThread.outputVolume, playThread.outputVolume);
            playThread.commit();
        }

        if (null != decodeThread) {
            if (null != decodeThread.recordThread) {
                decodeThread.recordThread.resumeRecording();
            }
        }
    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Plug intents lacking either the state or the microphone extra are ignored.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.hasExtra("state") == false
                        || intent.hasExtra("microphone") == false) {
                    return;
                }
                // Locks the controller, the same monitor used by enqueueFrame and
                // AudioFocusListener.
                synchronized (AudioCommController.this) {
                    int state = intent.getIntExtra("state", 0);
                    // A state of 1 means plugged; any other value is handled as an unplug.
                    if (state == 1) {
                        if (opened) {
                            if (null != listenHandler) {
                                listenHandler.obtainMessage(7)
                                        .sendToTarget();
                            }
                            updateOutput(true);
                        }
                        DebugLogger.getInstance().log("I-CCommControllerEx.txt", "device plugged.");
                    } else {
                        if (opened) {
                            if (null != listenHandler) {
                                // The unplug notification is queued first. The listen handler then
                                // gets message 6 with code -10, then message 8, before pending
                                // messages are cleared and audio is reset.
                                notifyQueue.offer(
                                        AudioCommController.this.new Notification(3, -1, -1, null), Long.MAX_VALUE);
                                listenHandler
                                        .obtainMessage(6, -10, 0, "No device detected.")
                                        .sendToTarget();
                                listenHandler.obtainMessage(8)
                                        .sendToTarget();
                            }
                            clearPendingMessages();
                            AudioCommController.resetAudioState(AudioCommController.this);
                        }
                        DebugLogger.getInstance().log("I-CCommControllerEx.txt", "device unplugged.");
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                // Consumes the media-button broadcast so lower-priority receivers do not get it.
                abortBroadcast();
                DebugLogger.getInstance().log("I-CCommControllerEx.txt", "media button.abortBroadcase.");
            }
        }
    }
}
