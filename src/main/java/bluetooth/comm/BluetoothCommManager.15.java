package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.FrameParseException;

import com.valnetia.card.command.AbstractReader;
import com.support.lang.text.LogHelper;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

/**
 * 蓝牙通信管理器
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

	/** 统一 Bluetooth command handler */
	public static Handler commHandler = null;

	public Lock lock = null;

	/**
	 * 设备连接状态
	 */
	public boolean connected = false;

	public ConditionVariable ackCondition = null;
	/**
	 * 0xffff8000 narrowed to short is -32768, Short.MIN_VALUE.
	 */
	public short errorCode = (short) 0xffff8000;

	/**
	 * 蓝牙设备搜索是否完成
	 */
	public boolean searchComplete = false;

	public Handler getReceiveQueue = null;

	public Object dataLock = new Object();

	public DeviceListener listener2 = null;

	public BluetoothAdapter defaultAdapter = null;
	public Object adapterLock = new Object();
	public Object searchLock = new Object();

	public class UnpackDataThread extends Thread {
		public UnpackDataThread(UnpackDataThread other) {
		}

		@Override
		public void run() {
			// prepare() must run before the Handler is built, because the no-argument Handler
			// binds to this thread's Looper and throws without one; getReceiveQueue stays null
			// until this runs.
			Looper.prepare();
			getReceiveQueue = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					LogHelper.appendAndLog(new StringBuilder("UnpackDataThread handleMessage data len=:"), msg.arg1, "BluetoothCommManager");
					// Only what == 2 carries a byte[] in obj; any other message is logged and
					// dropped.
					if (msg.what == 2) {
						byte[] data = (byte[]) msg.obj;
						LogHelper.appendAndLog(new StringBuilder("data len="), data.length, "BluetoothCommManager");
						try {
							unpackFrame(data, data.length);
						} catch (FrameParseException e) {
							BluetoothLog.e("BluetoothCommManager", e.toString());
							if (commHandler != null) {
								Message errMsg = commHandler.obtainMessage();
								errMsg.arg1 = 7;
								errMsg.obj = null;
								errMsg.sendToTarget();
							}
						}
					}
				}
			};
			Looper.loop();
		}
	}

	public class WaitAckTimeoutTask extends TimerTask {
		public WaitAckTimeoutTask(WaitAckTimeoutTask other) {
		}

		@Override
		public void run() {
			lock.lock();
			if (getConnectionType() == 3) {
				if (commHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
					Message msg = commHandler.obtainMessage();
					msg.arg1 = 5;
					msg.obj = null;
					msg.sendToTarget();
				}
			}
			lock.unlock();
		}
	}

	public class WaitDataTimeoutTask extends TimerTask {
		public WaitDataTimeoutTask(WaitDataTimeoutTask other) {
		}

		@Override
		public void run() {
			// Takes dataLock before lock; any other path holding both should use the same order.
			synchronized (dataLock) {
				lock.lock();
				if (commHandler != null) {
					BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
					Message msg = commHandler.obtainMessage();
					msg.arg1 = 14;
					msg.obj = null;
					msg.sendToTarget();
				}
				lock.unlock();
			}
		}

	}

	public class AdapterHandler extends Handler {
		public AdapterHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			synchronized (adapterLock) {
				if (message.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					// Wakes one thread waiting on adapterLock, and only after defaultAdapter is
					// assigned.
					adapterLock.notify();
				}
			}
		}
	}

	public class SearchCompleteHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			synchronized (searchLock) {
				if (message.what == 1 && listener2 != null) {
					BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout! isSearchComplete:" + searchComplete);
					// Both stopDiscovery and the timeout post here, so this flag makes
					// onSearchComplete fire at most once.
					if (!searchComplete) {
						searchComplete = true;
						// listener2 must be an AbstractReader, or this cast throws.
						AbstractReader reader = (AbstractReader)listener2;
						reader.onSearchComplete();
					}
				}
			}
		}
	}
}
