/*
 * Variant of CommSetting with its own defaults for a null parameter object, a preamble sine
 * encoder and a ScaledRecordThread protocol; the signal decoder and decode thread are inherited.
 */
package audio.comm.setting;

import app.audio.stream.CommProtocol;
import app.audio.stream.ScaledRecordThread;
import audio.comm.decoder.Encoder;
import audio.comm.decoder.PreambleSineEncoder;

/**
 * MH音频口通信相关设置类
 */
public class MhCommSetting extends CommSetting{
	
	public MhCommSetting(AudioCommParam commParam) {
		super(commParam);
	}
	
	/**
	 * 根据AudioCommParam 应用当前通信设置,参数为null时使用MH的默认参数
	 * @param commParam 通信参数类
	 */
	@Override
	public void applySettings(AudioCommParam commParam) {
		
		// Null yields MH defaults, e.g. frame length 236, which passes the 64 minimum, plus send
		// volume 0.4 and send baud 2500. A non-null argument is used unchanged.
		if(commParam == null) {
			commParam = new AudioCommParam();
			commParam.frameLength = 236;
			commParam.sendVolume=0.4F;
			commParam.sendBaud = 2500;
			commParam.voltage = 0;
		} 
		
		super.applySettings(commParam);
	}

	
	/**
	 * The wave field is ignored here; the preamble sine encoder is always returned.
	 */
	@Override
	public Encoder createAudioDecoder() {	
		return new PreambleSineEncoder(this);
	}

	@Override
	public CommProtocol createProtocol() {
		return new ScaledRecordThread(this);
	}

}
