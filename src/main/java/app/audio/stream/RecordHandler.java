/*
 * An Android Handler bound to the given Looper; each override only calls the Handler method it
 * overrides, so it behaves as a plain Handler.
 */
package app.audio.stream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RecordHandler extends Handler {
	
	public RecordHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
