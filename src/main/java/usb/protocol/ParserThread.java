/*
 * Runs a Looper thread that owns the ParserHandler. run prepares the looper, builds the handler
 * with the callback, mode and read thread set before start, opens the latch, then loops until
 * message 106 quits it.
 */
package usb.protocol;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import usb.api.DataCallback;
import usb.driver.UsbReadThread;

import java.util.concurrent.CountDownLatch;

public final class ParserThread extends Thread {
    
	public static enum ParserMode 
    {
        MODE_HID, 
        MODE_TLV
    }

    public Handler handler;
	public DataCallback callback = null;
	public UsbReadThread readThread = null;
    public ParserMode mode = ParserMode.MODE_TLV;
    
    public final CountDownLatch latch = new CountDownLatch(1);

    /**
     * Blocks until run has created the handler; if the wait is interrupted it returns the handler
     * field as it stands, which may still be null.
     */
    public Handler awaitHandler() {
		try {
			latch.await();
		} catch (InterruptedException e) {
		}
		return handler;
	}
    
	public ParserThread(DataCallback datacb, ParserMode mode) {
		callback = datacb;
		this.mode = mode;					
	}

	public void setReadThread(UsbReadThread readThread) {
		Log.d("UsbManager_ParserThread", "setReadThread");
		this.readThread = readThread;
	}

	@Override
	public void run() {
		Log.d("UsbManager_ParserThread", "ParserThread run");
		Looper.prepare();

		handler = new ParserHandler(callback, mode, readThread);

		latch.countDown();

		Looper.loop();
		Log.d("UsbManager_ParserThread", "ParserThread exit");
	}
}
