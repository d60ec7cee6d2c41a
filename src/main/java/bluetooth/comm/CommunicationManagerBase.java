package bluetooth.comm;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.valnetia.card.command.AbstractReader;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base for the audio jack, Bluetooth and USB managers. The static members hold state shared by
 * every search, and createManager hands out the manager for one device type.
 */
public abstract class CommunicationManagerBase {
	
	/**
	* communication mode
	 */	
	public enum CommunicationMode { 
		MODE_MASTERSLAVE, 	/// half duplex
		MODE_DUPLEX;		/// full duplex
	}
	
	/**
	 * device type
	 */	
	public enum DeviceType {
		AUDIOJACK,			/// device type is audiojack
		BLUETOOTH,			/// device type is bluetooth
		USB_HID,			/// device type is usb hid
		USB_TLV				/// device type is usb tlv
	}
	
	/**
	 * search mode 
	 */	
	public enum SearchMode {
		AUDIOJACK,			/// search mode is audiojack only
		BLUETOOTH,			/// search mode is bluetooth only
		USB,				/// search mode is usb only
		AUDIOJACK_BLUETOOTH,	/// search mode is audiojack and bluetooth
		AUDIOJACK_USB,			/// search mode is audiojack and usb
		BLUETOOTH_USB,			/// search mode is bluetooth and usb
		AUDIOJACK_BLUETOOTH_USB,/// search mode is audiojack and bluetooth and usb
	}
	
	/**
	 * device search callback interface
	 */	
	public static interface DeviceListener {
	}

	/**
	 * bluetooth scan range, reset to the full short range when no search is running
	 */
	public static short rangeMin = -32768;
	public static short rangeMax = 32767;

	/**
	 * Context and listener of the latest search. Both searchDevices and searchSelected overwrite
	 * them on every call with non-null arguments.
	 */
	public static Context ctx = null;
	/**
	* device search callback variable
	 */
	public static DeviceListener dsl = null;
	/**
	 * While true, searchDevices keeps the current scan range instead of resetting it.
	 * searchDevices clears it before returning, on the -4 path as well as the normal path.
	 */
	public static boolean searching = false;
	/**
	* search devices, search device may long time block.
	* @param listerner
	* @param searchMode
	* @param context
	* @param timeout
	* @return 0 on success, -4 if the context or the listener is null
	*/
	// 蓝牙 usb 扫描
	public static synchronized int searchDevices(DeviceListener listerner, SearchMode searchMode, Context context, long timeout) {
		// All static search methods share the class lock, so stopSearch waits until a running
		// searchDevices returns; the nested searchSelected call re-enters the same lock.
		Log.d("CommunicationManagerBase", "search Devices -- 1... mode:" + searchMode);
		if (context == null || listerner == null) {
			Log.e("CommunicationManagerBase", "search Devices--ctx==null||dsl==null");
			searching = false;
			return -4;
		}
		// The range is restored to the full short span (-32768..32767) unless a search is marked
		// running, and is then pushed to the Bluetooth manager before any discovery starts.
		if(!searching){
			rangeMin = -32768;
			rangeMax = 32767;
		}
		// The Bluetooth manager is obtained here even for USB-only mode, so the range is set on it
		// in every mode.
		BluetoothCommManager.getInstance2(context).setRange(rangeMin, rangeMax);
		ctx = context;
		// Every report below casts the listener to AbstractReader, so the listener must be one or
		// the first report throws ClassCastException.
		dsl = listerner;
		if (searchMode == SearchMode.USB) {
			UsbTlvManager usbTlvManager = UsbTlvManager.getInstance(context);
			// A null map reports no USB devices, but completion is still signalled. Each entry
			// becomes a USB_TLV DeviceInfo with key and value passed through unchanged.
			Map map = usbTlvManager.discoverDevices();
			if (null != map) {
				Iterator iter = map.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					Log.d("CommunicationManagerBase", "Key = " + key + ", Value = "
							+ val);
					DeviceInfo info = new DeviceInfo();
					info.type = DeviceType.USB_TLV;
					info.value = val;
					info.key = key;
					((AbstractReader) dsl).reportDetectedDevice(info);
				}
			}
			((AbstractReader) dsl).notifyDiscoveryComplete();
		} else if (searchMode == SearchMode.AUDIOJACK) {
			searchSelected(listerner, true, false, timeout, context);
		} else if (searchMode == SearchMode.BLUETOOTH) {
			searchSelected(listerner, false, true, timeout, context);
		} else if (searchMode == SearchMode.AUDIOJACK_BLUETOOTH) {
			searchSelected(listerner, true, true, timeout, context);
		} else if (searchMode == SearchMode.AUDIOJACK_USB) {
			// USB devices are reported first; searchSelected then handles the audio jack and the
			// completion notice, so completion is signalled there and not in this branch.
			UsbTlvManager usbTlvManager1 = UsbTlvManager.getInstance(context);
			Map map1 = usbTlvManager1.discoverDevices();
			if (null != map1) {
				Iterator iter = map1.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					Log.d("CommunicationManagerBase", "Key = " + key + ", Value = "
							+ val);
					DeviceInfo info = new DeviceInfo();
					info.type = DeviceType.USB_TLV;
					info.value = val;
					info.key = key;
					((AbstractReader) dsl).reportDetectedDevice(info);
				}
			}

