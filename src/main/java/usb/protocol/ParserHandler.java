/*
 * Runs on the ParserThread looper and turns incoming USB reports (message 105, whose obj is a byte
 * array with the valid-byte count in its first byte) into DataCallback calls. In MODE_HID each
 * report's payload goes straight to onData. In MODE_TLV the payloads are fed to a
 * CommPackageParser that keeps its state across reports, and each finished frame is checked
 * against the bytes counted in totalLength before delivery. Message 106 quits the looper and so
 * ends the thread.
 */
package usb.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import bluetooth.comm.UsbHidManager;
import usb.api.DataCallback;
import usb.driver.UsbReadThread;

import java.util.ArrayList;

public class ParserHandler extends Handler {

	public CommPackageParser parser = null;
	public DataCallback callback = null;
	/**
	 * Counts the payload bytes received since the last delivered frame or error; a frame's data
	 * length must equal this count minus the bytes left unparsed minus the 9 framing bytes.
	 */
	public int totalLength = 0;
	public ParserThread.ParserMode mode = ParserThread.ParserMode.MODE_TLV;
	
	public ParserHandler(DataCallback cb, ParserThread.ParserMode mode, UsbReadThread readThread) {
		parser = new CommPackageParser();
		callback = cb;
		this.mode = mode;
	}

	/**
	 * The error paths cast the callback to UsbHidManager to call onError, so a callback that
	 * reaches those paths must be of that type.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 105:
		{
			Log.d("UsbManager_ParserHandler", "MSG_ID_PARSER");		
			byte[] tmpBuffer = (byte[]) msg.obj;
			
			String sTmpBuffer = "";
			for (int i = 0; i < tmpBuffer.length; i++)
				sTmpBuffer += Integer.toHexString(tmpBuffer[i] & 0xff) + " ";
			Log.d("UsbManager_ParserHandler", "len="+tmpBuffer.length + ", Data=" + sTmpBuffer);

			// A Java byte is signed, so counts of 0x80 and above arrive negative and fail the
			// range check below, as 0 does.
			int realDataLen = tmpBuffer[0];
			
			Log.d("UsbManager_ParserHandler", "packet real len="+realDataLen);
			
			if (realDataLen<=0 || realDataLen>63) {
				
				// In HID mode a bad length is dropped silently; in TLV mode the running total is
				// reset and onError(-12) is raised.
				if (mode==ParserThread.ParserMode.MODE_HID) {
					Log.e("UsbManager_ParserHandler", "HID analyseCommData length error");
					return;
				} else {
					Log.e("UsbManager_ParserHandler", "TLV analyseCommData length error");
					totalLength = 0; // reset the total length of this package					
					if (callback!=null) {
						((UsbHidManager) callback).onError(-12);
					}
					return;
				}					
			}
			
			totalLength += realDataLen;// one package may have serveral usb packet receive
			Log.d("UsbManager_ParserHandler", "total packetlen="+totalLength);
			
			// HID MODE
			if (mode== ParserThread.ParserMode.MODE_HID) {
				Log.d("UsbManager_ParserHandler", "HID MODE");
				byte[] hidData = new byte[realDataLen];
				System.arraycopy(tmpBuffer, 1, hidData, 0, realDataLen);
				// HID mode never consults the parser; cmdId and state go out as 0.
				callback.onData((byte) 0, 0, hidData);					
				totalLength = 0;
				return;
			}
			
			// TLV MODE
			Log.d("UsbManager_ParserHandler", "TLV MODE");
			// add package data to array list
			ArrayList<Byte> inData = new ArrayList<Byte>();
			for (int i = 1; i <= realDataLen; ++i) {
				inData.add(tmpBuffer[i]);
			}

			// parseData returns after each finished frame, so this loop calls it again until the
			// report's bytes are used up or an error clears them.
			while (inData.size()!=0) {	
				int result = parser.parseData(inData);
				
				if (result==1) {
					Log.d("UsbManager_ParserHandler", "analyse frame finish");
					if (callback!=null) {
						Frame frame = parser.frame;
						byte cmdId = frame.type;
						int dataLen = frame.length;
						byte[] data = frame.data;
						
						// Example: an 11-byte frame with 2 data bytes arriving in one report
						// leaves totalLength at 11 and nothing unparsed, so 11 - 0 - 9 = 2 matches
						// and onData runs; a mismatch gives onError(-6) instead.
						if (dataLen!=totalLength-inData.size()-9) { // check total len with frame len
							((UsbHidManager) callback).onError(-6);
						}
						else
							callback.onData(cmdId, dataLen, data);
						totalLength = inData.size(); // keep only the bytes not yet parsed in this report
					}
					continue;
				}
				
				Log.d("UsbManager_ParserHandler", "analyse frame not finish");
				// return if error
				if (parser.error != 0) {
					Log.e("UsbManager_ParserHandler", "analyseCommData error,errno=" + parser.error);
					// On a parser error the rest of the report is discarded and the total is
					// reset, so the next report must start a new frame with STX.
					totalLength = 0;
					inData.clear();
					if (callback!=null) {						
						((UsbHidManager) callback).onError(parser.error);
						break;
					} else
						return;
				}
			}
			break;
		}
		case 106:
		{
			Log.d("UsbManager_ParserHandler", "MSG_ID_QUIT");
			// Quitting this looper lets Looper.loop return in ParserThread.run, which ends the
			// thread.
			Looper.myLooper().quit();
			break;
		}
		}
	}
}
