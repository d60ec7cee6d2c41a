/*
 * Reads IN packets from a claimed USB connection on its own thread and forwards each non-empty
 * packet as a byte array to a ParserThread, leaving all parsing to that thread. UsbDriver creates
 * and starts it after a successful open. During close it calls cancel, which clears running and
 * cancels the queued request so the blocking wait returns.
 */
package usb.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import usb.protocol.ParserThread;

import java.nio.ByteBuffer;
import java.util.Timer;

/*
 * description : The thread reading data from USB devices.
 * */

public class UsbReadThread extends Thread {
    private static final String TAG = "UsbManager_ReadThread";
    /**
     * The what code of every message posted to the parser; arg1 carries the byte count and obj the
     * bytes.
     */
    private static final int RECEIVE_CUSTOM_MSG = 105;

    public UsbRequest request = null;
    public UsbDeviceConnection connection = null;
    /**
     * Volatile because cancel writes it from the closing thread while run reads it on this one.
     */
    public volatile boolean running = false;
    public ParserThread parserThread = null; //parser用来解析数据;readThread用来接收数据

    public Timer timeoutTimer = null;
    public Timer noDataTimer = null;

    /**
     * Binds one reusable UsbRequest to the given IN endpoint; run queues that same request on
     * every pass.
     */
    public UsbReadThread(UsbDeviceConnection conn, UsbEndpoint bulkInEndpoint,ParserThread parserThread)
    {
        Log.d(TAG, "ReadThread create");
        request = new UsbRequest();
        request.initialize(conn, bulkInEndpoint);
        connection = conn;
        this.parserThread = parserThread;
    }

    public void cancel()
    {
        Log.d(TAG,"ReadThread-cancel");
        running = false;
        request.cancel();
    }


    /*
     *  description : readThread只负责从USB端接收数据,不负责解析数据;收到的数据交给parser线程处理
     */

    @Override
    public void run()
    {
        // Has 96 bytes of room, but each queue call asks for at most 64.
        ByteBuffer buffer = ByteBuffer.allocate(96);
        running = true;

        while (running) {

            Log.d(TAG,"queue");
            buffer.clear();//清空缓冲区
            // A queue failure ends the loop, after which the request is closed.
            if (request != null && request.queue(buffer, 64) == false) {
                Log.d(TAG,"queue failed");
                break;
            }
            UsbRequest usbRequest = null;
            try {
                Log.d(TAG,"requestWait begin");
                // Blocks until some request queued on this connection completes. A null result or
                // an exception ends the loop below.
                usbRequest = connection.requestWait();
                Log.d(TAG,"requestWait end");

            } catch (Exception e1) {
                // 等待失败时按没有请求处理
            }
            if (usbRequest != null && request != null) {
                // A completion for another endpoint on the same connection is ignored, and the
                // loop queues again.
                if (usbRequest.getEndpoint() == request.getEndpoint()) {
                    Log.d(TAG,"is right UsbRequest");
                    if (timeoutTimer != null) {
                        Log.d(TAG,"cancel mTimeoutTimer");
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }

                    if (noDataTimer != null) {
                        Log.d(TAG,"cancel mNoDataTimeoutTimer");
                        noDataTimer.cancel();
                        noDataTimer = null;
                    }

                    // The buffer position after completion is taken as the number of bytes
                    // received, so bytes 0 to len-1 are copied out.
                    int len = buffer.position();

                    Log.d(TAG,"len=" + len);

                    if (len > 0) {
                        Log.d(TAG,"receive " + len + " bytes data, deal it");
                        byte[] cmd = new byte[len];
                        // A fresh array for each packet, since buffer is cleared and refilled on
                        // the next pass while the parser may still hold this one.
                        System.arraycopy(buffer.array(), 0, cmd, 0, len);

                        parserThread.awaitHandler().obtainMessage(RECEIVE_CUSTOM_MSG, len, -1, (Object) cmd).sendToTarget();

                    }
                    else
                    {
                        Log.d(TAG,"no data receive, do nothing");
                    }
                }
            } else {
                Log.d(TAG,"req is null");
                break;
            }
        }
        Log.d(TAG,"readthread running end");
        if (request != null)
        {
            request.close();
        }
    }
}
