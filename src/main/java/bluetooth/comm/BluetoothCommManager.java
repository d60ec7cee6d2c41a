package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;

import device.search.SearchCallback;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

	public enum DiscoveryState {
		NOTSTART, START
	}

	public static enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

	public static interface ProgressListener {

		public void onProgress(int p);

	}

	public class AdapterHandler extends Handler {

		public AdapterHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			// The getter thread waits on adapterLock, so the adapter is set before notify wakes
			// it.
			synchronized (adapterLock) {
				// Only message 1 fetches the default adapter, on the main looper.
				if (msg.what == 1) {
					defaultAdapter = BluetoothAdapter.getDefaultAdapter();
					adapterLock.notify();
				}
			}
		}
	}

	public class SearchCompleteHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public SearchCompleteHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			synchronized (searchLock) {
				// Message 1 ends the search on stop or timeout; with no listener it does nothing.
				if (msg.what == 1 && listener2 != null) {
					BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout! " + "isSearchComplete:" + searchComplete);
					// Shares the searchComplete flag with the DISCOVERY_FINISHED branch so the
					// listener is told once.
					if (!searchComplete) {
						searchComplete = true;
						((SearchCallback) listener2).notifyDiscoveryComplete();
					}
				}
			}
		}
	}

	public static BluetoothCommManager.ProgressListener passkeyCallback;
	public static int downloadStateOrdinals[];
	public static int frameStateOrdinals[];
	public static BluetoothCommManager instance;
	public static Context appContext;
	/**
	 * Opened only while closing is set and the current device's ACL link drops, which releases a
	 * close that blocks on it.
	 */
	public static ConditionVariable aclDisconnectCondition = new ConditionVariable();
	/**
	 * The standard Serial Port Profile UUID used for RFCOMM serial links.
	 */
	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static boolean quickCloseFlag = false;
	public static boolean aclConnected = false;
	public static Handler commHandler = null;
	public static boolean closing = false;
	public static BluetoothDevice connectedDevice = null;
	public static boolean testMode = false;
	public static short lastStatus = -1;
	public static short lastEvent = -1;
	public static short lastCommand = -1;
	public static boolean connectReceiverRegistered = false;
	public static int errorCount = 0;
	public static int connectTimeoutSeconds = 60;
	public static boolean sniffingDisabled = false;
	public static int retryCount2 = 0;
	public static boolean pairingInProgress = false;

	public static BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothLog.e("BluetoothCommManager", "receive disconnect state change broadcast:" + intent.getAction());

			BluetoothDevice tmpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (tmpDevice == null) {

				BluetoothLog.w("BluetoothCommManager", "device is null");
				return;
			}

			BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + tmpDevice);
			BluetoothLog.e("BluetoothCommManager", "btDeviceCmp=" + connectedDevice);

			// A null connected device means the link was closed by the caller, so late broadcasts
			// are ignored.
			if(connectedDevice==null){
				BluetoothLog.e("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
				return;
			}

			// Broadcasts about any other device are dropped, so a second paired device cannot tear
			// down this link.
			if (connectedDevice.equals(tmpDevice) != true) {
				BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");

				return;
			} else {

				BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");

			}

			if (intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				// The default 0x80000000 is Integer.MIN_VALUE and matches no case, so an intent
				// without the extra is ignored.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0x80000000);

				BluetoothLog.w("BluetoothCommManager", "ACTION_CONNECTION_STATE_CHANGED state =" + state);
				switch (state) {
				case BluetoothAdapter.STATE_DISCONNECTED:
					BluetoothLog.e("BluetoothCommManager", "disconnect state change--STATE_DISCONNECTED");

					// Both a STATE_DISCONNECTED change and an ACL disconnect post arg1 = 20, so
					// one drop can reach the handler twice and it must tolerate repeats.
					if (commHandler != null) {
						Message msg = commHandler.obtainMessage();
						msg.arg1 = 20;

						msg.obj = null;
						msg.sendToTarget();
					}
					break;
				case BluetoothAdapter.STATE_CONNECTING:
					BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTING");
					break;
				case BluetoothAdapter.STATE_CONNECTED:
					BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTED");
					break;
				case BluetoothAdapter.STATE_DISCONNECTING:
					BluetoothLog.e("BluetoothCommManager", "STATE_DISCONNECTING");
					break;
				}

			}

			if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothLog.w("BluetoothCommManager", "receive disconnect state change broadcast:" + BluetoothDevice.ACTION_ACL_DISCONNECTED);
				if (commHandler != null) {
					Message msg = commHandler.obtainMessage();
					msg.arg1 = 20;

					msg.obj = null;
					msg.sendToTarget();
				}

				// Opened after the handler message is posted, so the close path resumes only once
				// the disconnect has been queued.
				if (closing && aclDisconnectCondition != null) {
					BluetoothLog.w("BluetoothCommManager", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
					aclDisconnectCondition.open();
				}

			}

		}
	};

	public BluetoothAdapter bluetoothAdapter;
	public int state;
	public int bondState2;
	public boolean ready = true;
	public Lock lock = null;
	public Lock stateLock = null;
	public boolean connected = false;
	public boolean calibrating = false;
	public boolean busy = false;
	public ConditionVariable connectCondVar = null;
	public ConditionVariable connectCondition = null;
	public ConditionVariable closeCondition = null;
	public int retryCount = 0;
	public int connectRetries = 0;
	public long ackTimeout = 1000L;
	public long dataTimeout = 5000L;
	public CommCallback callback = null;
	public HandlerThread broadcastThread = null;
	public Handler broadcastHandler = null;
	public short errorCode = Short.MIN_VALUE;
	public short maxRssi = Short.MAX_VALUE;
	public HandlerThread mDownloadThread = null;
	public Handler mDownloadhandler = null;
	public boolean connectFailed = false;
	public boolean ackPending = false;
	public boolean bondingStarted = false;
	public boolean searchComplete = false;
	public boolean aborted = false;
	public short frameType = -1;
	public short getRetryCount = -1;
	public short deviceStatus = -1;
	public short pairResult = -1;
	public ConnectThread connectThread = null;
	public DataWriter dataWriter = null;
	public ControlThread ctrlThread = null;
	public UnpackThread unpackThread = null;
	public Handler getReceiveQueue = null;
	public ConditionVariable ackCondition = null;
	public BluetoothCommParam commParam = null;
	public int connectAttempts = 0;
	public int failureCount = 0;
	public ConditionVariable dataCondition = null;
	public CommData pendingData = null;
	public int dataLength = 75536;
	public int bufferSize = 75536;
	public String pinCode = "0000";
	public boolean pairing = false;
	public boolean defaultNeedSetPin = false;
	public String deviceName = null;
	public boolean ackReceived = false;
	public int frameIndex = 0;
	public boolean closeRequested = false;
	public Timer ackTimer = null;
	public Timer connectTimeoutTimer = null;
	public long lastActivityTime = 0;
	public int communicationMode=-1;
	public boolean noDelay = false;
	public boolean cancelled = false;
	public BluetoothDevice currentDevice = null;
	public int bondState = 0;
	public boolean connectedFlag = false;
	public Timer scanTimeoutTimer = null;
	public Set<BluetoothDevice> bondedDevices = null;
	/**
	 * Parsing starts expecting STX and goes back to it for each new frame.
	 */
	public FrameState frameState = FrameState.STX;
	public ArrayList<Byte> receiveBuffer = new ArrayList<>();
	public ArrayList<Byte> frameData = new ArrayList<>();
	public CommFrame currentFrame = null;
	public byte checksum = 0;
	public Object writeLock = new Object();
	public Object readLock = new Object();
	public boolean testMode2 = true;
	public boolean sendPending = false;
	public boolean receivePending = false;
	public int lastResult = -1;
	public CommunicationManagerBase.DeviceListener listener2 = null;
	public Map<String, String> extras = null;
	public boolean adapterEnabled = false;
	public ConditionVariable bluetoothOnCondition = null;
	public Context sSearchDeviceContext = null;
	/**
	 * Set to START on DISCOVERY_STARTED and back to NOTSTART on DISCOVERY_FINISHED; found devices
	 * are only handled while START.
	 */
	public DiscoveryState discoveryState = DiscoveryState.NOTSTART;
	public BluetoothAdapter defaultAdapter = null;
	public AdapterHandler adapterHandler = new AdapterHandler(Looper.getMainLooper());
	public Object adapterLock = new Object();
	public SearchCompleteHandler searchHandler = new SearchCompleteHandler(Looper.getMainLooper());
	public Object searchLock = new Object();

	public final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (discoveryState==DiscoveryState.START && BluetoothDevice.ACTION_FOUND.equals(action)) {
				short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				BluetoothLog.w("BluetoothCommManager","find Device:"+ device.getName()+",address:"+device.getAddress()+",rssi:"+rssi);

				// With the defaults Short.MIN_VALUE and Short.MAX_VALUE every RSSI passes;
				// narrowing either bound drops devices outside it.
				if(rssi< errorCode||rssi>maxRssi){
					BluetoothLog.e("BluetoothCommManager", "rssi not between:"+errorCode+" and "+maxRssi);
					return;
				}

				BluetoothLog.w("BluetoothCommManager"," api level>=18,level=:"+ android.os.Build.VERSION.SDK_INT);
				int type = -1;
				// getType needs API level 18 or later.
				type = device.getType();
				BluetoothLog.w("BluetoothCommManager", " device type:" + type);
				// Classic, dual-mode and unknown-type devices are always reported; LE-only devices
				// are reported only in test mode.
				if (type == BluetoothDevice.DEVICE_TYPE_UNKNOWN || type == BluetoothDevice.DEVICE_TYPE_CLASSIC
						|| type == BluetoothDevice.DEVICE_TYPE_DUAL) {
					// Duplicates are detected by address among the map's values, so extras must be
					// non-null whenever discovery is in START.
					if (extras.containsValue(device.getAddress()) == false) {
						if (listener2 == null) {
							return;
						}
						DeviceInfo deviceInfo = new DeviceInfo();
						deviceInfo.type = CommunicationManagerBase.DeviceType.BLUETOOTH;
						deviceInfo.value = device.getName();
						deviceInfo.key = device.getAddress();
						deviceInfo.reserved = rssi;
						if (bondedDevices != null) {
							if (bondedDevices.contains(device)) {
								BluetoothLog.d("BluetoothCommManager","this device paired");
							} else {
								BluetoothLog.d("BluetoothCommManager", "this device not paired");
							}
						} else {
							BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
						}
						((SearchCallback) listener2).reportDetectedDevice(deviceInfo);
						// Recorded only after reporting, so each address is reported at most once
						// per search.
						extras.put(device.getName(), device.getAddress());
					} else {
						BluetoothLog.e("BluetoothCommManager", "Repeat find Device:"+device.getName());
					}
				} else {
					// LE-only devices are reported only in test mode
					BluetoothLog.w("BluetoothCommManager","isTestMode=" + testMode);
					if (testMode) {
						// The suffix marks LE-only devices, and this suffixed name is the key
						// stored in extras.
						String realDeviceName = device.getName() + "-LE-4.0";
						BluetoothLog.w("BluetoothCommManager", "find Device:" + realDeviceName + ",address:" + device.getAddress());
						if (extras.containsValue(device.getAddress()) == false) {
							if (listener2 == null) {
								return;
							}
							DeviceInfo deviceInfo = new DeviceInfo();
							deviceInfo.type = CommunicationManagerBase.DeviceType.BLUETOOTH;
							deviceInfo.value = realDeviceName;
							deviceInfo.key = device.getAddress();
							deviceInfo.reserved = rssi;
							if (bondedDevices != null) {
								if (bondedDevices.contains(device)) {
									BluetoothLog.d("BluetoothCommManager", "this device paired");
								} else {
									BluetoothLog.d("BluetoothCommManager", "this device not paired");
								}
							} else {
								BluetoothLog.d("BluetoothCommManager", "bondedDevices=null");
							}
							((SearchCallback) listener2).reportDetectedDevice(deviceInfo);
							extras.put(realDeviceName, device.getAddress());
						} else {
							BluetoothLog.e("BluetoothCommManager", "Repeat find Device:" + realDeviceName);
						}
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				BluetoothLog.e("BluetoothCommManager", "start search!");
				discoveryState = DiscoveryState.START;
			} else if (discoveryState==DiscoveryState.START && BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

				// The scan timeout is cancelled first so it cannot also end this search.
				if (scanTimeoutTimer != null) {
					BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--11");
					scanTimeoutTimer.cancel();
					scanTimeoutTimer = null;
				}

				if (sSearchDeviceContext == null) {
					BluetoothLog.e("BluetoothCommManager", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
					try {
						// The receiver removes itself; IllegalArgumentException means it was
						// already unregistered.
						sSearchDeviceContext.unregisterReceiver(deviceFoundReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager", "Receiver not registered--6--");
					} catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--8--");
					}
				}
				discoveryState =DiscoveryState.NOTSTART;

				BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED! " + "isSearchComplete:" + searchComplete);
				// searchComplete ensures notifyDiscoveryComplete fires once, whether the normal
				// finish or the stop/timeout handler comes first.
				if (listener2 == null || searchComplete) {
					return;
				}

				BluetoothLog.w("BluetoothCommManager", "complete search!");
				searchComplete = true;
				((SearchCallback) listener2).notifyDiscoveryComplete();
			}
		}
	};

	public final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

				switch (s) {
				case BluetoothAdapter.STATE_OFF:
					BluetoothLog.e("BluetoothCommManager", "STATE_OFF");

					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_ON");
					break;
				case BluetoothAdapter.STATE_ON:
					BluetoothLog.e("BluetoothCommManager", "STATE_ON");
					// Set before opening the condition so a waiter released by it sees the adapter
					// as enabled.
					adapterEnabled = true;
					// bluetoothOnCondition must be created before this receiver is registered, or
					// STATE_ON throws here.
					bluetoothOnCondition.open();

					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_OFF");
					break;
				}
			}
		}

	};
}
