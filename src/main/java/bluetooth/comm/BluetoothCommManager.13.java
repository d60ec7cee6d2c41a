package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.support.lang.text.LogHelper;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    private static final String TAG = "BluetoothCommManager";
    /**
     * This is the standard Bluetooth Serial Port Profile UUID used for RFCOMM sockets.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public BluetoothAdapter bluetoothAdapter;
    public boolean ready = true;
    public Lock lock = null;
    public Lock stateLock = null;
    public boolean connected = false;
    public boolean calibrating = false;
    public static Context appContext;
    public short errorCode = -32768;
    public short frameType = -1;
    public short retryCount = -1;
    public short deviceStatus = -1;
    public Handler receiveQueue = null;
    public BluetoothCommParam commParam = null;
    public boolean closeRequested = false;
    public BluetoothAdapter defaultAdapter = null;
    // Set while the exchange thread is blocked in a socket read
    public static boolean connectedFlag = false;
    public static Handler commHandler = null;
    public static boolean testMode = false;
    public static short lastStatus = -1;
    public static short lastEvent = -1;
    public static short lastCommand = -1;

    public class ConnectThread extends Thread {
        public int method1Tried;
        public int method2Tried;
        public int method3Tried;
        public final BluetoothDevice mmDevice;
        public BluetoothSocket mmSocket;

        @SuppressLint("NewApi")
        public ConnectThread(BluetoothDevice device) {
            this.mmDevice = device;
            this.method1Tried = 0;
            this.method2Tried = 0;
            this.method3Tried = 0;
            BluetoothCommParam loadParam = BluetoothCommManager.this.loadParam(BluetoothCommManager.appContext);
            if (loadParam == null) {
                BluetoothLog.w(BluetoothCommManager.TAG, "load par from FileSystem failed, load it from base table");
                // commParam must already be set when no saved parameters load, or this line throws
                // NullPointerException out of the constructor.
                BluetoothCommManager.this.frameType = BluetoothCommManager.this.commParam.XCP_getRfCommMethod();
                BluetoothCommManager.this.retryCount = BluetoothCommManager.this.commParam.XCP_getSleepTime();
                BluetoothCommManager.this.deviceStatus = BluetoothCommManager.this.commParam.XCP_getNeedPair();
                LogHelper.appendAndLog(new StringBuilder("phone model=").append(Build.MODEL).append(",RfCommMethod=").append(BluetoothCommManager.this.frameType).append(",sleepTime=").append(BluetoothCommManager.this.retryCount).append(",needPair="), BluetoothCommManager.this.deviceStatus, BluetoothCommManager.TAG);
            } else {
                BluetoothLog.w(BluetoothCommManager.TAG, "load par from FileSystem successful");
                BluetoothCommManager.this.frameType = loadParam.XCP_getRfCommMethod();
                BluetoothCommManager.this.retryCount = loadParam.XCP_getSleepTime();
                BluetoothCommManager.this.deviceStatus = loadParam.XCP_getNeedPair();
                LogHelper.appendAndLog(new StringBuilder("phone model=").append(Build.MODEL).append(",RfCommMethod=").append(BluetoothCommManager.this.frameType).append(",sleepTime=").append(BluetoothCommManager.this.retryCount).append(",needPair="), BluetoothCommManager.this.deviceStatus, BluetoothCommManager.TAG);
            }
            if (BluetoothCommManager.testMode) {
                LogHelper.appendAndLog(new StringBuilder("isTestMode-user parameter:needPair=").append(BluetoothCommManager.lastEvent).append(",rfCommMethod=").append(BluetoothCommManager.lastStatus).append(",sleepTime="), BluetoothCommManager.lastCommand, BluetoothCommManager.TAG);
                // Mapping as logged above: lastEvent goes to deviceStatus (needPair), lastStatus
                // to frameType (RfCommMethod) and lastCommand to retryCount (sleepTime).
                BluetoothCommManager.this.deviceStatus = BluetoothCommManager.lastEvent;
                BluetoothCommManager.this.frameType = BluetoothCommManager.lastStatus;
                BluetoothCommManager.this.retryCount = BluetoothCommManager.lastCommand;
            } else {
                BluetoothLog.w(BluetoothCommManager.TAG, "is not in TestMode");
            }
            // The test-mode override is one-shot: the flag is cleared here, so only the next
            // ConnectThread uses the user values. The statics then record what this connection
            // actually chose, so a later test run starts from them.
            BluetoothCommManager.testMode = false;
            BluetoothCommManager.lastEvent = BluetoothCommManager.this.deviceStatus;
            BluetoothCommManager.lastCommand = BluetoothCommManager.this.retryCount;
            // This is recorded before the default branch below rewrites frameType. For example,
            // with frameType 0 the socket is made by method 3 and frameType becomes 3, but
            // lastStatus keeps 0.
            BluetoothCommManager.lastStatus = BluetoothCommManager.this.frameType;
            LogHelper.appendAndLog(new StringBuilder("Build.VERSION.SDK_INT="), Build.VERSION.SDK_INT, BluetoothCommManager.TAG);
            int sdk = Build.VERSION.SDK_INT;
            BluetoothSocket socket1 = null;
            // Any failure below is only logged, so mmSocket stays null. Callers must check it
            // before connecting.
            try {
                if (BluetoothCommManager.this.frameType == 1) {
                    BluetoothLog.w(BluetoothCommManager.TAG, "RfCommMethod=1,phone model=" + Build.MODEL);
                    this.method1Tried = 1;
                    socket1 = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, BluetoothCommManager.sppUuid);
                } else if (BluetoothCommManager.this.frameType == 2) {
                    BluetoothLog.w(BluetoothCommManager.TAG, "RfCommMethod=2,phone model=" + Build.MODEL);
                    this.method2Tried = 1;
                    // The channel number is fixed. This method does not use an SDP lookup of
                    // sppUuid.
                    socket1 = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
                } else if (BluetoothCommManager.this.frameType == 3) {
                    BluetoothLog.w(BluetoothCommManager.TAG, "RfCommMethod=3,phone model=" + Build.MODEL);
                    this.method3Tried = 1;
                    socket1 = device.createRfcommSocketToServiceRecord(BluetoothCommManager.sppUuid);
                } else {
                    BluetoothLog.w(BluetoothCommManager.TAG, "RfCommMethod is default,phone model=" + Build.MODEL);
                    this.method3Tried = 1;
                    BluetoothCommManager.this.frameType = 3;
                    socket1 = device.createRfcommSocketToServiceRecord(BluetoothCommManager.sppUuid);
                }
            } catch (IOException e) {
                BluetoothLog.e(BluetoothCommManager.TAG, "create() failed", e);
            } catch (IllegalArgumentException iae) {
                BluetoothLog.e(BluetoothCommManager.TAG, "IllegalArgumentException-", iae);
                iae.printStackTrace();
            } catch (NoSuchMethodException nsme) {
                BluetoothLog.e(BluetoothCommManager.TAG, "NoSuchMethodException-", nsme);
                nsme.printStackTrace();
            } catch (IllegalAccessException iace) {
                BluetoothLog.e(BluetoothCommManager.TAG, "IllegalAccessException-", iace);
                iace.printStackTrace();
            } catch (InvocationTargetException ite) {
                BluetoothLog.e(BluetoothCommManager.TAG, "InvocationTargetException-", ite);
                ite.printStackTrace();
            }
            this.mmSocket = socket1;
        }

        public void cancel() {
            try {
                BluetoothLog.w(BluetoothCommManager.TAG, "SetupConnectionThread--cancel()");
                // While the reader is blocked in read() it holds stateLock, so waiting for the
                // lock would stall. Closing the socket directly makes the pending read fail with
                // IOException, and the reader then releases the lock itself.
                if (BluetoothCommManager.connectedFlag) {
                    BluetoothLog.w(BluetoothCommManager.TAG, "SetupConnectionThread--cancel()--readBlockFlag=" + BluetoothCommManager.connectedFlag);
                    if (this.mmSocket != null) {
                        this.mmSocket.close();
                        this.mmSocket = null;
                        return;
                    }
                    return;
                }
                boolean locked = false;
                try {
                    // The wait is bounded to one second. The socket is closed even if the lock was
                    // not obtained, and unlock is called only when tryLock succeeded.
                    locked = BluetoothCommManager.this.stateLock.tryLock(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BluetoothLog.w(BluetoothCommManager.TAG, "SetupConnectionThread--cancel()--get socketObjectLock");
                if (this.mmSocket != null) {
                    this.mmSocket.close();
                    this.mmSocket = null;
                }
                if (locked) {
                    BluetoothCommManager.this.stateLock.unlock();
                }
            } catch (IOException e) {
                BluetoothLog.e(BluetoothCommManager.TAG, "unable to close socket,socket during connection failure", e);
            }
        }
    }

    public class DataThread extends Thread {
        public final InputStream mmInStream;
        public final OutputStream mmOutStream;
        public BluetoothSocket socket;

        public DataThread(BluetoothSocket socket2) {
            BluetoothLog.w(BluetoothCommManager.TAG, "create ExchangeThread");
            this.socket = socket2;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // A null socket lands in the NullPointerException catch, which leaves both streams
            // null.
            try {
                tmpIn = socket2.getInputStream();
                tmpOut = socket2.getOutputStream();
            } catch (IOException e) {
                BluetoothLog.e(BluetoothCommManager.TAG, "temp sockets not created", e);
            } catch (NullPointerException npe) {
                BluetoothLog.e(BluetoothCommManager.TAG, "ExchangeThread--socket=null,return now", npe);
            }
            this.mmInStream = tmpIn;
            this.mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            // One buffer is reused for every read. Each chunk is copied into an array of exactly
            // readLen bytes before it is queued, so the receiver never sees later overwrites.
            byte[] buffer = new byte[4096];
            Lock heldLock;
            try {
                while (!BluetoothCommManager.this.closeRequested) {
                    // stateLock is held for one poll step and released before the 10 ms sleep.
                    // This gives cancel() a window to take it between reads.
                    BluetoothCommManager.this.stateLock.lock();
                    if (!BluetoothCommManager.this.defaultAdapter.isEnabled()) {
                        BluetoothLog.w(BluetoothCommManager.TAG, "BluetoothAdapter is disabled");
                        if (BluetoothCommManager.this.stateLock != null) {
                            try {
                                BluetoothCommManager.this.stateLock.unlock();
                            } catch (IllegalMonitorStateException e7) {
                                BluetoothLog.e(BluetoothCommManager.TAG, "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                            }
                        }
                        // Losing the adapter is reported to commHandler as arg1=20, unless the
                        // user already asked to close. The thread then ends.
                        if (!(BluetoothCommManager.this.closeRequested || BluetoothCommManager.commHandler == null)) {
                            Message msg = BluetoothCommManager.commHandler.obtainMessage();
                            msg.arg1 = 20;
                            msg.obj = null;
                            msg.sendToTarget();
                        }
                        return;
                    }
                    if (this.socket != null) {
                        // Reading only when available() is non-zero keeps read() from blocking in
                        // the normal case, so the lock is rarely held across a wait.
                        if (this.mmInStream.available() != 0) {
                            BluetoothLog.w(BluetoothCommManager.TAG, "begin read");
                            BluetoothCommManager.connectedFlag = true;
                            BluetoothLog.w(BluetoothCommManager.TAG, "begin read------22222");
                            for (int i = 0; i < buffer.length; i++) {
                                buffer[i] = 0;
                            }
                            int readLen = this.mmInStream.read(buffer);
                            BluetoothCommManager.connectedFlag = false;
                            if (readLen > 0) {
                                byte[] realBuffer = new byte[readLen];
                                System.arraycopy(buffer, 0, realBuffer, 0, readLen);
                                BluetoothLog.e(BluetoothCommManager.TAG, "read thread readLen=" + readLen);
                                if (BluetoothCommManager.this.receiveQueue != null) {
                                    // The message has what=2 and arg1 equal to the byte count; obj
                                    // is the copied data.
                                    BluetoothCommManager.this.receiveQueue.obtainMessage(2, readLen, -1, realBuffer).sendToTarget();
                                }
                            }
                        }
                        BluetoothCommManager.this.stateLock.unlock();
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        continue;
                    }
                    BluetoothLog.w(BluetoothCommManager.TAG, "socket null");
                    BluetoothCommManager.this.stateLock.unlock();
                    return;
                }
                BluetoothLog.w(BluetoothCommManager.TAG, "user close device, so exit ExchangeThread");
                return;
            } catch (IOException e) {
                BluetoothLog.e(BluetoothCommManager.TAG, "IOException in ExchangeThread run()");
                // The IOException may come after the lock was released, so unlock is guarded
                // against IllegalMonitorStateException.
                if (BluetoothCommManager.this.stateLock != null) {
                    try {
                        BluetoothCommManager.this.stateLock.unlock();
                    } catch (IllegalMonitorStateException e8) {
                        BluetoothLog.e(BluetoothCommManager.TAG, "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
                    }
                }
                // A read failure is reported with the same arg1=20 notice as a disabled adapter,
                // again skipped once closeRequested is set.
                if (!(BluetoothCommManager.this.closeRequested || BluetoothCommManager.commHandler == null)) {
                    Message msg = BluetoothCommManager.commHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
                return;
            } catch (NullPointerException e2) {
                e2.printStackTrace();
                BluetoothLog.e(BluetoothCommManager.TAG, "NullPointerException in ExchangeThread run()");
                heldLock = BluetoothCommManager.this.stateLock;
                if (heldLock == null) {
                    return;
                }
            } catch (Exception e4) {
                e4.printStackTrace();
                BluetoothLog.e(BluetoothCommManager.TAG, "unknown Exception in ExchangeThread run()");
                heldLock = BluetoothCommManager.this.stateLock;
                if (heldLock == null) {
                    return;
                }
            }
            try {
                heldLock.unlock();
            } catch (IllegalMonitorStateException e5) {
                BluetoothLog.e(BluetoothCommManager.TAG, "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
            }
        }

        public void write(byte[] buffer) {
            try {
                this.mmOutStream.write(buffer);
            } catch (IOException e) {
                BluetoothLog.e(BluetoothCommManager.TAG, "Exception during write", e);
                // Unlike the reader, a write failure is reported even after closeRequested is set.
                if (BluetoothCommManager.commHandler != null) {
                    Message msg = BluetoothCommManager.commHandler.obtainMessage();
                    msg.arg1 = 20;
                    msg.obj = null;
                    msg.sendToTarget();
                }
            }
        }

        public void cancel() {
            try {
                BluetoothLog.w(BluetoothCommManager.TAG, "ExchangeThread--cancel()");
                // Same rule as ConnectThread.cancel(): a blocked reader owns stateLock, so the
                // socket and streams are closed without it to break the read.
                if (BluetoothCommManager.connectedFlag) {
                    BluetoothLog.w(BluetoothCommManager.TAG, "ExchangeThread--cancel()--readBlockFlag=" + BluetoothCommManager.connectedFlag);
                    if (this.socket != null) {
                        this.socket.close();
                        this.socket = null;
                        // The streams are closed after the socket and its reference are dropped.
                        // If closing throws, the remaining steps are skipped and only logged.
                        this.mmInStream.close();
                        this.mmOutStream.close();
                        return;
                    }
                    return;
                }
                boolean locked = false;
                try {
                    locked = BluetoothCommManager.this.stateLock.tryLock(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BluetoothLog.w(BluetoothCommManager.TAG, "ExchangeThread--cancel()--get socketObjectLock");
                if (this.socket != null) {
                    this.socket.close();
                    this.socket = null;
                    this.mmInStream.close();
                    this.mmOutStream.close();
                }
                if (locked) {
                    BluetoothCommManager.this.stateLock.unlock();
                }
            } catch (IOException e2) {
                BluetoothLog.e(BluetoothCommManager.TAG, "close() of connect socket failed", e2);
            }
        }
    }

    public interface ProgressListener {
        void onProgress(int i);
    }

    public class ScanTimeoutTask extends TimerTask {
        /**
         * The argument is not used.
         */
        public ScanTimeoutTask(ScanTimeoutTask ignored) {}

        @Override
        public void run() {
            BluetoothLog.e(BluetoothCommManager.TAG, "ScanTimeoutTask--run()");
            // Runs on the Timer thread, not the UI thread.
            BluetoothCommManager.this.stopDiscovery();
        }
    }

    public class CtrlThread extends Thread {
    }

    public enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    /**
     * Receive-parser states in wire order. For the two-byte frame number and length, the high byte
     * comes before the low byte.
     */
    public enum FrameState {
        STX,
        FRAMETYPE,
        FRAMENUMBER_HI,
        FRAMENUMBER_LO,
        FRAMELENGTH_HI,
        FRAMELENGTH_LO,
        FRAMEDATA,
        FRAMELRC,
        FRAMEETX
    }
}
