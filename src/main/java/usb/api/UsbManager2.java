/*
 * Serves as the entry point for talking to a USB device through one shared UsbDriver. getInstance3
 * creates or refreshes the static instance and driver, and it must run before any other call
 * because it sets usbDeviceDriver. openDevice starts a ParserThread, gives it and the callback to
 * the driver, then opens the device; replies then reach the DataCallback on the parser thread.
 * writeCommand wraps a payload in the STX/VER/length/cmdId/datalen/data/LRC/ETX frame that
 * CommPackageParser decodes, and writeHidData cuts any buffer into 64-byte reports. closeDevice
 * closes the driver and posts message 106 to stop the parser looper.
 */
package usb.api;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import usb.driver.UsbDriver;
import usb.protocol.CommPackageParser;
import usb.protocol.ParserThread;

import java.util.ArrayList;
import java.util.Map;

/**
 * 连接USB设备
 */
public class UsbManager2 {

	/**
	 * Created once by getInstance3 and reused afterwards; the public constructor alone does not
	 * set it.
	 */
	public static UsbManager2 instance;
	public static Context appContext;
	public static UsbDriver usbDeviceDriver;
	/**
	 * Set anew by each openDevice call made while closed; closeDevice and the failure path of
	 * openDevice post their quit message to it.
	 */
	public ParserThread parserThread = null;
	public boolean isOpen = false;
	
	/**
	 * Creates the manager and the driver singleton on first use; later calls only swap in the
	 * given Context when it differs by reference. It always copies UsbDriver.instance into
	 * usbDeviceDriver before returning.
	 */
	public static UsbManager2 getInstance3(Context ctx) {
		Log.d("UsbManager_API", "getInstance(Context ctx) begin!Context="+ctx);
		if (instance == null) {
			Log.d("UsbManager_API", "mUsbManager=null, creat a new mUsbManager!");
			instance = new UsbManager2(ctx);
		} else {
			if (ctx != appContext) {
				Log.d("UsbManager_API", "context is not equal last, refresh it!");
				appContext = ctx;
			}
		}
		
		Log.d("UsbManager_usbDeviceDriver", "getInstance(Context ctx) begin!Context="+ctx);
		Log.i("UsbManager_usbDeviceDriver", "usbDeviceDriver version="+"1.1.2.1008");
		if (UsbDriver.instance == null) {
			Log.d("UsbManager_usbDeviceDriver", "mUsbDeviceDriver == null, creat a new mUsbDeviceDriver!");
			UsbDriver.instance = new UsbDriver(ctx);
		} else {
			if (ctx != UsbDriver.instance.getContext()) {
				Log.d("UsbManager_usbDeviceDriver", "context is not equal last, refresh it!");
				UsbDriver.instance.setContext(ctx);
			}
		}
		
		usbDeviceDriver = UsbDriver.instance;		
		return instance;
	}

    public UsbManager2(Context ctx)
    {
        appContext = ctx;
    }
    
	/**
	 * 需要调用者提供回调，回调传回参数
	 * @param datacallback
	 * @return 0 on success, otherwise the driver's error code
	 */
	public synchronized int openDevice(DataCallback datacallback, ParserThread.ParserMode mode) {
		// Opening twice is a no-op that returns 0. The ParserThread is started before the driver
		// opens, so the driver already holds a running parser. On failure that thread is told to
		// quit, isOpen stays false and the driver's error code is returned.
		Log.d("UsbManager_API", "openDevice");		
		if (isOpen) {
			Log.d("UsbManager_API", "UsbManager has opened");			
			return 0;
		}
				
		// start parser thread
		parserThread = new ParserThread(datacallback, mode);
		parserThread.start();
		
		// hand parser thread and callback to the driver, then open the device
		usbDeviceDriver.setParserThread(parserThread);
		usbDeviceDriver.setCallback(datacallback);
		int retval = usbDeviceDriver.openDevice();
		
		if (retval != 0) {
			Log.d("UsbManager_API", "mUsbDeviceDriver.openDeviceUSB() failed,ret="+retval);
			
			// send quit message to end parser thread
			Message msgQuit = Message.obtain(parserThread.awaitHandler(), 106);
			// awaitHandler blocks until the parser thread has built its handler, so the message
			// has a target. The 100 ms sleep only gives the looper time to handle the quit; it
			// does not join the thread.
			msgQuit.sendToTarget();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return retval;
		}
		
		isOpen = true;
		Log.d("UsbManager_API", "UsbManager open successful");
		return retval;
	}
	
