package sim.audio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.function.BooleanSupplier;

/**
 * Plugs a simulated audio-jack device into Robolectric's audio shadows: the app's AudioRecord
 * reads come from the device, and what the app writes to any AudioTrack goes to it.
 */
public final class AudioJackRig {

    public final AudioJackDevice device;
    public final Context context = RuntimeEnvironment.getApplication();
    public final ShadowAudioTrack.OnAudioDataWrittenListener listener;

    public AudioJackRig(AudioJackDevice device) {
        this.device = device;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return device.read(data, offset, size);
            }
        });
        listener = (track, data, format) -> device.hear(data, format.getEncoding(),
                track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
        ShadowAudioTrack.addAudioDataListener(listener);
        setHeadset(true);
    }

    public void detach() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        ShadowAudioRecord.clearSource();
    }

    public void setHeadset(boolean on) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(on);
    }

    /** Pulls the plug: the device goes quiet and the headset broadcast is sent. */
    public void unplug() {
        device.plugged = false;
        setHeadset(false);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0).putExtra("microphone", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
