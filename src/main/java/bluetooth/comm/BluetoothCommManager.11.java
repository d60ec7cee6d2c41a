package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import app.log.LogContext;
import com.support.lang.text.LogHelper;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

	public BluetoothAdapter bluetoothAdapter;

	/**
	 * Static, so one ACL disconnect signal is shared by every instance.
	 */
	public static ConditionVariable aclDisconnectCondition = new ConditionVariable();

	public static Context appContext;

	/** 专门用来获取蓝牙底层连接时的广播消息 */
	public HandlerThread broadcastThread2 = null;

	public static boolean connectReceiverRegistered = false;

	public enum DiscoveryState {
		NOTSTART, START
	}

	public boolean ready = true;

	public Lock lock = null;

	public Lock stateLock = null;

	public boolean connected = false;
	public int connectionType;

	public boolean calibrating = false;

	public boolean busy = false;

	public static Handler commHandler = null;
	public static boolean closing = false;

	/**
	 * Static, and set to null by every close path.
	 */
	public static BluetoothDevice connectedDevice = null;
	public ConditionVariable connectCondVar = null;
	public ConditionVariable connectCondition = null;
	public ConditionVariable ackCondition2 = null;

	public CommCallback callback = null;

	/**
	 * -32768 is Short.MIN_VALUE.
	 */
	public short errorCode = -32768;

	public ConnectThread connectThread = null;
	public DataThread dataWriter = null;
	public CtrlThread ctrlThread = null;
	public UnpackDataThread unpackThread = null;
	public Handler getReceiveQueue = null;

	public ConditionVariable closeCondition = null;

	public CommData pendingData = null;

	public boolean pairing = false;

	public boolean ackReceived = false;
	public static boolean aclConnected = false;

	/**
	 * Read only by release, which resets it to false when done.
	 */
	public static boolean quickCloseFlag = false;

	public boolean closeRequested = false;
	public Timer ackTimer = null;
	public Timer connectTimeoutTimer = null;

	public int communicationMode = -1;

	public boolean discoveryActive = false;
	public boolean connectPending = false;

	public class CtrlThread extends Thread {
		public CtrlThread(CtrlThread other) {
		}
	}

	public Timer scanTimeoutTimer = null;

	public boolean idle = true;

	public int receiveCount;
	/**
	 * Fixed at 512 bytes. suspendDownload zeroes all of it before each send.
	 */
	public byte[] receiveBuffer = new byte[512];
	public boolean downloading = false;
	public boolean sending = false;

	public List<Byte> sendBuffer = new ArrayList<Byte>();
	public ConditionVariable downloadCondition = null;

	public enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	public int bondState = -1;

	public DownloadState downloadState = DownloadState.DOWNLOAD_START;

	public Context searchContext = null;
	public DiscoveryState discoveryState = DiscoveryState.NOTSTART;

	public BluetoothAdapter defaultAdapter = null;
	public AdapterHandler searchHandler = new AdapterHandler(Looper.getMainLooper());

	/**
	 * Sends the suspend command (FF FF FF FF 'S') and waits for the 0x06 'S' reply.
	 */
	public final int suspendDownload() {
		// Returns 0 only when the reply starts with 0x06 'S'. Every other path returns -1, and the
		// send and state failures first reset the download fields to DOWNLOAD_END.
		LogHelper.appendAndLog(new StringBuilder(String.valueOf(LogContext.prefix())), "download suspend",
				"BluetoothCommManager");
		// Only the first 5 of the 20 bytes are queued: four 0xFF bytes and 'S' (83).
		byte[] stopCMD = new byte[20];
		stopCMD[0] = ((byte) ((byte) 255 & 255));
		stopCMD[1] = ((byte) ((byte) 255 & 255));
		stopCMD[2] = ((byte) ((byte) 255 & 255));
		stopCMD[3] = ((byte) ((byte) 255 & 255));
		stopCMD[4] = 83;

		this.sendBuffer.clear();
		for (int i = 0; i < 5; i++)
			this.sendBuffer.add(Byte.valueOf(stopCMD[i]));

		// Zeroing the receive buffer first means the 0x06 'S' check below only passes on bytes
		// written after this send.
		this.receiveCount = 0;
		for (int i = 0; i < this.receiveBuffer.length; i++)
			this.receiveBuffer[i] = 0;

		this.sending = false;
		this.idle = true;

		if (downloadData(this.sendBuffer, 10000L) < 0) {
			LogHelper.appendAndLog(new StringBuilder(String.valueOf(LogContext.prefix())), "downloadSendData failed",
					"BluetoothCommManager");

			this.sendBuffer.clear();
			this.downloading = false;
			this.sending = false;
			this.receiveCount = 0;
			this.idle = true;
			this.downloadState = DownloadState.DOWNLOAD_END;
			return -1;
		}

		LogHelper.appendAndLog(new StringBuilder(String.valueOf(LogContext.prefix())), "mDownLoadCondition block",
				"BluetoothCommManager");
		this.downloadCondition.block(10000L);

		// close() re-arms the condition so the next download wait blocks until it is opened again.
		this.downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager", LogContext.prefix() + "mDownLoadCondition close");

		BluetoothLog.w("BluetoothCommManager", LogContext.prefix() + "mDownloadState=" + this.downloadState);
		if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
			// Any state other than DOWNLOAD_RECEIVE ends in -1. The ordinal is mapped through
			// getDownloadStateOrdinals, and only the mapped values 5 and 6 get their own log text.
			switch (getDownloadStateOrdinals()[downloadState.ordinal()]) {
			default:
				LogHelper.appendTextAndLog(new StringBuilder(String.valueOf(LogContext.prefix())),
						"default--DOWNLOAD_ERROR", "BluetoothCommManager");

				this.sendBuffer.clear();
				this.downloading = false;
				this.sending = false;
				this.receiveCount = 0;
				this.idle = true;
				this.downloadState = DownloadState.DOWNLOAD_END;
				return -1;

			case 5:
				LogHelper.appendTextAndLog(new StringBuilder(String.valueOf(LogContext.prefix())), "DOWNLOAD_TIMEOUT",
						"BluetoothCommManager");

				this.sendBuffer.clear();
				this.downloading = false;
				this.sending = false;
				this.receiveCount = 0;
				this.idle = true;
				this.downloadState = DownloadState.DOWNLOAD_END;

				return -1;

			case 6:
				LogHelper.appendTextAndLog(new StringBuilder(String.valueOf(LogContext.prefix())), "DOWNLOAD_ERROR",
						"BluetoothCommManager");

				this.sendBuffer.clear();
				this.downloading = false;
				this.sending = false;
				this.receiveCount = 0;
				this.idle = true;
				this.downloadState = DownloadState.DOWNLOAD_END;

				return -1;
			}
		}

		// 6 and 83 are 0x06 and 'S'.
		if ((this.receiveBuffer[0] == 6) && (this.receiveBuffer[1] == 83))
			return 0;
		LogHelper.appendTextAndLog(new StringBuilder(String.valueOf(LogContext.prefix())),
				"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'", "BluetoothCommManager");
		return -1;
	}

	public synchronized void stopDiscovery2() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState=" + this.discoveryState);

		// Only acts when discovery was started. The state goes back to NOTSTART before
		// unregistering, so a repeated call does nothing even if unregistering throws.
		if (this.discoveryState != DiscoveryState.NOTSTART) {
			if ((this.defaultAdapter != null) && (this.defaultAdapter.isDiscovering()))
			{
				BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--is discovering, cancelDisCovery");
				this.defaultAdapter.cancelDiscovery();
			}
			this.discoveryState = DiscoveryState.NOTSTART;
			if (this.searchContext != null)
				try {
					this.searchContext.unregisterReceiver(this.deviceFoundReceiver);
				} catch (IllegalArgumentException localIllegalArgumentException) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--5--");
				} catch (Exception localException) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--7--");
				}
			else
				BluetoothLog.e("BluetoothCommManager", "stopDiscovery()--sSearchDeviceContext==null");

			// Handled on the main thread, since searchHandler runs on the main looper.
			this.searchHandler.obtainMessage(1).sendToTarget();
		}
	}

	/**
	 * Unlike release, takes neither the monitor nor lock and does not check connected, so the full
	 * teardown runs even when nothing is open.
	 */
	public final void closeResourceInner() {
		BluetoothLog.w("BluetoothCommManager", "closeResourceInner");
		closing = true;
		this.closeRequested = true;
		try {
			Thread.sleep(20);
		} catch (InterruptedException localInterruptedException1) {
			localInterruptedException1.printStackTrace();
		}
		this.ackReceived = false;
		aclConnected = false;

		// open() releases every thread blocked on closeCondition at once.
		this.closeCondition.open();

		if (this.connectTimeoutTimer != null) {
			this.connectTimeoutTimer.cancel();
			this.connectTimeoutTimer = null;
		}

		if (this.ackTimer != null) {
			this.ackTimer.cancel();
			this.ackTimer = null;
		}

		if (commHandler != null) {
			commHandler.removeMessages(0);
			commHandler.getLooper().quit();
			commHandler = null;
			this.ctrlThread = null;
		}

		if (this.getReceiveQueue != null) {
			this.getReceiveQueue.removeMessages(0);
			this.getReceiveQueue.getLooper().quit();
			this.getReceiveQueue = null;
			this.unpackThread = null;
		}

		if (this.connectThread != null) {
			this.connectThread.cancel4();
			ConnectThread localConnectThread = this.connectThread;
			try {
				localConnectThread.interrupt();
			} catch (Exception localException2) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + localException2);
			}
			this.connectThread = null;
		}

		if (this.dataWriter != null) {
			this.dataWriter.cancel3();
			this.dataWriter = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
		// Waits at most 3 s for the ACL disconnect. The close() that follows re-arms this shared
		// static condition, so the next close blocks again instead of passing straight through.
		aclDisconnectCondition.block(3000L);
		try {
			Thread.sleep(100L);
		} catch (InterruptedException localInterruptedException2) {
			localInterruptedException2.printStackTrace();
		}
		aclDisconnectCondition.close();

		if (broadcastThread2 != null) {
			broadcastThread2.quit();
			broadcastThread2 = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				BluetoothCommManager.appContext.unregisterReceiver(connectionStateReceiver);
				// The flag is cleared only when unregistering succeeds, so after an exception the
				// next close tries again.
				BluetoothCommManager.connectReceiverRegistered = false;
			} catch (IllegalArgumentException localIllegalArgumentException2) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception localException1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--");
			}
		}
		this.resetState();
		this.pairing = false;

		if (this.downloading == true) {
			BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
			this.sendBuffer.clear();
			this.downloading = false;
			this.sending = false;
			this.receiveCount = 0;
			this.idle = true;
			this.downloadState = DownloadState.DOWNLOAD_END;
			// Opening the condition wakes a suspendDownload call that may be blocked for up to 10
			// s. It then finds DOWNLOAD_END and returns -1 instead of waiting out its timeout.
			this.downloadCondition.open();
		}

		this.communicationMode = -1;
		this.discoveryActive = false;

		this.bondState = -1;
		this.connectPending = false;

		connectedDevice = null;

		if (this.scanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");

			this.scanTimeoutTimer.cancel();
			this.scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager",
				"tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// tempTime1 was taken before the ACL wait, so a short elapsed time means the disconnect
		// broadcast came early, and an extra 1 s pause is added. Example: a broadcast after 300 ms
		// gives about 400 ms elapsed plus the 1 s pause. A wait that runs out at 3000 ms gets no
		// pause.
		if (tempTime2 - tempTime1 < 2000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// stateLock is null after a close, so it has to be set again before its next use.
		this.stateLock = null;
		BluetoothLog.w("BluetoothCommManager", "closeResourceInner done");
	}

	/**
	 * Holds both the monitor and lock, and every return must unlock lock. Unlike release, it
	 * leaves alone connectTimeoutTimer, scanTimeoutTimer, the static closing flag,
	 * communicationMode, discoveryActive and any download in progress. It also pauses a fixed 500
	 * ms instead of waiting for the ACL broadcast.
	 */
	public final synchronized void closeResourceForReconnect() {
		this.lock.lock();
		if (this.connected == false) {
			BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
			this.lock.unlock();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");

		this.closeRequested = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException localInterruptedException1) {
			localInterruptedException1.printStackTrace();
		}

		this.ackReceived = false;
		aclConnected = false;

		this.closeCondition.open();

		if (this.ackTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
			this.ackTimer.cancel();
			this.ackTimer = null;
		}
		if (commHandler != null) {
			commHandler.removeMessages(0);
			commHandler.getLooper().quit();
			commHandler = null;
			this.ctrlThread = null;
		}
		if (this.getReceiveQueue != null) {
			this.getReceiveQueue.removeMessages(0);
			this.getReceiveQueue.getLooper().quit();
			this.getReceiveQueue = null;

			this.unpackThread = null;
		}

		if (this.connectThread != null) {
			this.connectThread.cancel4();
			ConnectThread threadTemp = this.connectThread;
			try {
				threadTemp.interrupt();
			} catch (Exception localException) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + localException);
			}
			this.connectThread = null;
		}

		if (this.dataWriter != null) {
			this.dataWriter.cancel3();
			this.dataWriter = null;
		}
		try {
			Thread.sleep(500);
		} catch (InterruptedException localInterruptedException2) {
			localInterruptedException2.printStackTrace();
		}

		if (broadcastThread2 != null) {
			broadcastThread2.quit();
			broadcastThread2 = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				BluetoothCommManager.appContext.unregisterReceiver(connectionStateReceiver);
				BluetoothCommManager.connectReceiverRegistered = false;
			} catch (IllegalArgumentException localIllegalArgumentException2) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception localException1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--");
			}
		}
		resetState();
		this.pairing = false;

		this.bondState = -1;
		this.connectPending = false;

		this.stateLock = null;

		connectedDevice = null;

		this.lock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
	}

	/**
	 * Full close under the monitor and lock. Returns at once, unlocking, when not connected.
	 */
	@Override
	public synchronized void release() {
		this.lock.lock();
		if (this.connected == false) {
			BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
			this.lock.unlock();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", "closing Resource");

		closing = true;
		this.closeRequested = true;

		try {
			Thread.sleep(20);
		} catch (InterruptedException localInterruptedException1) {
			localInterruptedException1.printStackTrace();
		}

		this.ackReceived = false;
		aclConnected = false;

		this.closeCondition.open();

		if (this.connectTimeoutTimer != null) {
			this.connectTimeoutTimer.cancel();
			this.connectTimeoutTimer = null;
		}

		if (this.ackTimer != null) {
			this.ackTimer.cancel();
			this.ackTimer = null;
		}

		if (commHandler != null) {
			commHandler.removeMessages(0);
			commHandler.getLooper().quit();
			commHandler = null;
			this.ctrlThread = null;
		}

		if (this.getReceiveQueue != null) {
			this.getReceiveQueue.removeMessages(0);
			this.getReceiveQueue.getLooper().quit();
			this.getReceiveQueue = null;
			this.unpackThread = null;
		}

		if (this.connectThread != null) {
			this.connectThread.cancel4();
			ConnectThread localConnectThread = this.connectThread;
			try {
				localConnectThread.interrupt();
			} catch (Exception localException2) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + localException2);
			}
			this.connectThread = null;
		}

		if (this.dataWriter != null) {
			this.dataWriter.cancel3();
			this.dataWriter = null;
		}

		long tempTime1 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");

		if (quickCloseFlag == false) {
			aclDisconnectCondition.block(3000L);

		} else {
			aclDisconnectCondition.block(500L);
		}

		try {
			Thread.sleep(100L);
		} catch (InterruptedException localInterruptedException2) {
			localInterruptedException2.printStackTrace();
		}
		aclDisconnectCondition.close();

		if (broadcastThread2 != null) {
			broadcastThread2.quit();
			broadcastThread2 = null;
		} else {
			BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
		}
		BluetoothLog.w("BluetoothCommManager",
				"closeResource()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
		if (connectReceiverRegistered) {
			try {
				BluetoothCommManager.appContext.unregisterReceiver(connectionStateReceiver);
				BluetoothCommManager.connectReceiverRegistered = false;
			} catch (IllegalArgumentException localIllegalArgumentException2) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
			} catch (Exception localException1) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--");
			}
		}
		this.resetState();
		this.pairing = false;

		if (this.downloading == true) {
			BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
			this.sendBuffer.clear();
			this.downloading = false;
			this.sending = false;
			this.receiveCount = 0;
			this.idle = true;
			this.downloadState = DownloadState.DOWNLOAD_END;
			// Wakes a blocked suspendDownload call, which then sees DOWNLOAD_END and returns -1.
			this.downloadCondition.open();
		}

		this.communicationMode = -1;
		this.discoveryActive = false;

		this.bondState = -1;
		this.connectPending = false;
		connectedDevice = null;

		if (this.scanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");

			this.scanTimeoutTimer.cancel();
			this.scanTimeoutTimer = null;
		}

		long tempTime2 = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager",
				"tempTime2=" + tempTime2 + ",tempTime1=" + tempTime1 + ",tempTime2-tempTime1=" + (tempTime2 - tempTime1));
		// With quickCloseFlag set the 1 s pause is skipped and the ACL wait above is cut to 500
		// ms, so the wait plus the 100 ms pause stays near 600 ms.
		if ((quickCloseFlag == false) && (tempTime2 - tempTime1 < 2000)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Cleared here so a quick close shortens only this one release.
		quickCloseFlag = false;

		this.stateLock = null;
		this.lock.unlock();
		BluetoothLog.w("BluetoothCommManager", "closing Resource end");
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.BLUETOOTH;
	}

	@Override
	public CommCallback getCallback() {
		return this.callback;
	}

	@Override
	public int getCommunicationMode() {
		// Logs on every call. The value is -1 after release or closeResourceInner.
		LogHelper.appendIntAndLog(new StringBuilder("getCommunicationMode--commMode="), this.communicationMode,
				"BluetoothCommManager");
		return communicationMode;
	}


	public final Context getAppContext() {
		return appContext;
	}
	public final int getConnectionType() {
		return connectionType;
	}

}
