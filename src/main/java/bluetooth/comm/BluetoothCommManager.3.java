package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;

import com.valnetia.card.command.AbstractReader;
import app.log.LogContext;
import com.support.lang.text.LogHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

	public static BluetoothCommManager instance = null;
	public static Context appContext;
	public BluetoothAdapter bluetoothAdapter;
	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public boolean ready = true;
	public Lock lock = null;
	public Lock stateLock = null;
	public boolean connected = false;
	public boolean calibrating = false;
	public boolean busy = false;
	public ConditionVariable connectCondVar = null;
	public ConditionVariable ackCondition = null;
	public ConditionVariable ackCondition2 = null;
	public int retryCount = 0;
	public int connectRetries = 0;
	public long ackTimeout = 1000;
	public long dataTimeout = 5000;
	public CommCallback callback = null;
	public HandlerThread broadcastThread = null;
	public Handler broadcastHandler = null;
	/**
	 * These are the smallest and largest short values.
	 */
	public short errorCode = -32768;
	public short maxRssi = 32767;
	public HandlerThread broadcastThread2 = null;
	public Handler connectBroadcastHandler = null;
	public boolean connectFailed = false;
	public boolean ackPending = false;
	public static boolean connectReceiverRegistered = false;
	public boolean bondingStarted = false;
	public boolean searchComplete = false;
	public boolean aborted = false;
	public short frameType = -1;
	public short getRetryCount = -1;
	public short deviceStatus = -1;
	public short pairResult = -1;
	public ConnectThread connectThread = null;
	public DataThread dataWriter = null;
	public CtrlThread ctrlThread = null;
	public UnpackDataThread unpackThread = null;
	public Handler getReceiveQueue = null;
	public static Handler commHandler = null;
	public ConditionVariable openCondition = null;
	public BluetoothCommParam commParam = null;
	public int connectAttempts = 0;
	public int retryCounter = 0;
	public ConditionVariable closeCondition = null;
	public CommData pendingData = null;
	public int dataLength = 75536;
	public int bufferSize = 75536;
	public boolean pairing = false;
	public boolean defaultNeedSetPin = false;
	public String deviceName = null;
	public boolean paired = false;
	public int frameIndex = 0;
	public Timer ackTimer = null;
	public Timer connectTimeoutTimer = null;
	public long lastActivityTime = 0;
	public int communicationMode = -1;
	public boolean discoveryActive = false;
	public boolean connectPending = false;
	public boolean cancelled2 = false;
	public Timer scanTimeoutTimer = null;
	public Set<BluetoothDevice> bondedDevices = null;
	/**
	 * Receive parsing starts at STX. The enum lists the frame fields in order, with frame number
	 * and length each sent as a high byte followed by a low byte.
	 */
	public FrameState frameState = FrameState.STX;
	public ArrayList<Byte> frameBytes = new ArrayList<Byte>();
	public ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	public CommFrame currentFrame2 = null;
	public byte frameChecksum = 0;
	public Object frameLock = new Object();
	public Object dataLock = new Object();
	public boolean userBreak = false;
	public boolean pairingInProgress = false;
	public int lastErrorCode = -1;
	public DeviceListener deviceListener = null;
	public Map<String, String> extras = null;
	public boolean adapterEnabled = false;
	public ConditionVariable bluetoothOnCondition = null;
	public Context searchContext = null;
	public DiscoveryState discoveryState = DiscoveryState.NOTSTART;
	public BluetoothAdapter defaultAdapter = null;
	public ConditionVariable downloadCondition = null;
	public int receiveCount = 0;
	public boolean downloading = false;
	public boolean sending = false;
	public DownloadCallback downloadCallback = null;
	public DownloadState downloadState = DownloadState.DOWNLOAD_START;
	public boolean initialized = false;

	public static int retryCount2 = 0;
	public static boolean testMode = false;
	public static short lastStatus = -1;
	public static short lastEvent = -1;
	public static short lastCommand = -1;
	public static boolean noDelay = false;
	public static boolean exchangeFailed = false;
	private static final String TAG = "BluetoothCommManager";

	/**
	 * Creates the singleton on the first call. Later calls keep the instance and only swap its
	 * context.
	 */
	public static synchronized BluetoothCommManager getInstance2(Context context) {
		BluetoothLog.w("BluetoothCommManager", "getInstance(Context ctx) begin!Context="+context);
		Log.w("BluetoothCommManager", "BluetoothManager version="+"1.6.6.1212");
		if (instance == null) {
			BluetoothLog.w("BluetoothCommManager", "mBtCommManager == null, creat a new mBtCommManager!");
			instance = new BluetoothCommManager(context);
		} else {
			// Contexts are compared by reference. The connection-state receiver is unregistered
			// from the old appContext before the context is replaced, because it can only be
			// removed from the context it was registered on.
			if (context != instance.getAppContext()) {
				BluetoothLog.w("BluetoothCommManager", "context is not equal last, refresh it!");
				BluetoothLog.w("BluetoothCommManager", "getInstance()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
				if (connectReceiverRegistered && connectionStateReceiver != null) {
					BluetoothLog.w("BluetoothCommManager", "unregister bluetoothConnectStateRequest Receiver");
					String log = "--unknown Exception catched--1--";
					try {
						appContext.unregisterReceiver(connectionStateReceiver);
						connectReceiverRegistered = false;
						log = null;
					}
					catch(java.lang.IllegalArgumentException e) {//unregister a receiver that was not registered 
						log = "Receiver not registered--1--";
					}
					catch(Exception e){
					}
					if (log != null) {
						BluetoothLog.w("BluetoothCommManager", log);
					}
				}
				instance.setAppContext(context);
			}
		}
		return instance;
	}

	/**
	 * Returns null until getInstance2 has created the instance.
	 */
	public static BluetoothCommManager getInstance() {
		BluetoothLog.w("BluetoothCommManager", "getInstance() begin!");
		Log.w("BluetoothCommManager", "BluetoothManager version="+"1.6.6.1212");
		return instance;
	}

	public synchronized int startDiscovery(DeviceListener dsl, long timeout, Context ctx) {
		
		Log.d( TAG, LogContext.getCallerInfo() + "begin");
		int ret = -1;
		if((ctx == null) || (dsl == null)) {
			Log.e( TAG, "startDiscovery--ctx==null||dsl==null");
			return -4;
		}
		// A new search replaces any running one. The found-device receiver must be unregistered
		// from the context that registered it, before searchContext is overwritten.
		if(this.discoveryState != DiscoveryState.NOTSTART) { // it is discovering or connecting and now is force to search
			discoveryState = DiscoveryState.NOTSTART;
			if(this.searchContext == null) {
				BluetoothLog.e(TAG, "startDiscovery()-1-sSearchDeviceContext==null");		
			} else {
				String info = "--unknown Exception catched--2--";
				try {
					searchContext.unregisterReceiver(deviceFoundReceiver);
					info = null;
				} catch(java.lang.IllegalArgumentException e) {//unregister a receiver that was not registered 
					info = "Receiver not registered--2--";
				}
				catch(Exception e){
				}
				if (info != null) {
					BluetoothLog.w(TAG, info);
				}
			}
		}
		// start search
		searchContext = ctx;
		deviceListener = dsl;
		extras = new HashMap<String, String>();
		searchComplete = false;   
		if(defaultAdapter == null) {
			return -1;
		}
		if(!defaultAdapter.isEnabled()) {
			BluetoothLog.e( TAG, "Bluetooth is not open,opening now!");
			ret = -1;
			// The state-change receiver runs on its own looper thread and is registered before
			// enable(), so the state change can still be delivered while this thread blocks on
			// bluetoothOnCondition.
			HandlerThread opThread = new HandlerThread("BluetoothOPThread");
			opThread.start();
			Handler bluetoothRegistorHandler = new Handler(opThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				ctx = searchContext;
				ctx.registerReceiver(adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, bluetoothRegistorHandler);
			}
			catch(IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e(TAG, "startDiscovery-IllegalStateException--4-1-");
				opThread.quit();
				return -3;	
			}
			catch(Exception e) {
				BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--1--");
				opThread.quit();
				return -3;
			}
			if(!defaultAdapter.enable()) {			
				BluetoothLog.e( TAG, "Bluetooth is opening failed !");
				String info = "--unknown Exception catched--3--";
				try {
					ctx = searchContext;
					ctx.unregisterReceiver(adapterStateReceiver);
					info = null;
				} catch (java.lang.IllegalArgumentException e) {
					info = "IllegalArgumentException";
				} catch (Exception e) {
				}
				if (info != null) {
					BluetoothLog.w(TAG, info);
				}
				opThread.quit();
				return -2;
			}
			// Waits at most 10 s. close() re-arms the condition for the next enable attempt.
			// Success depends on adapterEnabled, not on whether block() timed out.
			bluetoothOnCondition.block(10000);
			bluetoothOnCondition.close();      	
			opThread.quit();
			String info = "--unknown Exception catched--4--";
			try {
				ctx = searchContext;
				ctx.unregisterReceiver(adapterStateReceiver);
				info = null;
			} catch (java.lang.IllegalArgumentException e) {
				info = "IllegalArgumentException";
			} catch (Exception e) {
			}
			if (info != null) {
				BluetoothLog.w(TAG, info);
			}
			if(!adapterEnabled) {
				return -2;
			}   
		}
		// The loop only logs each bonded device. Once the iterator is exhausted, including at once
		// for an empty set, it runs the discovery setup a single time and breaks.
		bondedDevices = defaultAdapter.getBondedDevices();
		Iterator<BluetoothDevice> localIterator = bondedDevices.iterator();
		while(true) {
			if(!localIterator.hasNext()) {
				if(defaultAdapter.isDiscovering()) {
					BluetoothLog.e( TAG, "startDiscovery()--is discovering, cancelDisCovery" );
					defaultAdapter.cancelDiscovery();
				}
				ret = -1;    
				// Unregistering first keeps the receiver from being registered twice when the
				// previous search ended without a cleanup. A failure here is expected and only
				// logged.
				String info = "--unknown Exception catched--5--";
				try {
					ctx = searchContext;
					ctx.unregisterReceiver(deviceFoundReceiver);
					info = null;
				} catch(java.lang.IllegalArgumentException e) {//unregister a receiver that was not registered 
					info = "Receiver not registered--3--";
				}
				catch(Exception e){
				}
				if (info != null) {
					BluetoothLog.w(TAG, info);
				}
				try {
					ctx = searchContext;
					// One receiver is registered three times, one filter per action, so it sees
					// found devices and both the start and the end of discovery.
					ctx.registerReceiver(this.deviceFoundReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
					ctx = searchContext;
					ctx.registerReceiver(this.deviceFoundReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_STARTED"));
					ctx = searchContext;
					ctx.registerReceiver(this.deviceFoundReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
				}
				catch(IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e(TAG, "startDiscovery-IllegalStateException--4-2-");
					return -3;
				}
				catch(Exception e) {
					BluetoothLog.e(TAG, "registerReceiver-unknow Exception catched--2--");
					return -3;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BluetoothLog.w(TAG, "Scanning timeout="+timeout);
				// A timeout below 2000 ms is raised to 2000. For example, 500 becomes 2000, and
				// 5000 stays 5000.
				if(timeout < 2000) {
					timeout = 2000;
				}
				// Only one scan timeout may be pending. An earlier timer is cancelled so its task
				// cannot stop this new search.
				if(scanTimeoutTimer != null) {
					BluetoothLog.w(TAG, "cancel mScanTimeoutTimer--1");
					scanTimeoutTimer.cancel();
					scanTimeoutTimer = null;
				}
				scanTimeoutTimer = new Timer();
				scanTimeoutTimer.schedule(new ScanTimeoutTask(), timeout);
				boolean found = defaultAdapter.startDiscovery();
				if(!found) {
					BluetoothLog.e( TAG, "mBluetoothAdapter.startDiscovery() failed" );
					if(this.searchContext == null) {
						BluetoothLog.e(TAG, "startDiscovery()-2-sSearchDeviceContext==null");		
					} else {
						String info2 = "--unknown Exception catched--6--";
						try {
							searchContext.unregisterReceiver(deviceFoundReceiver);
							info2 = null;
						} catch(java.lang.IllegalArgumentException e) {//unregister a receiver that was not registered 
							info2 = "Receiver not registered--4--";
						}
						catch(Exception e){
						}
						if (info2 != null) {
							BluetoothLog.w(TAG, info2);
						}
					}
					ret = -3;
				}
				else 
				{
					ret = 0;
				}
				break;
			}
			Object localObject = localIterator.next();
			BluetoothLog.w(TAG, "bondedDevice:name=" + ((BluetoothDevice) localObject).getName() + ",address=" +((BluetoothDevice) localObject).getAddress());
		}
		// Returns 0 when discovery started, -1 without an adapter, -2 when the adapter could not
		// be turned on, and -3 when a receiver or startDiscovery() failed. Null arguments return
		// -4 earlier.
		return ret;
	}

	public class ScanTimeoutTask extends TimerTask {
		@Override
		public void run() {
			BluetoothLog.e(TAG, "ScanTimeoutTask--run()");
			stopDiscovery2();
		}
	}

	/**
	 * NOTSTART is the only state in which startDiscovery skips unregistering a previous search.
	 */
	public enum DiscoveryState {
		NOTSTART, START
	}

	public enum DownloadState {
		DOWNLOAD_START,
		DOWNLOAD_END,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR
	}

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

	/**
	 * Always returns 0. On a NullPointerException while packing or writing, failure is reported on
	 * a separate thread instead: closeCondition is opened, exchangeFailed is set and the download
	 * callback gets -100.
	 */
	public final int sendFrame(CommData cmdData) {
		try {
			CommFrame f = FrameUtil.PackBluetoothFrame(cmdData);
			this.dataWriter.write(f.toByteArray());
			return 0;
		}
		catch(NullPointerException e) {
			BluetoothLog.e(TAG, "exchangeData(CommData commdata)--NullPointerException");
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						// The failure report is delayed by 200 ms so that the caller can reach its
						// wait before closeCondition opens.
						Thread.sleep(200);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					closeCondition.open();
					exchangeFailed = true;
					// The callback is read into a local once, so the null check and the call use
					// the same object.
					DownloadCallback currentCallback = downloadCallback;
					if(currentCallback != null) {
						((AbstractReader.FirmwareDownloadCallback) currentCallback).onDownloadError(-100);
					}
				}
			};
			t.start();
		} 	
		return 0;
	}

	/**
	 * Values 1 to 12 select one combination. lastEvent is 0 for 1, 2, 5, 6, 9 and 10, and 1
	 * otherwise. lastStatus is 3 for 1 to 4, 1 for 5 to 8, and 2 for 9 to 12. lastCommand is 3000
	 * for odd values and 1000 for even ones.
	 */
	public static void setTestBluetoothParameter(boolean bluetoothTestMode, short para) {
		BluetoothLog.w(TAG, "setTestBluetoothParameter:testMode=" + bluetoothTestMode + ",para=" + para);
		testMode = bluetoothTestMode;
		if(testMode) {
			switch(para) {
			case 1:
				lastEvent = 0;
				lastStatus = 3;
				lastCommand = 3000;
				break;
			case 2:
				lastEvent = 0;
				lastStatus = 3;
				lastCommand = 1000;
				break;
			case 3:
				lastEvent = 1;
				lastStatus = 3;
				lastCommand = 3000;
				break;
			case 4:
				lastEvent = 1; 
				lastStatus = 3;
				lastCommand = 1000;
				break;
			case 5:
				lastEvent = 0; 
				lastStatus = 1;
				lastCommand = 3000;
				break;	
			case 6:
				lastEvent = 0; 
				lastStatus = 1;
				lastCommand = 1000;
				break;
			case 7:
				lastEvent = 1; 
				lastStatus = 1;
				lastCommand = 3000;
				break;	
			case 8:
				lastEvent = 1; 
				lastStatus = 1;
				lastCommand = 1000;
				break;				
			case 9:
				lastEvent = 0; 
				lastStatus = 2;
				lastCommand = 3000;
				break;
			case 10:
				lastEvent = 0; 
				lastStatus = 2;
				lastCommand = 1000;
				break;
			case 11:
				lastEvent = 1; 
				lastStatus = 2;
				lastCommand = 3000;
				break;	
			case 12:
				lastEvent = 1; 
				lastStatus = 2;
				lastCommand = 1000;
				break;
			// Value 13 leaves test mode and sets noDelay. Any other unlisted value only leaves
			// test mode. In both cases the earlier settings stay as they were.
			case 13:
				testMode = false;
				noDelay = true;
				BluetoothLog.w(TAG, "setTestBluetoothParameter--user set no delay");
				break;
			default:
				testMode = false;
				break;
			}
			// Logged whenever test mode was requested, even when 13 or an unlisted value has just
			// turned it off.
			LogHelper.appendAndLog(new StringBuilder("user set btParameter:needPair=").append(lastEvent).append(",RfCommMethodNum=").append(lastStatus).append(",SleepTime="), lastCommand, TAG);
		}
	}
}
