/*
 * Holds the audio-port communication parameters as public fields with defaults, which
 * CommSetting.applySettings copies into the settings it applies; clone gives a field-by-field
 * copy.
 */
package audio.comm.setting;

import app.log.DebugLogger;

/**
 * 音频口通信参数
 */
public class AudioCommParam implements Cloneable {
	/** 波形：0方波，1正弦波  ,默认为正弦波*/
	public int wave= 1;
	/** 发送码率,默认为3675 */
	public short sendBaud = 3675;
	/** 发送音量，默认为1.0 */
	public float sendVolume=1.0F;
	/** 接收码率,默认为3675 */
	public short recvBaud=3675;
	/** 音频源，默认为1 */
	public int audioSource=1;
	/** 信噪比，默认为1500 */
	public short voltage=1500;
	/** 数据帧长度，默认为256字节 */
	public short frameLength=256;
	/** 放音采样率*/
	public int playSampleFrequency=44100;
	/**录音采样率 */
	public int recordSampleFrequency=44100;
	
	@Override
	public AudioCommParam clone(){
		try {
			// Every field is a primitive, so the shallow copy from Object.clone is already a full,
			// independent copy. Because the class implements Cloneable, Object.clone does not
			// throw here, so the null return below is not reached through it.
			return (AudioCommParam) super.clone();
		} catch(CloneNotSupportedException ex) {
			DebugLogger.getInstance().log("I-AudioCommParam.txt", "AudioCommParam : clone throw CloneNotSupportedException = "+ex.getMessage());
			return null;
		}
		
	}
	
	public String toString() {
		return super.toString() + 
				" { wave = " + wave +
				" sendBaud = " + sendBaud
				+ " sendVolume = " + sendVolume
				+ " recvBaud = " + recvBaud
				+ " audioSource = " + audioSource
				+ " voltage = "+voltage 
				+ " frameLength = "+frameLength
				+" playSampleFrequency = "+playSampleFrequency
				+" recordSampleFrequency = "+recordSampleFrequency
				+ " } ";
	}
	
}
