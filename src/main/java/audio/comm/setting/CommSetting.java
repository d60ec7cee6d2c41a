/*
 * Holds the communication parameters actually in use, copied from an AudioCommParam by
 * applySettings, and builds the encoder, signal decoder, decode thread and protocol thread from
 * itself. MhCommSetting overrides applySettings and some of the factories.
 */
package audio.comm.setting;

import android.os.Handler;

import com.landicorp.robert.comm.decode.SquareDecode;

import app.audio.stream.CommProtocol;
import app.audio.stream.ControlledRecordThread;
import app.audio.stream.DecodeThread;
import audio.comm.decoder.Encoder;
import audio.comm.decoder.SineEncoder;
import audio.comm.decoder.SquareEncoder;
import audio.comm.signal.Decoder;

/**
 * 当前通信设置Bean
 */
public class CommSetting {
	
	//*****************************当前实际应用的通信参数******************************************//
	/** 当前实际应用的波形*/
	public int wave= 1;
	/** 当前实际应用的发送波特率 */
	public int sendBaudrate = 3675;
	/** 当前实际应用的发送采样率 */
	public int sendSampleRate= 44100;
	/** 当前实际应用的发送增益 */
	public float sendVolume= 1.0F;
	/** 当前实际应用的接收波特率 */
	public int recvBaudrate =  3675;
	/** 当前实际应用的接收采样率*/
	public int recvSampleRate=44100;
	/** 当前实际应用的信噪比 */
	public int voltage = 3300;
	/** 当前实发送际应用的声道数*/
	public int sendAudioChannel = 1;
	/** 当前实际接收应用的声道数*/
	public int recvAudioChannel = 2;
	/** 当前实际应用的数据帧长度  */
	public int frameLength= 256;
	/** 当前实际应用的音频源*/
	public int audioSource= 1;
	
	//**********************************以下为非通信参数的设置***************************************//
	
	/** 通信线程与主线程的消息中转Handler，默认为null */ 
	public Handler handler=null;
	
	/**
	 * applySettings is overridable and runs here, before any subclass field initializers. The
	 * field defaults above are overwritten except the two channel counts and handler, which
	 * applySettings does not touch.
	 */
	public CommSetting(AudioCommParam commParam) {
		applySettings(commParam);
	}
	
	/**
	 * 根据AudioCommParam 应用当前通信设置,参数为null时使用默认参数,
	 * 帧长度小于64时抛出IllegalArgumentException
	 * @param commParam 通信参数类
	 */
	public void applySettings(AudioCommParam commParam) {
		
		// A null argument gives AudioCommParam defaults, e.g. 3675 baud each way, frame length
		// 256, voltage 1500.
		if(commParam == null) {
			commParam = new AudioCommParam();
		}
		
		// Values below 64 are rejected and 64 itself is accepted. The check runs before any field
		// is copied, so a rejected call leaves the previous values in place.
		if(commParam.frameLength<64){
			throw new IllegalArgumentException("CSetting : initSetting argument param's framelength is too small,it should be larger than 64");
		}
		// The short parameter fields widen to int here.
		sendBaudrate = commParam.sendBaud;
		recvBaudrate = commParam.recvBaud;
		sendVolume=commParam.sendVolume;
		wave=commParam.wave;
		voltage=commParam.voltage;
		frameLength = commParam.frameLength;
		audioSource=commParam.audioSource;
		sendSampleRate=commParam.playSampleFrequency;
		recvSampleRate=commParam.recordSampleFrequency;
	}

	/**
	 * 生成音频解码器
	 * 方波：二进制解码器，解析高低二进制码<br/>
	 * 正弦波：电平解码器，转化为电平<br/>
	 * @return
	 */
	public Encoder createAudioDecoder() {		
		//正弦波
		if(wave != 0){	
			// Any nonzero wave, not only 1, selects the sine encoder.
			return new SineEncoder(this);
		} else { //自定义方波
			return new SquareEncoder(this);
		} 
	}
	
	/**
	 * 生成电平解码信号解码器
	 * @return
	 */
	public Decoder createSignalDecoder() {
		 // The signal decoder is the same whichever wave is set.
		 return new SquareDecode();
	}
	
	/**
	 * 根据参数信息返回对应的协议解析类对象
	 * @return
	 */
	public DecodeThread createProtocolHelper() {
		// Each call creates a new object bound to this setting, so later changes to these fields
		// are visible through it.
		return new DecodeThread(this);
	}
	
	
	/**
	 * 创建协议Thread,负责录放音,发送接受命令等
	 * @return
	 */
	public CommProtocol createProtocol() {
	   
		return new ControlledRecordThread(this);
	}
	
	public String toString() {
		String log = " setting: wave = "+wave+"; sendBaudrate = "+sendBaudrate+"; sendVolume = "+sendVolume+"; recvBaudrate = "+recvBaudrate
				+ "; ; voltage = "+voltage+"; AudioSource = "+audioSource + "; FrameLength = " + frameLength
				+ "; sendSampleRate = " + sendSampleRate +"; recvSampleRate = "+recvSampleRate;
		return super.toString()+log;
	}
}
