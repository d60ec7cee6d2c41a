package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;

import download.DownloadManager;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import util.TimerUtils;

// Bluetooth communication manager: shared connection state, the download and frame state enums,
// the ack timeout task, and the control thread whose handler drives send, receive, cancel,
// shutdown and reconnect.
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	public static Context appContext;
	/**
	 * Static, so all instances share one control handler. It is set when CtrlThread starts and
	 * cleared on disconnect, and posters must check it for null.
	 */
	public static Handler ctrlHandler = null;
	public BluetoothAdapter myBlueAdapter;
	public boolean ready = true;
	public Lock stateLock = null;
	public boolean isSend = false;
	public boolean isConnected = false;
	public boolean isBusy = false;
	public ConditionVariable connectCondVar = null;
	public ConditionVariable sConnectCondition = null;
	public ConditionVariable ackCondition2 = null;
	public int commandPro = 0;
	public int connectRetry = 0;
	public long timeout = 1000L;
	public long dataTimeout = 5000L;
	public CommCallback callback = null;
	public HandlerThread broadcastThread = null;
	public Handler broadcastHandler = null;
	public short errCode = -32768;
	public short lastErrCode = 32767;
	public HandlerThread broadcastThreadConnect = null;
	public Handler broadcastHandlerConnect = null;
	public boolean isConnectFailed = false;
	public boolean onceConnectFlag = false;
	public boolean isSearched = false;
	public boolean bondFlag = false;
	public boolean bdClose = false;
	public short frameType = -1;
	public short lastRecvFrameNumber = -1;
	public short deviceState = -1;
	public short bondState = -1;
	public BluetoothConnectThread myBlueConnectThread = null;
	public BluetoothDataFlashWriteThread myBluedataFlushWriteThread = null;
	public CtrlThread myReceiveThread = null;
	public UnpackThread myGetReceiveThread = null;
	public Handler myListenThreadHandler = null;
	public ConditionVariable scanCondition2 = null;
	public BluetoothCommParam commParam = null;
	public int retryCount = 0;
	public int recvRetryTimes = 0;
	public ConditionVariable scanCondition = null;
	public int bufferSize = 75536;
	public String mPinCode = "0000";
	public boolean sendFailed = false;
	public DownloadListener downloadListener = null;

	/**
	 * DOWNLOAD_SEND_OK is set on a matching ACK, DOWNLOAD_RECEIVE on a new data frame,
	 * DOWNLOAD_TIMEOUT on a data timeout while receiving, and DOWNLOAD_ERROR on every failure.
	 * Each setting except an unawaited SEND_OK is followed by opening the download condition.
	 */
	public enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR;
	}

	/**
	 * Receive parser states. Setting STX discards any partial frame, as the format-error path
	 * does.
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
		FRAMEETX;
	}

	// Fires when no ACK arrived in time while sending and reports it to the control thread.
	public class WaitAckTimeoutTask extends TimerTask {
		/**
		 * The argument is ignored; every caller in this file passes null.
		 */
		public WaitAckTimeoutTask(WaitAckTimeoutTask other) {}

		@Override
		public void run() {
			// The state test and the post happen while timeoutLock is held, so they form one step
			// with respect to other holders of that lock.
			BluetoothCommManager.this.timeoutLock.lock();
			// Nothing is posted unless the comm state is 3 and the control handler still exists. A
			// timer firing after a disconnect has cleared the handler does nothing.
			if (BluetoothCommManager.this.getCommState() == 3 && BluetoothCommManager.ctrlHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message message = BluetoothCommManager.ctrlHandler.obtainMessage();
				message.arg1 = 5;
				message.obj = null;
				message.sendToTarget();
			}
			BluetoothCommManager.this.timeoutLock.unlock();
		}
	}

	/**
	 * Owns the looper behind ctrlHandler. The handler is created after Looper.prepare so it binds
	 * to this thread's queue. The thread ends when a disconnect case quits that looper.
	 */
	public class CtrlThread extends Thread {

		@Override
		public void run() {
			Looper.prepare();
			// arg1: 0 = frame received, 20 = channel disconnected, other values are error codes
			BluetoothCommManager.ctrlHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					BluetoothLog.e("BluetoothCommManager", "CtrlThread handleMessage result:" + message.arg1);
					// The comm lock is held for the whole message. Every path must release it
					// exactly once: a branch either unlocks it and returns, or keeps it and breaks
					// to unlockAndExit, whose single unlock is the last step here. A branch that
					// unlocks early and still ends at unlockAndExit must lock again first, as the
					// frame-reset and closeResource steps do.
					BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).lock();
					BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
					int arg1 = message.arg1;
					int index = 0;
					unlockAndExit: {
						String downloadLog;
						logDownload: {
							Thread notifyThread;
							startNotify: {
								int sendFrameNumber;
								Timer resendTimer;
								WaitAckTimeoutTask resendTask;
								resend: {
									Thread callbackThread;
									startCallback: {
										CommData commandData;
										Timer commandTimer;
										WaitAckTimeoutTask commandTask;
										sendCommand: {
											if (arg1 != 0) {
												if (arg1 == 20) {
													BluetoothLog.e("BluetoothCommManager",
															"ctrl thread--disconnect,deviceState=" + BluetoothCommManager.getDeviceState(BluetoothCommManager.getOuter(CtrlThread.this)));
													// The whole disconnect handling, including any
													// reconnect attempt, runs under the connect monitor.
													synchronized (BluetoothCommManager.getConnectLock(BluetoothCommManager.getOuter(CtrlThread.this))) {
														checkState: {
															CtrlThread ctrlThread;
															BluetoothCommManager manager;
															int state;
															switch (BluetoothCommManager.getDeviceState(BluetoothCommManager.getOuter(CtrlThread.this))) {
																case 0:
																	BluetoothCommManager.setDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																	ctrlThread = CtrlThread.this;
																	break;
																case 1:
																	// The listening flag is cleared and the listen
																	// condition opened, so a thread waiting for a peer
																	// to connect wakes up.
																	BluetoothCommManager.setListening(BluetoothCommManager.getOuter(CtrlThread.this), false);
																	BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																	BluetoothCommManager.getListenCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																	BluetoothCommManager.setDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this), 1);
																	break checkState;
																case 2:
																	// A device that is already closed needs no teardown.
																	// Only the comm lock is released, at the unlock
																	// after this switch.
																	if (!BluetoothCommManager.isDeviceOpened(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothLog.e("BluetoothCommManager",
																				"already closed device");
																		ctrlThread = CtrlThread.this;
																		break;
																	}
																	if (BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setConnectThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setWriteThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	// The static handler is cleared before this looper
																	// quits. WaitAckTimeoutTask and other posters then
																	// see null and stop posting to a thread that is
																	// ending.
																	BluetoothCommManager.setCtrlHandler(null);
																	BluetoothCommManager.setCtrlThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	if (BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).removeMessages(0);
																		BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).getLooper().quit();
																		BluetoothCommManager.setListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		BluetoothCommManager.setUnpackThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	// Quitting the looper ends Looper.loop and with it
																	// this thread. Messages still queued are dropped
																	// without being handled.
																	getLooper().quit();
																	BluetoothCommManager.setDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this), 2);
																	ctrlThread = CtrlThread.this;
																	break;
																case 3:
																	{
																		if (!BluetoothCommManager.isDeviceOpened(BluetoothCommManager.getOuter(CtrlThread.this))) {
																			BluetoothLog.e("BluetoothCommManager",
																					"already closed device");
																			ctrlThread = CtrlThread.this;
																			break;
																		}
																		if (BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																			BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																			BluetoothCommManager.setConnectThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		}
																		if (BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																			BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																			BluetoothCommManager.setWriteThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		}
																		BluetoothCommManager.setCtrlHandler(null);
																		BluetoothCommManager.setCtrlThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		if (BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																			BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).removeMessages(0);
																			BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).getLooper().quit();
																			BluetoothCommManager.setListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this), null);
																			BluetoothCommManager.setUnpackThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		}
																		if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																			BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																			BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		}
																		BluetoothLog.w("BluetoothCommManager",
																				"send open 7");
																		// A sender blocked on the send condition is woken
																		// with failure now. A reconnect attempted below may
																		// still resend the frame afterwards.
																		BluetoothCommManager.setSendSuccess(false);
																		BluetoothCommManager.getSendCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																		getLooper().quit();
																		// The comm lock is released before reaching the
																		// reconnect code, which may block. Any reconnect
																		// then runs only under the connect monitor.
																		BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																		manager = BluetoothCommManager.getOuter(CtrlThread.this);
																		state = 3;
																		BluetoothCommManager.setDeviceStateTemp(manager, state);
																		break checkState;
																	}
																case 4:
																	if (!BluetoothCommManager.isDeviceOpened(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothLog.e("BluetoothCommManager",
																				"already closed device");
																		ctrlThread = CtrlThread.this;
																		break;
																	}
																	if (BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setConnectThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setWriteThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	BluetoothCommManager.setCtrlHandler(null);
																	BluetoothCommManager.setCtrlThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	if (BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).removeMessages(0);
																		BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).getLooper().quit();
																		BluetoothCommManager.setListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		BluetoothCommManager.setUnpackThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	getLooper().quit();
																	BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																	manager = BluetoothCommManager.getOuter(CtrlThread.this);
																	state = 4;
																	BluetoothCommManager.setDeviceStateTemp(manager, state);
																	break checkState;
																case 5:
																	if (!BluetoothCommManager.isDeviceOpened(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothLog.e("BluetoothCommManager",
																				"already closed device");
																		ctrlThread = CtrlThread.this;
																		break;
																	}
																	if (BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getConnectThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setConnectThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getWriteThread(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setWriteThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	BluetoothCommManager.setCtrlHandler(null);
																	BluetoothCommManager.setCtrlThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	if (BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).removeMessages(0);
																		BluetoothCommManager.getListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this)).getLooper().quit();
																		BluetoothCommManager.setListenThreadHandler(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		BluetoothCommManager.setUnpackThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	getLooper().quit();
																	BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																	BluetoothCommManager.setDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this), 5);
																	break checkState;
																case 6:
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																	// The shutdown waiter is released, since a shutdown
																	// cannot complete once the channel is gone.
																	BluetoothCommManager.getShutdownCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																	BluetoothCommManager.setDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this), 6);
																	break checkState;
																default:
																	break checkState;
															}
															// Shared unlock for states 0 and 2 and for an
															// already closed device. States 1, 3, 4, 5 and 6
															// unlocked inside their own case.
															BluetoothCommManager.getLock(BluetoothCommManager.getOuter(ctrlThread)).unlock();
														}
														// Every non-default case above has released the comm
														// lock by now, either itself or through the unlock
														// just before this block. That is why the exits
														// below return directly and do not break to
														// unlockAndExit.
														notifyDisconnect: {
															String logText;
															logReconnect: {
																Thread reconnectThread;
																// Reconnect policy depends on the state at the
																// moment of disconnect. In mode 0 a reconnect is
																// tried only from state 3 or 4; in mode 1 only from
																// state 3. Any other state just notifies the
																// listener and closes resources.
																if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0) {
																	BluetoothLog.w("BluetoothCommManager",
																			"MODE_MASTERSLAVE--mDeviceState_temp ="
																			+ BluetoothCommManager.getDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this)));
																	if (BluetoothCommManager.getDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this)) != 3
																			&& BluetoothCommManager.getDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this)) != 4) {
																		Thread disconnectThread;
																		if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0) {
																			if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																				BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																			}
																			disconnectThread = new Thread() {
																				@Override
																				public void run() {
																					BluetoothLog.e("BluetoothCommManager",
																							"--ctrlThread--MODE_MASTERSLAVE--disconnect--");
																					CommCallback listener = BluetoothCommManager.this.callback;
																					if (listener != null) {
																						listener.onError(20, "Bluetooth channel disconnected");
																					}
																				}
																			};
																		} else {
																			if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) != 1) {
																				break notifyDisconnect;
																			}
																			disconnectThread = new Thread() {
																				@Override
																				public void run() {
																					BluetoothLog.e("BluetoothCommManager",
																							"--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
																					CommCallback listener = BluetoothCommManager.this.callback;
																					if (listener != null) {
																						listener.onError(20, "Bluetooth channel disconnected");
																					}
																				}
																			};
																		}
																		// Listeners are always called on a new thread. A
																		// listener that blocks or sends again therefore
																		// cannot stall this looper.
																		disconnectThread.start();
																		break notifyDisconnect;
																	}
																	// The state at disconnect is saved first so it can
																	// be restored once the link is back up.
																	int lastState = BluetoothCommManager.getDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this));
																	BluetoothCommManager.prepareReconnect(BluetoothCommManager.getOuter(CtrlThread.this));
																	if (BluetoothCommManager.openDeviceForReconnect(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getDeviceAddress(BluetoothCommManager.getOuter(CtrlThread.this))) >= 0) {
																		BluetoothLog.w("BluetoothCommManager",
																				"MODE_MASTERSLAVE--reconnect successful--not send data again--");
																		BluetoothLog.w("BluetoothCommManager",
																				"MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState="
																				+ lastState);
																		BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), lastState);
																		if (lastState == 3) {
																			if (BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)) == null) {
																				logText = "MODE_MASTERSLAVE--reconnect successful--commdata==null--1";
																				break logReconnect;
																			}
																			try {
																				// The result is discarded. A NullPointerException
																				// thrown from here through the resend is caught and
																				// only logged.
																				BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)).getFrameNum();
																				BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), 3);
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
																				int currentFrameNumber = FrameUtil.getSendFrameNumber();
																				FrameUtil.setSendFrameNumber((short) (currentFrameNumber
																						- 8));
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_MASTERSLAVE--reconnect successful--resend data framNumber="
																						+ FrameUtil.getSendFrameNumber());
																				if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																					BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																					BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																				}
																				// A fresh Timer is created for each wait, since a
																				// cancelled java.util.Timer cannot schedule again.
																				BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
																				BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this))
																						.schedule(BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null),
																						BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
																				BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)));
																				FrameUtil.setSendFrameNumber((short) currentFrameNumber);
																				// Marks the single allowed reconnect as used, so the
																				// next timeout in the sending state does not
																				// reconnect again.
																				BluetoothCommManager.setReconnected(BluetoothCommManager.getOuter(CtrlThread.this), true);
																				return;
																			} catch (NullPointerException e) {
																				logText = "MODE_MASTERSLAVE--reconnect successful--commdata==null--2";
																				break logReconnect;
																			}
																		}
																		// A link restored from any state other than 3 keeps
																		// the restored state and sends nothing.
																		return;
																	}
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	// Reconnect failed. Both timers are cancelled first
																	// so neither can post into the failed channel; then
																	// a running download or the exchange listener is
																	// told.
																	if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																		BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																		BluetoothLog.w("BluetoothCommManager",
																				"MODE_MASTERSLAVE--mDownLoadCondition open--8");
																		reconnectThread = new Thread() {
																			@Override
																			public void run() {
																				DownloadListener listener = BluetoothCommManager.this.downloadListener;
																				if (listener != null) {
																					((DownloadManager.DownloadCallback) listener).onError(-11);
																				}
																			}
																		};
																	} else if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0) {
																		if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																			BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																		}
																		reconnectThread = new Thread() {
																			@Override
																			public void run() {
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_MASTERSLAVE--openDeviceForReconnect failed--");
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onError(20, "Bluetooth channel disconnected");
																				}
																			}
																		};
																	} else {
																		if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) != 1) {
																			return;
																		}
																		reconnectThread = new Thread() {
																			@Override
																			public void run() {
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_DUPLEX--openDeviceForReconnect failed--");
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onError(20, "Bluetooth channel disconnected");
																				}
																			}
																		};
																	}
																} else {
																	if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) != 1) {
																		return;
																	}
																	BluetoothLog.w("BluetoothCommManager",
																			"MODE_DUPLEX--mDeviceState_temp="
																			+ BluetoothCommManager.getDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this)));
																	if (BluetoothCommManager.getDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this)) != 3) {
																		Thread disconnectThread;
																		if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0) {
																			if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																				BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																			}
																			disconnectThread = new Thread() {
																				@Override
																				public void run() {
																					BluetoothLog.e("BluetoothCommManager",
																							"--ctrlThread--MODE_MASTERSLAVE--disconnect--");
																					CommCallback listener = BluetoothCommManager.this.callback;
																					if (listener != null) {
																						listener.onError(20, "Bluetooth channel disconnected");
																					}
																				}
																			};
																		} else {
																			if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) != 1) {
																				break notifyDisconnect;
																			}
																			disconnectThread = new Thread() {
																				@Override
																				public void run() {
																					BluetoothLog.e("BluetoothCommManager",
																							"--ctrlThread--MODE_DUPLEX--disconnect--");
																					CommCallback listener = BluetoothCommManager.this.callback;
																					if (listener != null) {
																						listener.onError(20, "Bluetooth channel disconnected");
																					}
																				}
																			};
																		}
																		disconnectThread.start();
																		break notifyDisconnect;
																	}
																	int lastState = BluetoothCommManager.getDeviceStateTemp(BluetoothCommManager.getOuter(CtrlThread.this));
																	BluetoothCommManager.prepareReconnect(BluetoothCommManager.getOuter(CtrlThread.this));
																	if (BluetoothCommManager.openDeviceForReconnect(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getDeviceAddress(BluetoothCommManager.getOuter(CtrlThread.this))) >= 0) {
																		BluetoothLog.w("BluetoothCommManager",
																				"MODE_DUPLEX--reconnect successful--not send data again--");
																		BluetoothLog.w("BluetoothCommManager",
																				"MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState="
																				+ lastState);
																		BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), lastState);
																		if (lastState == 3) {
																			if (BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)) == null) {
																				logText = "MODE_DUPLEX--reconnect successful--commdata==null--1";
																				break logReconnect;
																			}
																			try {
																				BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)).getFrameNum();
																				BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), 3);
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_DUPLEX--reconnect successful--timeout, resend data");
																				int currentFrameNumber = FrameUtil.getSendFrameNumber();
																				FrameUtil.setSendFrameNumber((short) (currentFrameNumber
																						- 8));
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_DUPLEX--reconnect successful--resend data framNumber="
																						+ FrameUtil.getSendFrameNumber());
																				if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																					BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																					BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																				}
																				BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
																				BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this))
																						.schedule(BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null),
																						BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
																				BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)));
																				FrameUtil.setSendFrameNumber((short) currentFrameNumber);
																				BluetoothCommManager.setReconnected(BluetoothCommManager.getOuter(CtrlThread.this), true);
																				return;
																			} catch (NullPointerException e) {
																				logText = "MODE_DUPLEX--reconnect successful--commdata==null--2";
																				break logReconnect;
																			}
																		}
																		return;
																	}
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																		BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																		BluetoothLog.w("BluetoothCommManager",
																				"MODE_DUPLEX--mDownLoadCondition open--8");
																		reconnectThread = new Thread() {
																			@Override
																			public void run() {
																				DownloadListener listener = BluetoothCommManager.this.downloadListener;
																				if (listener != null) {
																					((DownloadManager.DownloadCallback) listener).onError(-11);
																				}
																			}
																		};
																	} else if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0) {
																		if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																			BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																		}
																		reconnectThread = new Thread() {
																			@Override
																			public void run() {
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_MASTERSLAVE--openDeviceForReconnect failed--");
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onError(20, "Bluetooth channel disconnected");
																				}
																			}
																		};
																	} else {
																		if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) != 1) {
																			return;
																		}
																		reconnectThread = new Thread() {
																			@Override
																			public void run() {
																				BluetoothLog.e("BluetoothCommManager",
																						"MODE_DUPLEX--openDeviceForReconnect failed--");
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onError(20, "Bluetooth channel disconnected");
																				}
																			}
																		};
																	}
																}
																reconnectThread.start();
																return;
															}
															BluetoothLog.e("BluetoothCommManager", logText);
															return;
														}
														// Reached when no reconnect is tried. The listener
														// has been notified on its own thread and the
														// channel resources are closed here.
														BluetoothCommManager.getOuter(CtrlThread.this).closeResource();
														return;
													}
												}
												// Code 8 is only the starting value. setCode
												// replaces it with arg1, and autoDespriction sets
												// the text for that code.
												ResultCode resultCode = new ResultCode(8,
														"Unknown Error, call closeResource and open device again.");
												resultCode.setCode(message.arg1);
												resultCode.autoDespriction(message.arg1);
												int frameNumber;
												// arg1 7 is handled by the log as a frame format
												// error. The receive parser is reset before any
												// state-specific handling.
												if (message.arg1 == 7) {
													BluetoothLog.e("BluetoothCommManager",
															"ctrlThead--FRAMEFORMAT ERROR,code=" + message.arg1);
													// The comm lock is released before taking the frame
													// monitor and retaken afterwards. This thread
													// therefore never waits for the frame monitor while
													// holding the comm lock.
													BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
													synchronized (BluetoothCommManager.getFrameLock(BluetoothCommManager.getOuter(CtrlThread.this))) {
														// Sending the parser back to STX and clearing the
														// buffer and queue discards the partial frame.
														// Parsing restarts at the next start byte with a
														// fresh LRC.
														BluetoothCommManager.setFrameState(BluetoothCommManager.getOuter(CtrlThread.this), FrameState.STX);
														BluetoothCommManager.getFrameBuffer(BluetoothCommManager.getOuter(CtrlThread.this)).clear();
														BluetoothCommManager.getFrameQueue(BluetoothCommManager.getOuter(CtrlThread.this)).clear();
														// The broken frame's number is read before the
														// receive frame is replaced, because the NAK sent
														// below is numbered from it.
														frameNumber = BluetoothCommManager.getReceiveFrame(BluetoothCommManager.getOuter(CtrlThread.this)).getFrameNumber();
														BluetoothLog.e("BluetoothCommManager",
																"ctrlThead--FRAMEFORMAT ERROR,frameNum =" + frameNumber);
														BluetoothCommManager.setReceiveFrame(BluetoothCommManager.getOuter(CtrlThread.this), new CommFrame());
														BluetoothCommManager.setLrc(BluetoothCommManager.getOuter(CtrlThread.this), (byte) 0);
													}
													BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).lock();
												} else {
													frameNumber = 0;
												}
												BluetoothLog.w("BluetoothCommManager",
														"DeviceState=" + BluetoothCommManager.getDeviceState(BluetoothCommManager.getOuter(CtrlThread.this)));
												CommData nakData;
												// Errors in states 0 and 1 are ignored apart from
												// the parser reset above.
												switch (BluetoothCommManager.getDeviceState(BluetoothCommManager.getOuter(CtrlThread.this))) {
													case 0:
													case 1:
														break unlockAndExit;
													case 2:
														if (message.arg1 == 7) {
															BluetoothLog.w("BluetoothCommManager",
																	"STATE_CONNECTED--lrcError=" + BluetoothCommManager.isLrcError(BluetoothCommManager.getOuter(CtrlThread.this)));
															// Only a format error flagged as an LRC error is
															// answered with a NAK; other format errors are
															// dropped silently.
															if (BluetoothCommManager.isLrcError(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothLog.w("BluetoothCommManager",
																		"STATE_CONNECTED--LRC ERROR,send NAK");
																nakData = new CommData((byte) 78, null);
																break;
															}
															break unlockAndExit;
														}
														// In the connected state, any other error cancels a
														// pending ACK timer. If a download is running it is
														// failed; otherwise nothing is reported.
														if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
															TimerUtils.cancelAckTimer(CtrlThread.this);
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
														}
														BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
														if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
															BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
															BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
															downloadLog = "mDownLoadCondition open--9";
															break logDownload;
														}
														return;
													case 3:
														{
															// A data timeout while sending reports onTimeout to
															// an exchange in mode 0, outside a download.
															// Execution then continues into the resend logic
															// below rather than returning.
															if (message.arg1 == 14) {
																BluetoothLog.w("BluetoothCommManager",
																		"wait data timeout--state=STATE_SENDING");
																if (!BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this)) && BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0
																		&& BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																	new Thread() {
																		@Override
																		public void run() {
																			CommCallback listener = BluetoothCommManager.this.callback;
																			if (listener != null) {
																				listener.onTimeout();
																			}
																		}
																	}.start();
																}
															}
															// Any error reported while sending ends up here, not
															// just the ACK timeout posted by WaitAckTimeoutTask
															// (arg1 5) or a data timeout (14). The retry budget
															// is: three plain resends; then one reconnect
															// followed by a resend; then one more resend; then
															// give up. In terms of timeouts, the first three
															// resend, the fourth reconnects, the fifth resends
															// again and the sixth closes the channel.
															if (BluetoothCommManager.getResendCount(BluetoothCommManager.getOuter(CtrlThread.this)) < 3 && !BluetoothCommManager.isReconnected(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothLog.e("BluetoothCommManager",
																		"timeout, resend data");
																// The counter is rewound by 8 so the resent frame
																// carries its original number. It is put back in the
																// resend block after sending, e.g. 100, resend as
																// 92, back to 100.
																sendFrameNumber = FrameUtil.getSendFrameNumber();
																FrameUtil.setSendFrameNumber((short) (sendFrameNumber
																		- 8));
																BluetoothLog.e("BluetoothCommManager",
																		"resend data framNumber="
																		+ FrameUtil.getSendFrameNumber());
																if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	TimerUtils.cancelAckTimer(CtrlThread.this);
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
																resendTimer = BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this));
																resendTask = BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null);
																break resend;
															}
															// A reconnect is tried only once per send.
															// reconnected stays true until a matching ACK clears
															// it, so later timeouts fall through to the
															// reconnectResendCount check below.
															if (!BluetoothCommManager.isReconnected(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setResendCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																BluetoothLog.w("BluetoothCommManager",
																		"STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
																BluetoothLog.w("BluetoothCommManager", "send open 7");
																// The blocked sender is woken with failure before
																// the reconnect starts, so it does not wait through
																// a reconnect that may take long or fail.
																BluetoothCommManager.setSendSuccess(false);
																BluetoothCommManager.getSendCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																// The comm lock is released while reconnecting and
																// taken back afterwards. The reconnect runs under
																// the connect monitor instead, the same monitor the
																// disconnect branch uses.
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																int reconnectResult;
																synchronized (BluetoothCommManager.getConnectLock(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothCommManager.prepareReconnect(BluetoothCommManager.getOuter(CtrlThread.this));
																	reconnectResult = BluetoothCommManager.openDeviceForReconnect(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getDeviceAddress(BluetoothCommManager.getOuter(CtrlThread.this)));
																}
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).lock();
																BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
																if (reconnectResult < 0) {
																	if (BluetoothCommManager.getAckTimer(manager) != null) {
																		TimerUtils.cancelAckTimer(CtrlThread.this);
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																		BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																		BluetoothLog.w("BluetoothCommManager",
																				"mDownLoadCondition open--10");
																		notifyThread = new Thread() {
																			@Override
																			public void run() {
																				DownloadListener listener = BluetoothCommManager.this.downloadListener;
																				if (listener != null) {
																					((DownloadManager.DownloadCallback) listener).onError(-11);
																				}
																			}
																		};
																		break startNotify;
																	}
																	if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																	}
																	notifyThread = new Thread() {
																		@Override
																		public void run() {
																			CommCallback listener = BluetoothCommManager.this.callback;
																			if (listener != null) {
																				listener.onError(20, "Bluetooth channel disconnected");
																			}
																		}
																	};
																	break startNotify;
																}
																// A non-negative reconnect result is acted on only
																// if the device reports open. In that case the state
																// goes back to sending and the last frame is resent
																// under a fresh ACK timer.
																if (BluetoothCommManager.isDeviceOpened(manager)) {
																	BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), 3);
																	BluetoothLog.e("BluetoothCommManager",
																			"reconnect successful--timeout, resend data");
																	int currentFrameNumber = FrameUtil.getSendFrameNumber();
																	FrameUtil.setSendFrameNumber((short) (currentFrameNumber
																			- 8));
																	BluetoothLog.e("BluetoothCommManager",
																			"reconnect successful--resend data framNumber="
																			+ FrameUtil.getSendFrameNumber());
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		TimerUtils.cancelAckTimer(CtrlThread.this);
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
																	BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this))
																			.schedule(BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null),
																			BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
																	BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)));
																	FrameUtil.setSendFrameNumber((short) currentFrameNumber);
																	BluetoothLog.w("BluetoothCommManager",
																			"set reconnected=true--1");
																	BluetoothCommManager.setReconnected(BluetoothCommManager.getOuter(CtrlThread.this), true);
																}
																break unlockAndExit;
															}
															// After a reconnect exactly one further resend is
															// allowed. A count of 1 means that resend has also
															// timed out, so the channel is torn down and the
															// state set to 0.
															if (BluetoothCommManager.getReconnectResendCount(BluetoothCommManager.getOuter(CtrlThread.this)) >= 1) {
																BluetoothCommManager.setReconnectResendCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																BluetoothLog.w("BluetoothCommManager",
																		"STATE_SEND-reconnect--send reach max 2");
																BluetoothCommManager.setSendSuccess(false);
																BluetoothCommManager.getSendCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																BluetoothCommManager.setReconnected(BluetoothCommManager.getOuter(CtrlThread.this), false);
																if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	TimerUtils.cancelAckTimer(CtrlThread.this);
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																	BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																if (BluetoothCommManager.getConnectBroadcastThread(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	BluetoothCommManager.getConnectBroadcastThread(BluetoothCommManager.getOuter(CtrlThread.this)).quit();
																	BluetoothCommManager.setConnectBroadcastThread(BluetoothCommManager.getOuter(CtrlThread.this), null);
																} else {
																	BluetoothLog.w("BluetoothCommManager",
																			"broadcastThreadConnect=null");
																}
																BluetoothLog.w("BluetoothCommManager",
																		"ctrlThread()--ConnectStateReceiverRegistered="
																		+ BluetoothCommManager.isConnectStateReceiverRegistered());
																unregister: {
																	// unregisterReceiver throws IllegalArgumentException
																	// for a receiver that is not registered. Both
																	// exceptions are only logged.
																	if (BluetoothCommManager.isConnectStateReceiverRegistered()) {
																		String errorText;
																		try {
																			BluetoothCommManager.getAppContext().unregisterReceiver(BluetoothCommManager.getConnectStateReceiver());
																			BluetoothCommManager.setConnectStateReceiverRegistered(false);
																			break unregister;
																		} catch (IllegalArgumentException e) {
																			errorText = "Receiver not registered--14--";
																		} catch (Exception e) {
																			errorText = "--unknown Exception catched--60--";
																		}
																		BluetoothLog.w("BluetoothCommManager", errorText);
																	}
																}
																BluetoothLog.e("BluetoothCommManager",
																		"reconnect--send reach max 2, set STATE_DISCONNECT");
																Thread failThread;
																if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																	BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																	BluetoothLog.w("BluetoothCommManager",
																			"mDownLoadCondition open--11");
																	failThread = new Thread() {
																		@Override
																		public void run() {
																			DownloadListener listener = BluetoothCommManager.this.downloadListener;
																			if (listener != null) {
																				((DownloadManager.DownloadCallback) listener).onError(-11);
																			}
																		}
																	};
																} else {
																	if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																	}
																	failThread = new Thread() {
																		@Override
																		public void run() {
																			CommCallback listener = BluetoothCommManager.this.callback;
																			if (listener != null) {
																				listener.onError(20, "Bluetooth channel disconnected");
																			}
																		}
																	};
																}
																failThread.start();
																// closeResource runs without the comm lock held. The
																// lock is taken again only so the unlock at
																// unlockAndExit stays balanced.
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																BluetoothCommManager.getOuter(CtrlThread.this).closeResource();
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).lock();
																break unlockAndExit;
															}
															BluetoothLog.e("BluetoothCommManager",
																	"reconnect successful--timeout, resend data");
															int currentFrameNumber = FrameUtil.getSendFrameNumber();
															FrameUtil.setSendFrameNumber((short) (currentFrameNumber - 8));
															BluetoothLog.e("BluetoothCommManager",
																	"reconnect successful--resend data framNumber="
																	+ FrameUtil.getSendFrameNumber());
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
															BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this))
																	.schedule(BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null),
																	BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
															BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)));
															FrameUtil.setSendFrameNumber((short) currentFrameNumber);
															BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
															// Counts the single resend allowed after a
															// reconnect; it is cleared again on a matching ACK.
															BluetoothCommManager.setReconnectResendCount(manager, BluetoothCommManager.getReconnectResendCount(manager) + 1);
															break unlockAndExit;
														}
													case 4:
														if (message.arg1 == 7) {
															BluetoothLog.w("BluetoothCommManager",
																	"STATE_RECVING--lrcError=" + BluetoothCommManager.isLrcError(BluetoothCommManager.getOuter(CtrlThread.this)));
															if (BluetoothCommManager.isLrcError(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothLog.w("BluetoothCommManager",
																		"STATE_RECVING--LRC ERROR,send NAK");
																nakData = new CommData((byte) 78, null);
																break;
															}
															break unlockAndExit;
														}
														// In the receiving state any error ends the
														// exchange: the parser state, both timers and the
														// comm lock are released before notifying.
														BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
														if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
															TimerUtils.cancelAckTimer(CtrlThread.this);
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
														}
														if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
															BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
															BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
														}
														BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
														// A data timeout during a download is reported as
														// DOWNLOAD_TIMEOUT rather than DOWNLOAD_ERROR, so
														// the download side can tell the two apart.
														if (message.arg1 == 14) {
															BluetoothLog.w("BluetoothCommManager",
																	"wait data timeout--state=STATE_RECVING");
															if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_TIMEOUT);
																BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																downloadLog = "mDownLoadCondition open--12";
																break logDownload;
															}
															BluetoothLog.w("BluetoothCommManager",
																	"ctrlThead:timeout,commMode=" + BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this))
																	+ ",isExchanging=" + BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this)));
															if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0 && BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																callbackThread = new Thread() {
																	@Override
																	public void run() {
																		CommCallback listener = BluetoothCommManager.this.callback;
																		if (listener != null) {
																			listener.onTimeout();
																		}
																	}
																};
																break startCallback;
															}
															return;
														}
														if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
															BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
															BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
															BluetoothLog.w("BluetoothCommManager",
																	"mDownLoadCondition open--13");
															callbackThread = new Thread() {
																@Override
																public void run() {
																	DownloadListener listener = BluetoothCommManager.this.downloadListener;
																	if (listener != null) {
																		((DownloadManager.DownloadCallback) listener).onError(-100);
																	}
																}
															};
															break startCallback;
														}
														if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
															BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
														}
														// Code 5 is the ACK timeout from WaitAckTimeoutTask.
														// In the receiving state it is dropped without a
														// callback.
														if (resultCode.getCode() == 5) {
															return;
														}
														callbackThread = new Thread() {
															@Override
															public void run() {
																CommCallback listener = BluetoothCommManager.this.callback;
																if (listener != null) {
																	listener.onError(resultCode.getCode(), resultCode.getCodeDespriction());
																}
															}
														};
														break startCallback;
													case 5:
														{
															BluetoothLog.e("BluetoothCommManager", "cancel failed!");
															BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
															BluetoothCommManager.setCancelRetryCount(manager, BluetoothCommManager.getCancelRetryCount(manager) + 1);
															// The count rises on each failure, so the command is
															// resent after the first and second failures and
															// abandoned on the third.
															if (BluetoothCommManager.getCancelRetryCount(BluetoothCommManager.getOuter(CtrlThread.this)) > 2) {
																BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	TimerUtils.cancelAckTimer(CtrlThread.this);
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																	BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																	BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																	BluetoothLog.w("BluetoothCommManager",
																			"mDownLoadCondition open--14");
																	callbackThread = new Thread() {
																		@Override
																		public void run() {
																			DownloadListener listener = BluetoothCommManager.this.downloadListener;
																			if (listener != null) {
																				((DownloadManager.DownloadCallback) listener).onError(-10);
																			}
																		}
																	};
																	break startCallback;
																}
																if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																}
																callbackThread = new Thread() {
																	@Override
																	public void run() {
																		CommCallback listener = BluetoothCommManager.this.callback;
																		if (listener != null) {
																			listener.onError(13, "Cancel failed.");
																		}
																	}
																};
																break startCallback;
															}
															// Cancel and shutdown retries use a fixed 1000 ms
															// ACK timeout. The value is stored, so later resends
															// of data use it too.
															BluetoothCommManager.setAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this), 1000L);
															commandData = new CommData((byte) 67, null);
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
															commandTimer = BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this));
															commandTask = BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null);
															break sendCommand;
														}
													case 6:
														{
															BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
															BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
															BluetoothCommManager.setShutdownRetryCount(manager, BluetoothCommManager.getShutdownRetryCount(manager) + 1);
															// Same limit as cancel. On the third failure the
															// shutdown waiter is released anyway so it does not
															// block forever.
															if (BluetoothCommManager.getShutdownRetryCount(BluetoothCommManager.getOuter(CtrlThread.this)) > 2) {
																if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	TimerUtils.cancelAckTimer(CtrlThread.this);
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																	BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																BluetoothCommManager.getShutdownCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																	BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																	downloadLog = "mDownLoadCondition open--15";
																	break logDownload;
																}
																if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																}
																return;
															}
															BluetoothCommManager.setAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this), 1000L);
															commandData = new CommData((byte) 83, null);
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
															commandTimer = BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this));
															commandTask = BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null);
															break sendCommand;
														}
													default:
														return;
												}
												// Answer the broken frame with a NAK carrying its own frame number
												int currentFrameNumber = FrameUtil.getSendFrameNumber();
												// The NAK goes out numbered as the broken frame plus
												// one, the same way ACKs are numbered; a broken
												// frame 40 gets a NAK numbered 41. The send counter
												// is put back right after, so the NAK does not shift
												// the numbering of data frames.
												FrameUtil.setSendFrameNumber((short) (frameNumber + 1));
												BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), nakData);
												FrameUtil.setSendFrameNumber((short) currentFrameNumber);
												BluetoothCommManager.setLrcError(BluetoothCommManager.getOuter(CtrlThread.this), false);
												break unlockAndExit;
											}
											// For arg1 0 the message object carries the decoded
											// frame.
											CommData recvCommData = (CommData) message.obj;
											if (recvCommData == null) {
												BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
											}
											BluetoothLog.e("BluetoothCommManager", "Device state:" + BluetoothCommManager.getDeviceState(BluetoothCommManager.getOuter(CtrlThread.this)));
											switch (BluetoothCommManager.getDeviceState(BluetoothCommManager.getOuter(CtrlThread.this))) {
												case 0:
												case 1:
												case 2:
													break unlockAndExit;
												case 3:
													{
														String logText;
														// Only mode 1 accepts data and messages while a send
														// is still waiting for its ACK.
														if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 1 && recvCommData.getType() == 68) {
															BluetoothLog.w("BluetoothCommManager",
																	"in state_sending--MODE_DUPLEX--receive data");
															BluetoothCommManager.setRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this), recvCommData.getFrameNum());
															BluetoothLog.w("BluetoothCommManager",
																	"recvData framNum=" + BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)));
															// index starts at 0 and is consumed by only one copy
															// loop per message, so reusing it here is fine.
															byte[] received = new byte[recvCommData.getData().size()];
															for (; index < recvCommData.getData().size(); index++) {
																received[index] = (Byte) recvCommData.getData().get(index);
															}
															CommData ackData = new CommData((byte) 65, null);
															int currentFrameNumber = FrameUtil.getSendFrameNumber();
															// An ACK carries the received frame number plus one,
															// e.g. data frame 40 is answered with ACK 41. The
															// send counter is saved and restored around it so
															// the ACK does not disturb numbering of our own data
															// frames.
															FrameUtil.setSendFrameNumber((short) (BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)) + 1));
															BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), ackData);
															FrameUtil.setSendFrameNumber((short) currentFrameNumber);
															// A repeat of the frame last delivered is still
															// ACKed above, so a peer that lost our earlier ACK
															// stops resending. It is not handed to the listener
															// a second time.
															if (BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)) != BluetoothCommManager.getLastRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setLastRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)));
																notifyThread = new Thread() {
																	@Override
																	public void run() {
																		CommCallback listener = BluetoothCommManager.this.callback;
																		if (listener != null) {
																			listener.onReceiveData(received);
																		}
																	}
																};
																break startNotify;
															}
															logText = "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now";
														} else {
															// A message frame in this state is delivered without
															// an ACK and without duplicate checking.
															if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 1 && recvCommData.getType() == 77) {
																BluetoothLog.w("BluetoothCommManager",
																		"in state_sending--MODE_DUPLEX--receive message");
																byte[] received = new byte[recvCommData.getData().size()];
																for (; index < recvCommData.getData().size(); index++) {
																	received[index] = (Byte) recvCommData.getData().get(index);
																}
																notifyThread = new Thread() {
																	@Override
																	public void run() {
																		CommCallback listener = BluetoothCommManager.this.callback;
																		if (listener != null) {
																			listener.onReceiveMessage(received);
																		}
																	}
																};
																break startNotify;
															}
															if (recvCommData.getType() == 65) {
																BluetoothLog.w("BluetoothCommManager",
																		"received ACK:FrameNum=" + recvCommData.getFrameNum()
																		+ ",last send data framNUM="
																		+ (FrameUtil.getSendFrameNumber() - 8));
																// The ACK must carry the number following the last sent frame, wrapping at 65536
																int ackMatched;
																// The counter stands 8 past the last data frame
																// sent, and the ACK must carry that frame's number
																// plus one. For example, counter 100 means last sent
																// 92 and an expected ACK of 93. Near the wrap,
																// counter 3 means last sent 65531 and an expected
																// ACK of 65532.
																if (FrameUtil.getSendFrameNumber() >= 0
																		&& FrameUtil.getSendFrameNumber() <= 7) {
																	int lastSentFrameNumber = FrameUtil.getSendFrameNumber() + 65536 - 8;
																	// When the last frame sent was 65535 (counter 7), an
																	// ACK numbered 0 is also accepted, because the
																	// peer's next number wraps to zero.
																	if ((recvCommData.getFrameNum() != 0 || lastSentFrameNumber != 65535)
																			&& recvCommData.getFrameNum() != lastSentFrameNumber + 1) {
																		ackMatched = 0;
																	} else {
																		ackMatched = 1;
																	}
																} else if (recvCommData.getFrameNum()
																		!= FrameUtil.getSendFrameNumber() - 8 + 1) {
																	ackMatched = 0;
																} else {
																	ackMatched = 1;
																}
																if (ackMatched == 0) {
																	// A wrong ACK triggers a resend; the fourth wrong
																	// ACK in a row gives up. That allows three resends,
																	// counted apart from resendCount.
																	if (BluetoothCommManager.getWrongAckCount(BluetoothCommManager.getOuter(CtrlThread.this)) >= 3) {
																		BluetoothCommManager.setWrongAckCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																		BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																		BluetoothLog.w("BluetoothCommManager",
																				"STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
																		BluetoothLog.w("BluetoothCommManager",
																				"send open 9");
																		BluetoothCommManager.setSendSuccess(true);
																		BluetoothCommManager.getSendCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																		if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																			TimerUtils.cancelAckTimer(CtrlThread.this);
																			BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		}
																		if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																			BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																			BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																			BluetoothLog.w("BluetoothCommManager",
																					"mDownLoadCondition open--1");
																			notifyThread = new Thread() {
																				@Override
																				public void run() {
																					DownloadListener listener = BluetoothCommManager.this.downloadListener;
																					if (listener != null) {
																						((DownloadManager.DownloadCallback) listener).onError(-8);
																					}
																				}
																			};
																			break startNotify;
																		}
																		if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																			BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																		}
																		notifyThread = new Thread() {
																			@Override
																			public void run() {
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onError(8, "Sending StateUnknown Error, call closeResource and open device again.");
																				}
																			}
																		};
																		break startNotify;
																	}
																	BluetoothLog.e("BluetoothCommManager",
																			"received wrong ACK, resend data");
																	int currentFrameNumber = FrameUtil.getSendFrameNumber();
																	FrameUtil.setSendFrameNumber((short) (currentFrameNumber
																			- 8));
																	BluetoothLog.e("BluetoothCommManager",
																			"resend data framNumber="
																			+ FrameUtil.getSendFrameNumber());
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		TimerUtils.cancelAckTimer(CtrlThread.this);
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
																	BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this))
																			.schedule(BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null),
																			BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
																	BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)));
																	FrameUtil.setSendFrameNumber((short) currentFrameNumber);
																	BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
																	BluetoothCommManager.setWrongAckCount(manager, BluetoothCommManager.getWrongAckCount(manager) + 1);
																	break unlockAndExit;
																}
																// A matching ACK clears every retry counter and the
																// reconnected flag, so the next send starts with the
																// full budget.
																BluetoothCommManager.setResendCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																BluetoothCommManager.setWrongAckCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																BluetoothCommManager.setSending(BluetoothCommManager.getOuter(CtrlThread.this), false);
																// After the ACK the exchange moves to state 4,
																// waiting for the peer's reply.
																BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), 4);
																BluetoothLog.w("BluetoothCommManager",
																		"time of from send to received ack ="
																		+ (System.currentTimeMillis()
																		- BluetoothCommManager.getSendTime(BluetoothCommManager.getOuter(CtrlThread.this))));
																if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	TimerUtils.cancelAckTimer(CtrlThread.this);
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																BluetoothLog.w("BluetoothCommManager", "send open 2");
																BluetoothCommManager.setSendSuccess(true);
																BluetoothCommManager.getSendCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																BluetoothCommManager.setReconnected(BluetoothCommManager.getOuter(CtrlThread.this), false);
																BluetoothCommManager.setResendCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																BluetoothCommManager.setReconnectResendCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																if (!BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	notifyThread = new Thread() {
																		@Override
																		public void run() {
																			CommCallback listener = BluetoothCommManager.this.callback;
																			if (listener != null) {
																				listener.onSendSuccess();
																			}
																		}
																	};
																	break startNotify;
																}
																BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_SEND_OK);
																// The download waiter is woken for a successful send
																// only if it is waiting for that event. Otherwise
																// DOWNLOAD_SEND_OK is just recorded.
																if (!BluetoothCommManager.isSendOkAwaited(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	break unlockAndExit;
																}
																BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																logText = "mDownLoadCondition open--0";
															} else {
																if (recvCommData.getType() == 78) {
																	// resendCount is shared with the ACK-timeout path,
																	// since both resend through the resend block. NAKs
																	// and timeouts together therefore allow three
																	// resends before the send is abandoned.
																	if (BluetoothCommManager.getResendCount(BluetoothCommManager.getOuter(CtrlThread.this)) >= 3) {
																		BluetoothCommManager.setResendCount(BluetoothCommManager.getOuter(CtrlThread.this), 0);
																		BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																		BluetoothLog.w("BluetoothCommManager",
																				"STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
																		BluetoothLog.w("BluetoothCommManager",
																				"send open 3");
																		BluetoothCommManager.setSendSuccess(true);
																		BluetoothCommManager.getSendCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																		if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																			TimerUtils.cancelAckTimer(CtrlThread.this);
																			BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		}
																		if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																			BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																			BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																		}
																		if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																			BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																			BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																			BluetoothLog.w("BluetoothCommManager",
																					"mDownLoadCondition open--2");
																			notifyThread = new Thread() {
																				@Override
																				public void run() {
																					DownloadListener listener = BluetoothCommManager.this.downloadListener;
																					if (listener != null) {
																						((DownloadManager.DownloadCallback) listener).onError(-8);
																					}
																				}
																			};
																			break startNotify;
																		}
																		if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																			BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																		}
																		notifyThread = new Thread() {
																			@Override
																			public void run() {
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onError(8, "Sending StateUnknown Error, call closeResource and open device again.");
																				}
																			}
																		};
																		break startNotify;
																	}
																	BluetoothLog.e("BluetoothCommManager",
																			"received NAK, resend data");
																	sendFrameNumber = FrameUtil.getSendFrameNumber();
																	FrameUtil.setSendFrameNumber((short) (sendFrameNumber
																			- 8));
																	BluetoothLog.e("BluetoothCommManager",
																			"resend data framNumber="
																			+ FrameUtil.getSendFrameNumber());
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		TimerUtils.cancelAckTimer(CtrlThread.this);
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
																	resendTimer = BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this));
																	resendTask = BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null);
																	break resend;
																}
																if (recvCommData.getType() == 68 || recvCommData.getType() == 77) {
																	BluetoothLog.w("BluetoothCommManager",
																			"received data or message in sending state");
																	// In mode 0 only a repeat of the frame last
																	// delivered is re-ACKed, so the peer stops resending
																	// it. New data or messages are dropped while our
																	// send is pending.
																	if (recvCommData.getType() == 68
																			&& BluetoothCommManager.getLastRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)) == recvCommData.getFrameNum()) {
																		CommData ackData = new CommData((byte) 65, null);
																		int currentFrameNumber = FrameUtil.getSendFrameNumber();
																		FrameUtil.setSendFrameNumber((short) (BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this))
																				+ 1));
																		BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), ackData);
																		FrameUtil.setSendFrameNumber((short) currentFrameNumber);
																	}
																	break unlockAndExit;
																}
																// Parameter frames and unknown types are logged and
																// dropped; the send keeps waiting for its ACK.
																logText = recvCommData.getType() == 80
																		? "receive paramater fram in sending state,abandon"
																		: "unknoe commond,abandon...";
															}
														}
														BluetoothLog.w("BluetoothCommManager", logText);
														break unlockAndExit;
													}
												case 4:
													{
														if (recvCommData == null) {
															BluetoothLog.w("BluetoothCommManager",
																	"recvCommData==null in ctrl thread");
														}
														if (recvCommData.getData() == null) {
															BluetoothLog.w("BluetoothCommManager",
																	"recvCommData.getData()==null in ctrl thread");
														}
														BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
														BluetoothCommManager.setRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this), recvCommData.getFrameNum());
														BluetoothLog.w("BluetoothCommManager",
																"SUCCESS STATE_RECVING,FrameNum= " + BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)));
														// ACK, NAK and parameter frames are not expected
														// while receiving and are dropped below.
														if (recvCommData.getType() != 65 && recvCommData.getType() != 78
																&& recvCommData.getType() != 80) {
															if (recvCommData.getType() == 68) {
																// The first data or message frame after a connect
																// clears lastStateConnected. The abandon branch at
																// the end uses that flag to fall back to state 2.
																if (BluetoothCommManager.isLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothLog.w("BluetoothCommManager",
																			"lastStateIsConnected=true,set it false--2");
																	BluetoothCommManager.setLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this), false);
																}
																byte[] received = new byte[recvCommData.getData().size()];
																for (int i = 0; i < recvCommData.getData().size(); i++) {
																	received[i] = (Byte) recvCommData.getData().get(i);
																	// During a download each byte is copied into the
																	// download buffer as well, starting at index 0. That
																	// buffer must hold at least as many bytes as the
																	// frame carries.
																	if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothCommManager.getDownloadBuffer(BluetoothCommManager.getOuter(CtrlThread.this))[i] = (Byte) recvCommData.getData()
																				.get(i);
																	}
																}
																CommData ackData = new CommData((byte) 65, null);
																int currentFrameNumber = FrameUtil.getSendFrameNumber();
																FrameUtil.setSendFrameNumber((short) (BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this))
																		+ 1));
																BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), ackData);
																FrameUtil.setSendFrameNumber((short) currentFrameNumber);
																// The duplicate test comes after the ACK on purpose.
																// A peer that missed our first ACK gets another one,
																// and the repeated payload is dropped.
																if (BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)) == BluetoothCommManager.getLastRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothLog.w("BluetoothCommManager",
																			"received same fram,but we have received it last time,abandon it now");
																	BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																	break unlockAndExit;
																}
																BluetoothCommManager.setLastRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getRecvFrameNumber(BluetoothCommManager.getOuter(CtrlThread.this)));
																BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																	BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																	BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																}
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																BluetoothLog.w("BluetoothCommManager",
																		"downloadFlag=" + BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))
																		+ ",commMode=" + BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)));
																if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	// The download side reads the bytes from the
																	// download buffer using this length once the
																	// condition opens.
																	BluetoothCommManager.setDownloadLength(BluetoothCommManager.getOuter(CtrlThread.this), received.length);
																	BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_RECEIVE);
																	BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																	downloadLog = "mDownLoadCondition open--3";
																	break logDownload;
																}
																// In mode 0 data reaches the listener only while an
																// exchange is open, and delivering it closes the
																// exchange. In mode 1 every new frame is delivered.
																if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0) {
																	BluetoothLog.w("BluetoothCommManager",
																			"CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging="
																			+ BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this)));
																	if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
																		callbackThread = new Thread() {
																			@Override
																			public void run() {
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onReceiveData(received);
																				}
																			}
																		};
																		break startCallback;
																	}
																	return;
																}
																if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 1) {
																	BluetoothLog.w("BluetoothCommManager",
																			"CtrlThead:commMode=MODE_DUPLEX");
																	callbackThread = new Thread() {
																		@Override
																		public void run() {
																			CommCallback listener = BluetoothCommManager.this.callback;
																			if (listener != null) {
																				listener.onReceiveData(received);
																			}
																		}
																	};
																	break startCallback;
																}
																return;
															}
															if (recvCommData.getType() == 77) {
																if (BluetoothCommManager.isLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	BluetoothLog.w("BluetoothCommManager",
																			"lastStateIsConnected=true,set it false--3");
																	BluetoothCommManager.setLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this), false);
																}
																byte[] received = new byte[recvCommData.getData().size()];
																for (; index < recvCommData.getData().size(); index++) {
																	received[index] = (Byte) recvCommData.getData().get(index);
																}
																// A message frame during a download fails the
																// download with -9 instead of being delivered.
																if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																	if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		TimerUtils.cancelAckTimer(CtrlThread.this);
																		BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																		BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																		BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
																	}
																	BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
																	BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																	BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																	BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																	BluetoothLog.w("BluetoothCommManager",
																			"mDownLoadCondition open--333");
																	callbackThread = new Thread() {
																		@Override
																		public void run() {
																			DownloadListener listener = BluetoothCommManager.this.downloadListener;
																			if (listener != null) {
																				((DownloadManager.DownloadCallback) listener).onError(-9);
																			}
																		}
																	};
																	break startCallback;
																}
																BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
																// Unlike data, a message in mode 0 leaves
																// isExchanging set, so the exchange stays open for a
																// following data frame.
																if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 0) {
																	if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																		callbackThread = new Thread() {
																			@Override
																			public void run() {
																				CommCallback listener = BluetoothCommManager.this.callback;
																				if (listener != null) {
																					listener.onReceiveMessage(received);
																				}
																			}
																		};
																		break startCallback;
																	}
																	return;
																}
																if (BluetoothCommManager.getCommMode(BluetoothCommManager.getOuter(CtrlThread.this)) == 1) {
																	callbackThread = new Thread() {
																		@Override
																		public void run() {
																			CommCallback listener = BluetoothCommManager.this.callback;
																			if (listener != null) {
																				listener.onReceiveMessage(received);
																			}
																		}
																	};
																	break startCallback;
																}
																return;
															}
															// Any other frame type while receiving, such as a
															// cancel or shutdown reply, aborts the exchange with
															// error 11, or -9 during a download.
															if (BluetoothCommManager.isLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothLog.w("BluetoothCommManager",
																		"lastStateIsConnected=true,set it false--4");
																BluetoothCommManager.setLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this), false);
															}
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															if (BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																BluetoothCommManager.getDataTimer(BluetoothCommManager.getOuter(CtrlThread.this)).cancel();
																BluetoothCommManager.setDataTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
															BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
															if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																BluetoothLog.w("BluetoothCommManager",
																		"mDownLoadCondition open--4");
																callbackThread = new Thread() {
																	@Override
																	public void run() {
																		DownloadListener listener = BluetoothCommManager.this.downloadListener;
																		if (listener != null) {
																			((DownloadManager.DownloadCallback) listener).onError(-9);
																		}
																	}
																};
																break startCallback;
															}
															if (BluetoothCommManager.isExchanging(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setExchanging(BluetoothCommManager.getOuter(CtrlThread.this), false);
															}
															callbackThread = new Thread() {
																@Override
																public void run() {
																	CommCallback listener = BluetoothCommManager.this.callback;
																	if (listener != null) {
																		listener.onError(11, "Recving StateExchage state error,prompt send command again.");
																	}
																}
															};
															break startCallback;
														}
														BluetoothLog.w("BluetoothCommManager",
																"COMMAND/NAK/PARAMATER ABANDON");
														if (BluetoothCommManager.isLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this))) {
															BluetoothLog.w("BluetoothCommManager",
																	"lastStateIsConnected=true,set it false--1");
															BluetoothCommManager.setLastStateConnected(BluetoothCommManager.getOuter(CtrlThread.this), false);
															// Stray ACK, NAK or parameter frames right after a
															// connect return the state to 2.
															BluetoothCommManager.setDeviceState(BluetoothCommManager.getOuter(CtrlThread.this), 2);
														}
														break unlockAndExit;
													}
												case 5:
													{
														// The cancel is confirmed only by a frame of type
														// 67. Any other frame counts as a failed attempt and
														// uses the same retry limit as the error path.
														if (recvCommData.getType() == 67) {
															BluetoothLog.e("BluetoothCommManager", "cancel success!");
															BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
															if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																BluetoothLog.w("BluetoothCommManager",
																		"mDownLoadCondition open--5");
																callbackThread = new Thread() {
																	@Override
																	public void run() {
																		DownloadListener listener = BluetoothCommManager.this.downloadListener;
																		if (listener != null) {
																			((DownloadManager.DownloadCallback) listener).onError(-10);
																		}
																	}
																};
																break startCallback;
															}
															callbackThread = new Thread() {
																@Override
																public void run() {
																	CommCallback listener = BluetoothCommManager.this.callback;
																	if (listener != null) {
																		listener.onError(12, "Cancel success.");
																	}
																}
															};
															break startCallback;
														}
														BluetoothLog.e("BluetoothCommManager", "cancell failed!");
														BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
														BluetoothCommManager.setCancelRetryCount(manager, BluetoothCommManager.getCancelRetryCount(manager) + 1);
														if (BluetoothCommManager.getCancelRetryCount(BluetoothCommManager.getOuter(CtrlThread.this)) > 2) {
															BluetoothCommManager.reset(BluetoothCommManager.getOuter(CtrlThread.this));
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
															if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
																BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
																BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
																BluetoothLog.w("BluetoothCommManager",
																		"mDownLoadCondition open--6");
																callbackThread = new Thread() {
																	@Override
																	public void run() {
																		DownloadListener listener = BluetoothCommManager.this.downloadListener;
																		if (listener != null) {
																			((DownloadManager.DownloadCallback) listener).onError(-10);
																		}
																	}
																};
																break startCallback;
															}
															callbackThread = new Thread() {
																@Override
																public void run() {
																	CommCallback listener = BluetoothCommManager.this.callback;
																	if (listener != null) {
																		listener.onError(13, "Cancel failed.");
																	}
																}
															};
															break startCallback;
														}
														BluetoothCommManager.setAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this), 1000L);
														commandData = new CommData((byte) 67, null);
														if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
															TimerUtils.cancelAckTimer(CtrlThread.this);
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
														}
														BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
														commandTimer = BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this));
														commandTask = BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null);
														break;
													}
												case 6:
													// The shutdown is confirmed only by a frame of type
													// 83. Any other frame counts as a failure, resent up
													// to twice before the waiter is released.
													if (recvCommData.getType() == 83) {
														BluetoothLog.e("BluetoothCommManager", "shutdown success!");
														if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
															TimerUtils.cancelAckTimer(CtrlThread.this);
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
														}
														BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
														BluetoothCommManager.getShutdownCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
													} else {
														BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
														BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
														BluetoothCommManager.setShutdownRetryCount(manager, BluetoothCommManager.getShutdownRetryCount(manager) + 1);
														// The count rises before this test, so the shutdown
														// command is resent after the first and second
														// failures only.
														if (BluetoothCommManager.getShutdownRetryCount(BluetoothCommManager.getOuter(CtrlThread.this)) <= 2) {
															BluetoothCommManager.setAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this), 1000L);
															CommData shutdownData = new CommData((byte) 83, null);
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), new Timer());
															BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this))
																	.schedule(BluetoothCommManager.getOuter(CtrlThread.this).new WaitAckTimeoutTask(null),
																	BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
															BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), shutdownData);
															BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
														} else {
															if (BluetoothCommManager.getAckTimer(BluetoothCommManager.getOuter(CtrlThread.this)) != null) {
																TimerUtils.cancelAckTimer(CtrlThread.this);
																BluetoothCommManager.setAckTimer(BluetoothCommManager.getOuter(CtrlThread.this), null);
															}
															BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
															BluetoothCommManager.getShutdownCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
														}
													}
													// Every branch above has already released the comm
													// lock, so this path returns directly.
													if (BluetoothCommManager.isDownloading(BluetoothCommManager.getOuter(CtrlThread.this))) {
														BluetoothCommManager.setDownloadState(BluetoothCommManager.getOuter(CtrlThread.this), DownloadState.DOWNLOAD_ERROR);
														BluetoothCommManager.getDownloadCondition(BluetoothCommManager.getOuter(CtrlThread.this)).open();
														downloadLog = "mDownLoadCondition open--7";
														break logDownload;
													}
													return;
												default:
													return;
											}
										}
										// The ACK timer is armed before the write, so the timeout
										// window also covers the time spent writing.
										commandTimer.schedule(commandTask, BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
										BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), commandData);
										break unlockAndExit;
									}
									callbackThread.start();
									return;
								}
								// Resend the last data frame with the frame number it was sent with
								resendTimer.schedule(resendTask, BluetoothCommManager.getAckTimeout(BluetoothCommManager.getOuter(CtrlThread.this)));
								BluetoothCommManager.sendCommData(BluetoothCommManager.getOuter(CtrlThread.this), BluetoothCommManager.getLastSendData(BluetoothCommManager.getOuter(CtrlThread.this)));
								FrameUtil.setSendFrameNumber((short) sendFrameNumber);
								BluetoothCommManager manager = BluetoothCommManager.getOuter(CtrlThread.this);
								// This count drives both the NAK limit and the timeout limit.
								BluetoothCommManager.setResendCount(manager, BluetoothCommManager.getResendCount(manager) + 1);
								break unlockAndExit;
							}
							notifyThread.start();
							break unlockAndExit;
						}
						BluetoothLog.w("BluetoothCommManager", downloadLog);
						return;
					}
					BluetoothCommManager.getLock(BluetoothCommManager.getOuter(CtrlThread.this)).unlock();
				}
			};
			Looper.loop();
		}
	}
}
