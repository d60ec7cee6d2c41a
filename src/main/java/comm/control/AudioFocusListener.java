/*
 * Handles every kind of focus loss, whether transient, duckable or permanent, under the
 * controller's lock and only while it is open. It reports error -9 to the listen handler, clears
 * pending messages, resets audio and abandons its own focus request. Focus gains and other changes
 * are ignored.
 */
package comm.control;

import android.media.AudioManager;

import app.log.DebugLogger;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final AudioCommController controller;

    public AudioFocusListener(AudioCommController controller) {
        this.controller = controller;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // No case handles focus gain; output comes back through the next enqueueFrame, which
        // requests focus again.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized (controller) {
                    DebugLogger.getInstance().log("I-CCommControllerEx.txt", "AudioFocus Loss.");
                    if (controller.opened) {
                        if (null != controller.listenHandler) {
                            controller.listenHandler
                                    .obtainMessage(6, -9, 0, "Can't keep holding the AudioFocus.")
                                    .sendToTarget();
                        }
                        controller.clearPendingMessages();
                        AudioCommController.resetAudioState(controller);

                        if (null != controller.audioManager) {
                            controller.audioManager.abandonAudioFocus(this);
                        }
                    }
                }
                break;
        }
    }
}
