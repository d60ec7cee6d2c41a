/*
 * Builds the settings objects used for audio communication. When the caller passes null,
 * parameters come from a classpath XML resource through CommParamLoader2 reading the "audio"
 * element. If no phone entry there matches the device, the loader gives null and the setting falls
 * back to its own defaults.
 */
package audio.comm.setting;

import android.os.Build;

import app.log.DebugLogger;

/**
 * 通信设置工厂类
 * 
 */
public class CommSettingFactory {
	
	/** 读取当前手机型号信息*/
	static {
		String brand = Build.BRAND;
		String model = Build.MODEL;
		String manufacturer = Build.MANUFACTURER;
	}
	
	
	/**
	 * 创建F2F CommSetting
	 * @param param 在xml加载后进行动态设置的参数
	 * @return
	 */
	public static CommSetting createSetting(AudioCommParam param) {		
		DebugLogger.getInstance().log("I-CSettingFactory.txt", "F2FCreate argument = "+param);
		// A non-null argument skips the XML entirely and is applied as given.
		if(param == null){
			String path="com/landicorp/robert/comm/setting/CommParams.xml";
			DebugLogger.getInstance().log("I-CSettingFactory.txt", "F2FCreate path = "+path);
			AudioCommParam tempClass = new CommParamLoader2<AudioCommParam>("audio").loadFromResource(path);
			param = tempClass;
		}	
		
			CommSetting setting = new CommSetting(param);
			DebugLogger.getInstance().log("I-CSettingFactory.txt", "F2FCreate setting = "+setting);
			return setting;
	}

	
	/**
	 * 创建MH CommSetting
	 * @param param 在xml加载后进行动态设置的参数
	 * @return
	 */
	public static CommSetting createMhSetting(AudioCommParam param) {
	    if(param == null){
	    	// The MH path reads its own resource. A null load result then picks up MhCommSetting's
	    	// defaults, not the plain ones.
	    	String path= "com/landicorp/robert/comm/setting/MHCommParams.xml";
	        AudioCommParam tempClass = new CommParamLoader2<AudioCommParam>("audio").loadFromResource(path);
	        param = tempClass;
	    }
	    
			// Returned as CommSetting, so callers reach MH behaviour through the overridden
			// factory methods.
			MhCommSetting setting = new MhCommSetting(param);
			return setting;
	}

}