	/**
	 * Splits buffer into 64-byte reports: byte 0 holds the count of valid bytes (1..63), the rest
	 * carry payload, and unused tail bytes stay zero. For 130 bytes, 130/63 = 2 full reports and
	 * 130%63 = 4, so the reports carry 63, 63 and 4 bytes. Returns -1 when not open, -2 as soon as
	 * a send returns 0 or less (earlier reports have already gone out), and 0 otherwise, including
	 * for an empty buffer, which sends nothing.
	 */
	public synchronized int writeHidData(byte[] buffer, int timeoutMs){
		
		Log.d("UsbManager_API", "writeDevice_HID");
		if (!isOpen) {
			Log.d("UsbManager_API", "UsbManager not open");		
			return -1;
		}
		
		int packetCount = buffer.length / 63;
		int remainCount = buffer.length % 63;
		int pos = 0;
		
		// send full packet
		while (packetCount>0) {
			byte[] sendBuf = new byte[64];
			sendBuf[0] = (byte) 63;
			System.arraycopy(buffer, pos, sendBuf, 1, 63);
			
			int result = usbDeviceDriver.sendData(sendBuf, sendBuf.length, timeoutMs);
			
			String strLog="";
			for (int i = 0; i < sendBuf.length; i++)
				strLog += Integer.toHexString(sendBuf[i] & 0xff) + " ";
			Log.d("UsbManager_API", "send 63 byte:" + strLog);

			if (result <= 0) {
				Log.d("UsbManager_API", "send error:" + result);			
				return -2;
			}
			
			pos += 63;
			--packetCount;
		}
		
		// send remain packet
		if (remainCount>0) {
			byte[] sendBuf = new byte[64];
			sendBuf[0] = (byte) remainCount;
			System.arraycopy(buffer, pos, sendBuf, 1, remainCount);
			
			int result = usbDeviceDriver.sendData(sendBuf, sendBuf.length, timeoutMs);			
			
			String strLog="";
			for (int i = 0; i < sendBuf.length; i++)
				strLog += Integer.toHexString(sendBuf[i] & 0xff) + " ";
			Log.d("UsbManager_API", "send "+ remainCount +" byte:" + strLog);
			
			if (result <= 0) {
				Log.d("UsbManager_API", "send error:" + result);				
				return -2;
			}
			
		} 
		
		return 0;
		
	}
	
	/**
	 * 按协议打包命令并发送
	 * @param cmdId
	 * @param len
	 * @param mbuf
	 * @param timeoutMs
	 * @return
	 */
	public synchronized int writeCommand(byte cmdId, int len, byte [] mbuf, int timeoutMs) {
		// Copies the first len bytes of mbuf, so mbuf must hold at least len bytes. The frame is
		// len+9 bytes long. For len 2, the frame-length field is 5 (cmdId, two length bytes and
		// the data) and the array is 11 bytes: 02 01 00 05 cmd 00 02 d0 d1 lrc 03.
		Log.d("UsbManager_API", "writeDevice");
		
		if (!isOpen) {
			Log.d("UsbManager_API", "UsbManager not open");		
			return -1;
		}
		
		byte[] inStructure = new byte[len];
		
		for(int i=0; i<len; ++i){
			inStructure[i] = mbuf[i];
		}
			
		ArrayList<Byte> inBuf = new ArrayList<Byte>();
		
		CommPackageParser.ParseState inParseState = CommPackageParser.ParseState.STATE_STX;
		
		// cmdId(1) + datalen(2) + data
    	int packetLen = inStructure.length + 3;
		// STX(1) + VER(1) + framelength(2) + packet + LRC(1) + ETX(1)
    	byte[] mSendData = new byte[packetLen + 6];
    	
    	mSendData[0] = 0x02;
    	mSendData[1] = 0x01;
    	mSendData[2] = (byte)((packetLen >> 8) & 0xFF);
    	mSendData[3] = (byte)(packetLen & 0xFF);
    	mSendData[4] = cmdId;
    	mSendData[5] = (byte)((inStructure.length >> 8) & 0xFF);//DATALEN_HI
    	mSendData[6] = (byte)(inStructure.length & 0xFF);//DATALEN_LO
    	
    	for (int index = 0; index < inStructure.length; index++) {
    		mSendData[7 + index] = inStructure[index];
		}
    	
    	// The LRC is the XOR of indices 4 through packetLen+3, that is cmdId, the two data-length
    	// bytes and the data. CommPackageParser XORs the same bytes in STATE_FRAMEDATA and
    	// compares the result with the byte that follows.
    	byte lrc = 0;
    	for (int index = 0; index < mSendData.length; index++) {
    		if (index >= 4 && index < packetLen + 4) {
				lrc ^= mSendData[index];
			}
		}
    	
    	mSendData[4 + packetLen] = lrc;              
    	mSendData[4 + packetLen + 1] = 0x03;
		
		// 输出发送数据日志
		String strLog="";
		for(int i=0;i<mSendData.length;i++) {
			strLog += Integer.toHexString(mSendData[i] & 0xff) + " ";
		}
		Log.d("UsbManager_CommPackage", "createCommPack-len="+ mSendData.length +",Data=" + strLog);
    	
		// The whole frame goes to writeHidData, which cuts it into length-prefixed reports; the
		// monitor is reentrant, so this nested synchronized call does not block.
		return writeHidData(mSendData, timeoutMs);
	}

	/**
	 * Asks the driver directly and does not check isOpen.
	 */
	public synchronized Map<String, String> getDeviceInfo(){
		return usbDeviceDriver.searchDevices();
	}
	
	/**
	 * 
	 * @return - error Code
	 */
	public synchronized int closeDevice(){
		
		// Returns 0 when already closed. Otherwise it closes the driver first, then posts quit
		// message 106 to the parser looper. isOpen drops to false only after the 100 ms wait, and
		// the return value is 0 in every path.
		Log.d("UsbManager_API", "closeDevice");
		if (!isOpen) {
			Log.d("UsbManager_API", "UsbManager not open");		
			return 0;
		}
		
		usbDeviceDriver.closeDevice();
		
		Message msgQuit = Message.obtain(parserThread.awaitHandler(), 106);
		msgQuit.sendToTarget();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		isOpen = false;
		
		return 0;
	}
	
}
