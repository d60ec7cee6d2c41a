package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    /**
     * Must be set before closeDevice runs while the connection receiver is registered, since
     * unregistering goes through it.
     */
    public static Context appContext;
    /**
     * ACL连接是否断开标记
     */
    public static ConditionVariable aclDisconnectCondition = new ConditionVariable();
    public Lock lock = null;
    public boolean connected = false;
    public ConditionVariable connectCondVar = null;
    public Lock stateLock = null;
    public static Handler commHandler = null;
    public static boolean connectReceiverRegistered = false;
    public static boolean closing = false;
    public HandlerThread broadcastThreadConnect = null;
    public ConnectThread connectThread = null;
    public DataWriter dataWriter = null;
    public ControlThread ctrlThread = null;
    public UnpackThread unpackThread = null;
    public Handler getReceiveQueue = null;//分包Handler
    public ConditionVariable closeCondition = null;
    public boolean pairing = false;
    public boolean ackReceived = false;
    public boolean closeRequested = false;
    public Timer ackTimer = null;
    public Timer connectTimeoutTimer = null;
    public int communicationMode = -1;//通讯模式
    public boolean discoveryActive = false;
    public boolean connectPending = false;
    public Timer scanTimeoutTimer = null;
    public boolean idle = true;
    public int bondState = -1;
    public List<Byte> sendBuffer = new ArrayList<Byte>();
    public ConditionVariable downloadCondition = null;
    public int receiveCount = 0;
    public boolean downloading = false;
    public boolean sending = false;
    public enum DownloadState {
        DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
    }

    public DownloadState downloadState = DownloadState.DOWNLOAD_START;
    public static BluetoothDevice connectedDevice = null;
    // 标记：连接ACL是否成功
    public static boolean aclConnected = false;
    public static boolean quickCloseFlag = false;

    /**
     * 保存参数到配置文件
     *
     * @param context   上下文
     * @param btCommPar 蓝牙参数
     * @return 是否保存成功
     */
    public final boolean saveParam(Context context, BluetoothCommParam btCommPar) {
        boolean result = false;
        CommParameter cp = new CommParameter(btCommPar);
        BluetoothLog.w("BluetoothCommManager", "save par to filesystem,BluetoothCommParam.rfCommMethod="
                + (int) btCommPar.XCP_getRfCommMethod() + ",BluetoothCommParam.sleepTime="
                + (int) btCommPar.XCP_getSleepTime() + ",BluetoothCommParam.needPair="
                + (int) btCommPar.XCP_getNeedPair());
        File filePath = context.getFilesDir();
        File btComParDir = new File(filePath.getPath() + File.separator + "btCommParam");
        File btComParFile = new File(btComParDir.getPath() + File.separator
                + "btCommParams.xml");
        // 如果文件不存在，创建
        if (!btComParDir.exists()) {
            btComParDir.mkdirs();
            try {
                btComParFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                BluetoothLog.w("BluetoothCommManager", "save--btComParFile.createNewFile() failure!---IOException");
                return result;
            }
        }
        BluetoothLog.w("BluetoothCommManager", "save path = " + btComParFile.getAbsolutePath());
        if (cp.save(btComParFile.getAbsolutePath())) {
            BluetoothLog.w("BluetoothCommManager", "save path success!");
            return true;
        } else {
            BluetoothLog.w("BluetoothCommManager", "save path failure!");
            return false;
        }
    }

    /**
     * Returns null when the file does not exist or cannot be loaded.
     */
    public final BluetoothCommParam loadParam(Context context) {
        CommParameter commParam = new CommParameter();
        File filePath = context.getFilesDir();
        File btComParDir = new File(filePath.getPath() + File.separator + "btCommParam");
        File btComParFile = new File(btComParDir.getPath() + File.separator
                + "btCommParams.xml");
        // 如果文件不存在，则提示错误
        if (!btComParFile.exists()) {
            BluetoothLog.w("BluetoothCommManager", "load-- " + btComParFile.toString() + ",not exist ");
            return null;
        }
        BluetoothLog.w("BluetoothCommManager", "Load path = " + btComParFile.getAbsolutePath());
        if (commParam.load(btComParFile.getAbsolutePath())) {
            BluetoothLog.w("BluetoothCommManager", "load path success!");
            BluetoothLog.w("BluetoothCommManager", "load--commparams = " + commParam.getBluetoothCommParam().toString());
            return commParam.getBluetoothCommParam();
        } else {
            BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
            return null;
        }
    }

    public short errorCode = Short.MIN_VALUE;

    @Override
    public synchronized void closeDevice() {
        // The lock is held for the whole teardown; both the early return and the normal end unlock
        // it.
        lock.lock();
        if (!connected) {
            BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
            lock.unlock();
            return;
        }
        BluetoothLog.w("BluetoothCommManager", "closing device");
        // These flags are set before the pause and before any thread, timer or handler is stopped.
        closing = true;
        closeRequested = true;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        //ACK回复标记
        ackReceived = false;
        //连接ACL标记
        aclConnected = false;
        //关闭条件量
        closeCondition.open();
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
            connectTimeoutTimer = null;
        }
        if (ackTimer != null) {
            ackTimer.cancel();
            ackTimer = null;
        }
        if (commHandler != null) {
            //关闭Handler的消息队列
            commHandler.removeMessages(0);
            commHandler.getLooper().quit();
            commHandler = null;
            ctrlThread = null;
        }
        if (getReceiveQueue != null) {
            getReceiveQueue.removeMessages(0);
            getReceiveQueue.getLooper().quit();
            getReceiveQueue = null;
            unpackThread = null;
        }
        if (connectThread != null) {
            //关闭连接线程
            connectThread.cancel();
            // The connect thread is cancelled first, then interrupted; an exception from interrupt
            // is logged and the close goes on.
            Thread thread_temp = connectThread;
            try {
                thread_temp.interrupt();//关闭线程
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e);
            }
            connectThread = null;
        }
        if (dataWriter != null) {
            //关闭数据writer
            dataWriter.cancel();
            dataWriter = null;
        }
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        if (!quickCloseFlag) {
            // Waits at most 3000 ms, or 500 ms when quickCloseFlag is set, for the ACL disconnect
            // signal; it returns sooner if aclDisconnectCondition is opened first.
            aclDisconnectCondition.block(3000);
        } else {
            aclDisconnectCondition.block(500);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Re-arms the shared condition so the next close waits for a fresh disconnect signal
        // instead of passing straight through.
        aclDisconnectCondition.close();
        //关闭broadcastThread
        if (broadcastThreadConnect != null) {
            broadcastThreadConnect.quit();
            broadcastThreadConnect = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="
                + connectReceiverRegistered);
        //注销设备连接状态广播接收器，仅在失败时记录日志
        if (connectReceiverRegistered) {
            String debugStr = "--unknown Exception catched--";
            boolean unregistered = false;
            try {
                debugStr = debugStr + "55--";
                appContext.unregisterReceiver(connectionStateReceiver);
                connectReceiverRegistered = false;
                unregistered = true;
            } catch (IllegalArgumentException e) {
                debugStr = "Receiver not registered" + "--13--";
            } catch (Exception e) {
            }
            if (!unregistered) {
                BluetoothLog.w("BluetoothCommManager", debugStr);
            }
        }
        pairing = false;
        resetState();
        if (downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            sendBuffer.clear();
            downloading = false;
            sending = false;
            receiveCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            // Wakes a thread waiting on the download, which then sees DOWNLOAD_END and an empty
            // send buffer.
            downloadCondition.open();
        }
        // -1 is the same value the field starts with, so a closed manager looks like a new one.
        communicationMode = -1;
        discoveryActive = false;
        bondState = -1;
        connectPending = false;
        connectedDevice = null;
        if (scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1
                + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
        // Without quick close, a close that took under 2000 ms since the ACL wait began is padded
        // by 1000 ms. For example, a signal after 300 ms plus the 100 ms pause gives about 400 ms,
        // so 1000 ms more is added; a 3000 ms timeout adds nothing.
        if (!quickCloseFlag && tempTime2 - tempTime1 < 2000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // quickCloseFlag only applies to one close and is cleared here every time.
        quickCloseFlag = false;
        stateLock = null;
        lock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }

}
