package app.audio.stream;

import audio.comm.setting.CommSetting;

public class ScaledRecordThread extends ControlledRecordThread {
	
	public ScaledRecordThread(CommSetting config) { super(config); }
	
	// A fifth of the frame length
	@Override
	public int getChunkSize() {
		// Truncates toward zero; a frameLength of 1024 gives 204.
		return (int) (this.frameLength * 0.2F);
	}
	
}
