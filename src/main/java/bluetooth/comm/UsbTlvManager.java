/*
 * Runs the same USB link as UsbHidManager but in TLV parser mode. Opening registers TLV parsing,
 * each exchange is written as a type-17 command, and incoming data is split by type into replies
 * and progress updates. The flags, callback and transport are inherited.
 */
package bluetooth.comm;

import android.content.Context;
import android.util.Log;

import usb.api.DataCallback;
import usb.protocol.ParserThread;

public class UsbTlvManager extends UsbHidManager implements DataCallback {
	/**
	 * Kept apart from UsbHidManager.instance, so the two getInstance methods hold separate
	 * objects.
	 */
	public static UsbTlvManager instance2 = null;

	public UsbTlvManager(Context ctx) {
		super(ctx);
	}

	static public synchronized UsbTlvManager getInstance(Context ctx) {
		Log.d("UsbManager_TLV", "UsbManager_TLV version=" + "1.1.6.1008");

		if (instance2 != null) {
			return instance2;
		}

		if (ctx != null) {
			instance2 = new UsbTlvManager(ctx);
			return instance2;
		}

		return null;
	}

	public int openTransport(CommCallback callback, CommunicationMode mode) {
		int ret = m_hidtransport.openDevice(this, ParserThread.ParserMode.MODE_TLV);
		if (ret == 0) {
			opened = true;
			callBack = callback;
			communicationMode = mode;
			Log.d("UsbManager_TLV", "TLV OpenDevice: success");
			connected = true;
			return 0;
		}

		Log.e("UsbManager_TLV", "TLV OpenDevice: fail, ret=" + ret);
		return ret;

	}

	/**
	 * Copies only the first dataLen bytes, so the callback gets an array of exactly the payload
	 * length; for example, dataLen 4 gives a 4-byte array even from a longer buffer. Types other
	 * than 17 and 18 are ignored.
	 */
	@Override
	public void onData(byte type, int dataLen, byte[] data) {
		Log.d("UsbManager_TLV", "TLV onReceive: suceess! " + "type:[" + type + "]"
				+ "len:[" + dataLen + "]" + "data:[" + data + "]");

		if (callBack == null) {
			Log.e("UsbManager_TLV", "TLV onReceive: fail, CallBack is null");
			return;
		}

		// 17: received response, 18: progress data
		if (type == 17) {
			byte[] t = new byte[dataLen];
			for(int i =0;i<dataLen;i++)t[i]=data[i];
			callBack.onReceive(t);
			Log.d("UsbManager_TLV", "TLV onReceive recvData=" + t);
			
		} else if (type == 18) {
			byte[] t = new byte[dataLen];
			for(int i =0;i<dataLen;i++)t[i]=data[i];
			callBack.onProgress(t);
			Log.d("UsbManager_TLV", "TLV onProgress recvData=" + t);
		}

	}

	@Override
	public int exchangeFrame(byte[] postaldata) {
		// Sends the frame as type 17, the same type onData treats as a response, with its length
		// and a fixed 3000 timeout.
		int ret = m_hidtransport.writeCommand((byte) 17,
				postaldata.length, postaldata, 3000);

		if (ret < 0) {
			Log.e("UsbManager_TLV",
					"TLV exchangeData: fail, ret=" + ret);
			return ret;
		}

		Log.d("UsbManager_TLV", "TLV exchangeData: success");

		callBack.onComplete();
		return 0;
	}

	public DeviceType getDeviceType() {
		return DeviceType.USB_TLV;
	}

}