			searchSelected(listerner, true, false, timeout, context);
		}else if (searchMode == SearchMode.BLUETOOTH_USB) {
			UsbTlvManager usbTlvManager2 = UsbTlvManager.getInstance(context);
			Map map2 = usbTlvManager2.discoverDevices();
			if (null != map2) {
				Iterator iter = map2.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					Log.d("CommunicationManagerBase", "Key = " + key + ", Value = "
							+ val);
					DeviceInfo info = new DeviceInfo();
					info.type = DeviceType.USB_TLV;
					info.value = val;
					info.key = key;
					((AbstractReader) dsl).reportDetectedDevice(info);
				}
			}

			searchSelected(listerner, false, true, timeout, context);
		}else if (searchMode == SearchMode.AUDIOJACK_BLUETOOTH_USB) {
			UsbTlvManager usbTlvManager3 = UsbTlvManager.getInstance(context);
			Map map3 = usbTlvManager3.discoverDevices();
			if (null != map3) {
				Iterator iter = map3.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					Log.d("CommunicationManagerBase", "Key = " + key + ", Value = "
							+ val);
					DeviceInfo info = new DeviceInfo();
					info.type = DeviceType.USB_TLV;
					info.value = val;
					info.key = key;
					((AbstractReader) dsl).reportDetectedDevice(info);
				}
			}

			searchSelected(listerner, true, true, timeout, context);
		}
		// Reached after every branch. A mode matching none of them, null included, returns 0 with
		// nothing reported and no completion notice.
		searching = false;
		return 0;
	}
	/**
	 * Reports a wired headset as an AUDIOJACK device when requested, then starts Bluetooth
	 * discovery or, without Bluetooth, signals completion at once. Returns -4 for a null context
	 * or listener, the nonzero result of startDiscovery2, or 0 otherwise.
	 */
	public static synchronized int searchSelected(DeviceListener listerner, boolean audiojack, boolean bluetooth, long timeout, Context context) {
		int ret;
		Log.d("CommunicationManagerBase", "search Devices -- 3");
		if (context == null || listerner == null) {
			Log.e("CommunicationManagerBase", "searchDevices--ctx==null||dsl==null");
			return -4;
		}
		ctx = context;
		dsl = listerner;

		if (audiojack){
			Log.e("CommunicationManagerBase", "search audioDevices...");
			AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
			Log.e("CommunicationManagerBase", "isWiredHeadsetOn:" + am.isWiredHeadsetOn());
			if(am.isWiredHeadsetOn()) {
				// The audio jack entry carries null key and value, so listeners must accept nulls
				// in DeviceInfo.
				DeviceInfo info = new DeviceInfo();
				info.type = CommunicationManagerBase.DeviceType.AUDIOJACK;
				info.value = null;
				info.key = null;
				((AbstractReader) dsl).reportDetectedDevice(info);
			}
		}

		if (bluetooth) {
			Log.e("CommunicationManagerBase", "search bluetoothDevices...");
			ret = BluetoothCommManager.getInstance2(context).startDiscovery(listerner, timeout, context);
			// With Bluetooth requested, completion is not signalled here, either on success or on
			// a nonzero return.
			if (ret != 0) {
				return ret;
			}
		}else{
			((AbstractReader) dsl).notifyDiscoveryComplete();
		}

		return 0;
	}


	/**
	* stop devices search, so you can call {@link #searchDevices} again.
	* @see #searchDevices(DeviceListener, SearchMode, Context, long)
	*/
	public static synchronized void stopSearch() {
		// Only an existing Bluetooth manager is stopped; none is created here, so calling this
		// before any search just logs and returns.
		BluetoothCommManager bm = BluetoothCommManager.getInstance();
		if (null == bm) {
			Log.e("CommunicationManagerBase", "stopSearchDevices--bm==null,you not start search before stopSearch");
			return;
		}
		bm.stopDiscovery2();
	}

	/**
	* open device
	* @param btdevice
	* @param atsParam
	* @param callback
	* @param mode
	* @return 0 if the operation is successful, else an error code.
	*/
	public abstract int openDevice3(String btdevice, CommRequest atsParam, CommCallback callback, CommunicationMode mode);
	public abstract int openDevice2(String btdevice, CommCallback callback, CommunicationMode mode);
	
	/**
	* close the device
	* @see #openDevice3
	*/
	public abstract void closeDevice();
	
	/**
	* exchange data with the device
	* @param data the data that will be sent to the device
	* @param timeout the timeout period
	* @param callback 
	* @return 0 on success, else an error code.
	*/
	public abstract int exchangeData3(List<Byte> data, long timeout);
	public abstract int exchangeData2(List<Byte> data, long timeout, CommCallback callback);
	
	/**
	*  cancel the current operation
	*/
	public abstract void cancel2();
	
	/**
	* get the communication callback
	*/
	public abstract CommCallback getCallback();
	
	/**
	* set the communication callback
	* @param callback
	*/
	public abstract void setCallback(CommCallback callback);
	
	/**
	* set the parameter file name and the download callback
	* @param fileName
	* @param callback
	*/
	public abstract void setParameter(String fileName, DownloadCallback callback);
	
	/**
	* get the communication mode
	* @return {@code 1}: full duplex communication mode;{@code 0}: half duplex communication mode;
	*/
	public abstract int getCommunicationMode();
	
	/**
	* get the device type
	* @return {@code DeviceType types}
	*/
	public abstract DeviceType getDeviceType();
	
	/**
	* whether the connection between device and mobile phone have been built up
	* @return {@code true}:the connection is built ;{@code false}:the connection is not built.
	*/
	public abstract boolean isConnected();
	
	/**
	* release the communication 
	*/
	public abstract void release();
	
	/**
	* exchange data with the device, reporting to the given callback
	* @return 0 on success, else an error code.
	*/
	public int exchangeData(List<Byte> data, long timeout, CommCallback callback) {
		return exchangeData2(data, timeout, callback);
	}

	/**
	* whether the device is open
	*/
	public boolean isOpen() {
		return isConnected();
	}

	/**
	* the state an exchange may change: the callback that receives the device's data
	* @see #restoreState(CommCallback)
	*/
	public CommCallback getState() {
		return getCallback();
	}

	/**
	* put back a state saved by {@link #getState()}
	*/
	public void restoreState(CommCallback state) {
		setCallback(state);
	}

	/**
	* create communication manager.
	* @param type types
	* @return CommunicationManagerBase communication manager.
	*/
	public static CommunicationManagerBase createManager(DeviceType type, Context context) {
		Log.i("CommunicationManagerBase", "examplevendor android SDK version=V2.5.21.1212");
		if (type == DeviceType.AUDIOJACK){
			AudioJackManager audio = AudioJackManager.getInstance(context);
			return audio;
		} else if (type == DeviceType.BLUETOOTH) {
			BluetoothCommManager bt = BluetoothCommManager.getInstance2(context);
			return bt;
		} else if (type == DeviceType.USB_TLV) {
			return UsbTlvManager.getInstance(context);
		} else { // USB_HID
			return UsbHidManager.getInstance(context);
		}
	}
}
