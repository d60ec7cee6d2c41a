/*
 * Stops its thread at most once by setting the inherited stop flag and interrupting it, and reads
 * frames by polling the inherited frame queue.
 */
package app.audio.stream;

import audio.comm.setting.CommSetting;

public class ControlledRecordThread extends CommProtocol {
	
	public ControlledRecordThread(CommSetting config) {
		super(config);
	}

	@Override
	public boolean isActive() {
		return super.isActive();
	}

	@Override
	public boolean stop() {
		synchronized (stopLock) {
		if (!stopped) {
			stopped = true;
			interrupt();
		}

		// Entering and leaving this monitor blocks stop until any code synchronized on this object
		// lets go.
		synchronized (this) {
		}
			return true;
		}
	}

	@Override
	public CommProtocol.FrameData readFrame() {
		return this.frameQueue.poll(0);
	}
}
