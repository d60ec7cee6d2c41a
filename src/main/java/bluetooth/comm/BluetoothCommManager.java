package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.log.LogContext;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.CommParameter;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;
import com.support.lang.text.LogHelper;
import com.valnetia.card.command.AbstractReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	/**
	 * NOTSTART is the only state in which startDiscovery skips unregistering a previous search.
	 */
	public enum DiscoveryState {
		NOTSTART, START
	}

	
	/**
	 * Listed in frame field order: start byte, type, a two-byte number and a two-byte length (high
	 * byte first), the data, the LRC and the end byte.
	 */
	public enum FrameState {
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
						reader.notifyDiscoveryComplete();
					}
				}
			}
		}
	}

	public static BluetoothCommManager.ProgressListener passkeyCallback;

	public static int downloadStateOrdinals[];

	public static int frameStateOrdinals[];

	public static BluetoothCommManager instance = null;

    /**
     * Must be set before closeDevice runs while the connection receiver is registered, since
     * unregistering goes through it.
     */
    public static Context appContext;

	/**
	 * Opened only while closing is set and the current device's ACL link drops, which releases a
	 * close that blocks on it.
	 */
	public static ConditionVariable aclDisconnectCondition = new ConditionVariable();

    /**
     * This is the standard Bluetooth Serial Port Profile UUID used for RFCOMM sockets.
     */
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Read only by release, which resets it to false when done.
	 */
	public static boolean quickCloseFlag = false;

    // 标记：连接ACL是否成功
    public static boolean aclConnected = false;

	/** 统一 Bluetooth command handler */
	public static Handler commHandler = null;

	public static boolean closing = false;

	/**
	 * Static, and set to null by every close path.
	 */
	public static BluetoothDevice connectedDevice = null;

	public static boolean testMode = false;

	public static short lastStatus = -1;

	public static short lastEvent = -1;

	public static short lastCommand = -1;

	public static boolean connectReceiverRegistered = false;

	public static int errorCount = 0;

	/**
	 * Used in seconds; it is multiplied by 1000 for the connect wait.
	 */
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

//true——已经建立链路；false——断开链路

	public BluetoothAdapter bluetoothAdapter;

	public int state;

	public int bondState2;

	public boolean ready = true;

	public Lock lock = null;

	public Lock stateLock = null;

	/**
	 * 设备连接状态
	 */
	public boolean connected = false;

	public boolean calibrating = false;

	public boolean busy = false;

	public ConditionVariable connectCondVar = null;

	public ConditionVariable connectCondition = null;

//分包Handler
    public ConditionVariable closeCondition = null;

    public short retryCount = -1;

	public int connectRetries = 0;

	public long ackTimeout = 1000L;

	public long dataTimeout = 5000L;

    // 回调函数实现类对象
    public CommCallback callback = null;

	public HandlerThread broadcastThread = null;

	public Handler broadcastHandler = null;

	/**
	 * 0xffff8000 narrowed to short is -32768, Short.MIN_VALUE.
	 */
	public short errorCode = (short) 0xffff8000;

	public short maxRssi = Short.MAX_VALUE;

	public HandlerThread mDownloadThread = null;

	public Handler mDownloadhandler = null;

	public boolean connectFailed = false;

	public boolean bondingStarted = false;

	/**
	 * 蓝牙设备搜索是否完成
	 */
	public boolean searchComplete = false;

	public boolean aborted = false;

	public short frameType = -1;

	public short getRetryCount = -1;

	// 0: this phone must not pair here
	public short deviceStatus = -1;

	public short pairResult = -1;

    // 连接的线程
    public ConnectThread connectThread = null;

	public DataThread dataWriter = null;

	public CtrlThread ctrlThread = null;

	public UnpackDataThread unpackThread = null;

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

	public int communicationMode = -1;

	public static boolean noDelay = false;

	// set when an open attempt gives up
	public boolean cancelled = false;

	public BluetoothDevice currentDevice = null;

	public short bondState = -1;

    // Set while the exchange thread is blocked in a socket read
    public static boolean connectedFlag = false;

	public Timer scanTimeoutTimer = null;

	public Set<BluetoothDevice> bondedDevices = null;

	/**
	 * Receive parsing starts at STX. The enum lists the frame fields in order, with frame number
	 * and length each sent as a high byte followed by a low byte.
	 */
	public FrameState frameState = FrameState.STX;

	/**
	 * Fixed at 512 bytes. suspendDownload zeroes all of it before each send.
	 */
	public byte[] receiveBuffer = new byte[512];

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

  //蓝牙已开启标志
    public ConditionVariable bluetoothOnCondition = null;

	/**
	 * Set to START on DISCOVERY_STARTED and back to NOTSTART on DISCOVERY_FINISHED; found devices
	 * are only handled while START.
	 */
	public DiscoveryState discoveryState = DiscoveryState.NOTSTART;

//开启蓝牙用

 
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
						((AbstractReader) listener2).reportDetectedDevice(deviceInfo);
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
							((AbstractReader) listener2).reportDetectedDevice(deviceInfo);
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

				if (searchContext == null) {
					BluetoothLog.e("BluetoothCommManager", "BroadcastReceiver sReceiver()--sSearchDeviceContext==null");
				} else {
					try {
						// The receiver removes itself; IllegalArgumentException means it was
						// already unregistered.
						searchContext.unregisterReceiver(deviceFoundReceiver);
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
				((AbstractReader) listener2).notifyDiscoveryComplete();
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

  public BluetoothDevice remoteDevice = null;

  public int createBondCount = 0;

  public int dataCount = 0;

  public List<Byte> responseData = new ArrayList<>();

  public ConditionVariable responseCondition = null;

  public byte[] readBuffer = new byte[512];

  public int readLength = 0;

  public boolean reading = false;

  public boolean writing = false;

  public TimerTask firstTask = null;

  public TimerTask secondTask = null;

  public int downloadOffset = 0;

  public int downloadLength = 0;

	/*
	 * Download status flag: download in progress
	 */
	public boolean downloading = false;

  public int sendCount = 0;

  public int receiveCount = 0;

  public boolean sendDone = false;

  public boolean receiveDone = false;

  public byte[] syncBytes = {96, 85, 85, 85, 85};

	/**
	 * Download state
	 */
	public DownloadState downloadState = DownloadState.DOWNLOAD_START;

  public short frameLength = 0;

  public int frameNumber = 0;

  public boolean finished = false;

  public static int getState(BluetoothCommManager manager) {
    return manager.state;
  }

  public static void setState(BluetoothCommManager manager, int state) {
    manager.state = state;
  }

  public static void reset(BluetoothCommManager manager) {
    manager.ackTimeout = 1000L;
    manager.dataTimeout = 5000L;
    manager.state = 2;
    manager.calibrating = false;
    BluetoothCommManager.aclConnected = true;
  }

    // 用户主动中断
    public boolean userBreak = false;

  /**
   * Answers pairing requests from the device being connected and tracks its bond state.
   */
  @SuppressLint("DefaultLocale")
  public BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
    @SuppressLint("DefaultLocale")
    @Override
    public void onReceive(Context context, Intent intent) {
      BluetoothLog.e("BluetoothCommManager", "receive PairingRequest Broadcast:"
          + intent.getAction());
      BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

      if (device == null) {
        BluetoothLog.w("BluetoothCommManager", "device is null");
        return;
      }

      BluetoothLog.e("BluetoothCommManager", "BluetoothDevice=" + device);
      BluetoothLog.e("BluetoothCommManager", "btDeviceCmp=" + connectedDevice);
      if (connectedDevice == null) {
        BluetoothLog.e("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
        return;
      }

      if (!connectedDevice.equals(device)) {
        BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
        return;
      }

      BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");

      if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
        BluetoothLog.w("BluetoothCommManager", "PairingRequest");
        pairingInProgress = true;
        int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE);
        BluetoothLog.w("BluetoothCommManager", "Pair type=" + type);
        if (type == 2 || type == 4) {
          int confirmPasskey = intent.getIntExtra(
              "android.bluetooth.device.extra.PASSKEY", Integer.MIN_VALUE);
          if (confirmPasskey == Integer.MIN_VALUE) {
            BluetoothLog
                .w(
                    "BluetoothCommManager",
                    "android.bluetooth.device.extra.PASSKEY--Invalid ConfirmationPasskey received");
            int strPasskey = intent.getIntExtra(
                BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE);
            if (strPasskey == Integer.MIN_VALUE) {
              BluetoothLog
                  .w("BluetoothCommManager",
                      "android.bluetooth.device.extra.PAIRING_KEY--Invalid ConfirmationPasskey received");
            } else {
              BluetoothLog.w("BluetoothCommManager", "strPasskey=" + String.format("%06d", strPasskey));
              if(null == passkeyCallback){
                BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
              }else{
                errorCount = strPasskey;
                Thread t = new Thread(){
                  @Override
                  public void run(){
                    passkeyCallback.onProgress(errorCount);
                  }
                };
                t.start();
              }
            }

          } else {
            BluetoothLog.w("BluetoothCommManager", "strPasskey=" + String.format("%06d", confirmPasskey));
            if(null == passkeyCallback){
              BluetoothLog.w("BluetoothCommManager", "passkeyCb=null");
            }else{
              errorCount = confirmPasskey;
              Thread t = new Thread(){
                @Override
                public void run(){
                  passkeyCallback.onProgress(errorCount);
                }
              };
              t.start();
            }
          }

        }

        try {
          String mPin;
          if (!pairing) {
            if (!defaultNeedSetPin) {
              BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=false--not setpin");
              return;
            }
            mPin = device.getName().substring(device.getName().length() - 4);
            BluetoothLog.w("BluetoothCommManager", "defaultNeedSetpin=true--ready setpin");
          } else {
            mPin = pinCode;
            BluetoothLog.w("BluetoothCommManager", "needSetpin=true--user ready setpin");
          }

          if (type == BluetoothDevice.PAIRING_VARIANT_PIN) {
            if (!ClsUtils.setPin(device.getClass(), device, mPin)) {
              BluetoothLog.e("BluetoothCommManager", "setPin fail");
            }

          } else if (type == 1) {
            if (!ClsUtils.setPasskey(device.getClass(), device, mPin)) {
              BluetoothLog.e("BluetoothCommManager", "setPasskey fail");
            }

          } else if (type == BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION) {
            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
              BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
            }
          } else if (type == 3) {
            if (!ClsUtils.setPairingConfirmation(device.getClass(), device, true)) {
              BluetoothLog.e("BluetoothCommManager", "setPairingConfirmation fail");
            }
          } else if (type == 4) {
            // the passkey is only displayed, nothing to set
          } else if (type == 5) {
            if (!ClsUtils.setRemoteOutOfBandData(device.getClass(), device, mPin)) {
              BluetoothLog.e("BluetoothCommManager", "setRemoteOutOfBandData fail");
            }
          } else {
            BluetoothLog.e("BluetoothCommManager", "Incorrect pairing type received");
          }
        } catch (Exception e) {
          BluetoothLog.w("BluetoothCommManager", "PAIRING failed");
          e.printStackTrace();
        }
      }

      else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        BluetoothLog.w("BluetoothCommManager", "ACTION_BOND_STATE_CHANGED--device.getBondState()="
            + device.getBondState());
        switch (device.getBondState()) {
          case BluetoothDevice.BOND_BONDING:
            BluetoothLog.w("BluetoothCommManager", "BOND_BONDING--is bonding......");
            bondState2 = BluetoothDevice.BOND_BONDING;
            break;
          case BluetoothDevice.BOND_BONDED:
            BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--finish bonding");
            bondState2 = BluetoothDevice.BOND_BONDED;
            if (connectCondition != null) {
              connectCondition.open();
              BluetoothLog.w("BluetoothCommManager", "BOND_BONDED--mSetupBondCondition.open");
            }
            break;
          case BluetoothDevice.BOND_NONE:
            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded");
            bondState2 = BluetoothDevice.BOND_NONE;
            if (userBreak) {
              BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess="
                  + userBreak);
              if (connectCondition != null) {
                connectCondition.open();
                BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
              }
              return;
            }
            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--isBreakOpenProcess=" + userBreak);
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e) {
              e.printStackTrace();
            }

            BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--pairing=" + pairingInProgress);
            if (!pairingInProgress) {
              LogHelper.logValue(new StringBuilder("BOND_NONE--no bonded--creatBondCount="), createBondCount,
                  "BluetoothCommManager");
              if (createBondCount < 6) {
                try {
                  BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--createBond again...");
                  createBondCount++;
                  if (!ClsUtils.createBond(remoteDevice.getClass(), remoteDevice)) {
                    BluetoothLog
                        .e("BluetoothCommManager",
                            "ClsUtils.createBond fail in bluetoothPairingRequest BroadcastReceiver()");
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  BluetoothLog.e("BluetoothCommManager", "BOND_NONE--no bonded--ClsUtils.createBond Exception e");
                  return;
                }
              } else {
                if (connectCondition != null) {
                  connectCondition.open();
                  BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
                }
              }
            } else {
              BluetoothLog.w("BluetoothCommManager", "BOND_NONE--no bonded--pairing, no createBond again");
              if (connectCondition != null) {
                connectCondition.open();
                BluetoothLog.w("BluetoothCommManager", "BOND_NONE--mSetupBondCondition.open");
              }
            }
            break;
          default:
            break;
        }
      }
    }
  };

  public ArrayList<Byte> frameBytes = new ArrayList<Byte>();

  public ArrayList<Byte> frameBuffer = new ArrayList<Byte>();

  public CommFrame currentFrame2 = null;

  public byte frameChecksum = 0x00;

  public Object frameLock = new Object();

  public void unpackFrame(byte[] data, int length) throws FrameParseException {
    try {
      synchronized (frameLock) {
        for (int i = 0; i < length; i++) {
          frameBytes.add(data[i]);
        }

        BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame, rawDataList.size=" + frameBytes.size()
            + ",curUnpackState=" + frameState);

        while (frameBytes.size() != 0) {
          switch (frameState) {
            case STX:
              BluetoothLog.w("BluetoothCommManager", "STX");

              if (((Byte) (frameBytes.get(0))).byteValue() == 0x02) {
                currentFrame2.setSTX((frameBytes.get(0)).byteValue());
                frameBytes.remove(0);
                frameState = BluetoothCommManager.FrameState.FRAMETYPE;
              } else {
                BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
                FrameParseException fe = new FrameParseException("STX is wrong!");
                fe.setErrorType(-1);
                throw fe;
              }
              break;

            case FRAMETYPE:
              BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");
              BluetoothLog.w("BluetoothCommManager", "FRAMETYPE=" + String.valueOf(frameBytes.get(0)));
              if ((frameBytes.get(0)).byteValue() == 0x50 || (frameBytes.get(0)).byteValue() == 0x53
                   || (frameBytes.get(0)).byteValue() == 0x41 || (frameBytes.get(0)).byteValue() == 0x4E
                   || (frameBytes.get(0)).byteValue() == 0x4D || (frameBytes.get(0)).byteValue() == 0x44
                   || (frameBytes.get(0)).byteValue() == 0x43 ) {
                frameChecksum ^= (frameBytes.get(0)).byteValue();
                currentFrame2.setFrameType((frameBytes.get(0)).byteValue());
                frameBytes.remove(0);
                frameState = BluetoothCommManager.FrameState.FRAMENUMBER_HI;
              } else {
                BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
                FrameParseException fe = new FrameParseException("FrameType is wrong!");
                fe.setErrorType(-3);
                throw fe;
              }
              break;

            case FRAMENUMBER_HI:
              BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_HI,FRAMENUMBER_HI="
                  + (((Byte) frameBytes.get(0)).byteValue() & 0xff));
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameNumber = 0;
              frameNumber = (frameBytes.get(0)).byteValue() << 8 & 0xFF00;
              frameBytes.remove(0);
              frameState = BluetoothCommManager.FrameState.FRAMENUMBER_LO;
              break;

            case FRAMENUMBER_LO:
              BluetoothLog.w("BluetoothCommManager", "FRAMENUMBER_LO,FRAMENUMBER_LO="
                  + (((Byte) frameBytes.get(0)).byteValue() & 0xff));
              frameNumber |= (frameBytes.get(0)).byteValue() & 0xff;
              BluetoothLog.w("BluetoothCommManager", "RcvFrameNumber=" + frameNumber);
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameBytes.remove(0);
              currentFrame2.setFrameNumber(frameNumber);
              frameState = BluetoothCommManager.FrameState.FRAMELENGTH_HI;
              break;

            case FRAMELENGTH_HI:
              BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameLength = 0;
              frameLength = (short) ((frameBytes.get(0)).byteValue() << 8);
              frameBytes.remove(0);
              frameState = BluetoothCommManager.FrameState.FRAMELENGTH_LO;
              break;

            case FRAMELENGTH_LO:
              BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");
              frameLength |= (frameBytes.get(0)).byteValue() & 0xff;
              BluetoothLog.w("BluetoothCommManager", "frameLength=" + frameLength);
              if (frameLength < 0 || frameLength > 65534) {
                BluetoothLog.w("BluetoothCommManager", "FrameLength is wrong!");
                FrameParseException fe = new FrameParseException("FrameLength is wrong!");
                fe.setErrorType(-2);
                throw fe;
              }
              frameChecksum ^= (frameBytes.get(0)).byteValue();
              frameBytes.remove(0);
              currentFrame2.setFrameLength(frameLength);
              frameState = BluetoothCommManager.FrameState.FRAMEDATA;
              break;

            case FRAMEDATA:
              if (frameBuffer.size() < currentFrame2.getFrameLength()) {
                frameChecksum ^= (frameBytes.get(0)).byteValue();
                frameBuffer.add(frameBytes.get(0));
                frameBytes.remove(0);
              }

              if (frameBuffer.size() == currentFrame2.getFrameLength()) {
                BluetoothLog.w("BluetoothCommManager", "FRAMEDATA--read all data=" + frameBuffer.size());
                currentFrame2.setFrameData(frameBuffer);
                frameState = BluetoothCommManager.FrameState.FRAMELRC;
              }

              break;

            case FRAMELRC:
              BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
              byte rcvLRC = ((Byte) frameBytes.get(0)).byteValue();
              frameBytes.remove(0);
              int calcLRC = frameChecksum & 0xff;
              int compareLRC = rcvLRC & 0xff;
              BluetoothLog.w("BluetoothCommManager", " calcLRC:" + calcLRC + " compareLRC:" + compareLRC);
              if (frameChecksum == rcvLRC) {
                currentFrame2.setFrameLRC(rcvLRC);
                // 解析ETX
                frameChecksum = 0x00;
                frameState = BluetoothCommManager.FrameState.FRAMEETX;
              } else {
                FrameParseException fe = new FrameParseException("FrameLRC is wrong!" + " calcLRC:"
                    + (frameChecksum & 0xff) + " compareLRC:" + compareLRC);

                lock.lock();
                aborted = true;
                lock.unlock();

                fe.setErrorType(-4);
                throw fe;
              }
              break;

            case FRAMEETX:
              BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
              if (((Byte) (frameBytes.get(0))).byteValue() == 0x03) {
                currentFrame2.setETX((frameBytes.get(0)).byteValue());
                frameBytes.remove(0);
              } else {
                BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
                FrameParseException fe = new FrameParseException("ETX is wrong!");
                fe.setErrorType(-5);
                throw fe;
              }

              BluetoothLog.w("BluetoothCommManager", "rawDataList size=" + frameBytes.size());

              ArrayList<Byte> frameData = new ArrayList<Byte>();
              for (int i = 0; i < frameBuffer.size(); ++i) {
                frameData.add(frameBuffer.get(i));
              }
              CommData packetData = new CommData(currentFrame2.getFrameType(), frameData);
              packetData.setFrameNum(currentFrame2.getFrameNumber());
              // put out an event
              frameBuffer.clear();
              frameState = BluetoothCommManager.FrameState.STX;
              currentFrame2 = new CommFrame();

              lock.lock();
              if (commHandler != null) {
                if (state == 2) {
                  state = 4;
                  cancelled = true;
                }
                BluetoothLog.w("BluetoothCommManager", "UnPackBluetoothFrame-send data handle event");
                Message msg = commHandler.obtainMessage();
                msg.arg1 = 0;
                msg.obj = packetData;
                msg.sendToTarget();
              }
              lock.unlock();
              break;

            default:
              break;
          }
        }
      }
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }

	public ConditionVariable ackCondition2 = null;

	/** 专门用来获取蓝牙底层连接时的广播消息 */
	public HandlerThread broadcastThread2 = null;

	public Handler connectBroadcastHandler = null;

	public ConditionVariable openCondition = null;

	public int retryCounter = 0;

	public boolean paired = false;

//通讯模式
    public boolean discoveryActive = false;

	public boolean connectPending = false;

	public boolean cancelled2 = false;

	public Object dataLock = new Object();

	public int lastErrorCode = -1;

	public Context searchContext = null;

    // 超时条件
    public ConditionVariable downloadCondition = null;

	/*
	 * Download status flag: a download frame is being sent
	 */
	public boolean sending = false;

	/**
	 * The download process callback
	 */
	public DownloadCallback downloadCallback = null;

	public boolean initialized = false;

	public static boolean exchangeFailed = false;

	private static final String TAG = "BluetoothCommManager";


	/**
	 * One manager per process (see getInstance2): binds it to the context and the default adapter
	 * and makes the locks and conditions the open, exchange and download paths wait on.
	 */
	public BluetoothCommManager(Context context) {
		appContext = context;
		defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter = defaultAdapter;
		lock = new ReentrantLock();
		stateLock = new ReentrantLock();
		connectCondVar = new ConditionVariable();
		connectCondition = new ConditionVariable();
		ackCondition = new ConditionVariable();
		ackCondition2 = new ConditionVariable();
		dataCondition = new ConditionVariable();
		closeCondition = new ConditionVariable();
		openCondition = new ConditionVariable();
		downloadCondition = new ConditionVariable();
		responseCondition = new ConditionVariable();
		currentFrame2 = new CommFrame();
		// the base table: SPP socket (method 3), 1 s before connecting, no pairing
		commParam = new BluetoothCommParam((short) 3, (short) 1000, (short) 0);
	}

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
		listener2 = dsl;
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
				scanTimeoutTimer.schedule(new ScanTimeoutTask(null), timeout);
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
        /**
         * The argument is not used.
         */
        public ScanTimeoutTask(ScanTimeoutTask ignored) {}

        @Override
        public void run() {
            BluetoothLog.e(BluetoothCommManager.TAG, "ScanTimeoutTask--run()");
            // Runs on the Timer thread, not the UI thread.
            BluetoothCommManager.this.stopDiscovery2();
        }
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

	public static BluetoothDevice g_selectedDevice = null;

	/**
	 * Seconds the open call waits for the connect outcome. The 59 s threshold that separates -3
	 * from -2 assumes the default of 60.
	 */
	public static int broadcastTimeout = 60;

// s
	public static boolean mACLConnected = false;

	public boolean connectSuccess = false;

	public Handler broadcastHandler2 = null;

	public boolean bondedLastTime = false;

	public boolean ackGot = false;

	public boolean searchEnd = false;

	public static boolean pairingRequested = false;

	public short pairState = -1;

	public int connectFailCount = 0;

	public boolean openFlag = false;

	public boolean closeFlag = false;

	public BluetoothDevice selectedDevice = null;

	public boolean opening = false;

	public boolean userWishExit = false;

	public boolean bluetoothEnabled = false;

	
	/**
	 * Opens a link to the device at the given MAC address. Returns 0 when already connected or on
	 * success, -1 for an invalid address, -3 for an unknown mode or a connect wait longer than 59
	 * s, and -2 for every other failure.
	 */
	public int openDevice4(String identifier,
			BluetoothCommParam bluetoothCommParam, CommCallback callback,
			CommunicationMode mode) {
		long consumerPair;
		synchronized (this) {
			// The lock is not released in a finally block, so every exit path below must call
			// lock.unlock() itself before returning.
			lock.lock();
			if (connected) {
				lock.unlock();
				return 0;
			}
			
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
			BluetoothLog.w("BluetoothCommManager","mac="+identifier);
					/*
					 * * @param mode communication mode : MODE_DUPlEX--duplex
					 * mode; MODE_MASTERSLAVE--mastersalve mode
					 */
			if(mode==CommunicationMode.MODE_DUPLEX){
				communicationMode=1;
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
			}
			else if(mode==CommunicationMode.MODE_MASTERSLAVE)
			{
				communicationMode=0;
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
			}
			else
			{
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--CommunicationMode error");
				lock.unlock();
				return -3;
			}

			// Any running search is ended before opening, since a scan and a connect on the same
			// adapter interfere.
			this.searchEnd = true;
			CommunicationManagerBase.stopSearch();
			this.deviceName = identifier;
			this.callback = callback;
			this.openFlag = false;
			connectFailCount = 0;
			retryCount = 0;
			pairResult = -1;
			aborted = false;
			// Made anew on each open because it is set to null after the pairing wait.
			this.connectCondition = new ConditionVariable();
			createBondCount = 0;
			userWishExit = false;
			connectedFlag = false;
			this.pairingInProgress = false;
			this.stateLock = new ReentrantLock();
			closing = false;
			cancelled = false;
			ackGot = false;
			pairingRequested = false;
			this.pairState = -1;
			opening = true;
			if (this.scanTimeoutTimer != null) {
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
				this.scanTimeoutTimer.cancel();
				this.scanTimeoutTimer = null;
			}

			// Resets the frame parser under frameLock so the new link starts parsing at STX with
			// empty buffers.
			synchronized (frameLock) {
				frameState = FrameState.STX;
				frameBytes.clear();
				frameBuffer.clear();
				currentFrame = new CommFrame();
				frameChecksum = 0;
			}

			// Checked before getRemoteDevice(), which throws on a malformed address.
			if (!BluetoothAdapter.checkBluetoothAddress(identifier)) {
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--bluetooth device is not legal,"
						+ identifier);
				lock.unlock();
				return -1;
			}
			bluetoothAdapter = defaultAdapter;
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(identifier);
			selectedDevice = device;
			g_selectedDevice = device;

			if (!bluetoothAdapter.isEnabled()) {
				BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
				HandlerThread thread = new HandlerThread("BluetoothOPThread");
				thread.start();
				final Handler handler = new Handler(thread.getLooper());
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				try {
					// The receiver is registered before enable() is called, so the adapter state
					// change cannot arrive unobserved. Its callbacks run on the temporary thread's
					// handler, not on this thread.
					appContext.registerReceiver(adapterStateReceiver,
							new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, handler);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--IllegalStateException--1-5-");
					thread.quit();
					lock.unlock();
					return -2;
				} catch (Exception e1) {
					e1.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
					thread.quit();
					lock.unlock();
					return -2;
				}
				if (!bluetoothAdapter.enable()) {
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--Bluetooth is opening failed !");
					try {
						appContext.unregisterReceiver(adapterStateReceiver);
					} catch (IllegalArgumentException e) {
						BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--IllegalArgumentException");
					} catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--41--");
					}
					thread.quit();
					lock.unlock();
					return -2;
				}

				// Waits at most 10 s for the adapter to come up. The outcome is read from
				// bluetoothEnabled afterwards, not from the return value of block().
				bluetoothOnCondition.block(10000);
				// close() rearms the condition so that the next open waits again instead of
				// passing straight through.
				bluetoothOnCondition.close();
				try {
					appContext.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--42--");
				}
				thread.quit();
				if (!bluetoothEnabled) {
					lock.unlock();
					return -2;
				}
			}
			// Discovery is cancelled before connecting because an active scan slows connection
			// setup.
			if (bluetoothAdapter.isDiscovering()) {
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--is discovering, cancelDisCovery");
				bluetoothAdapter.cancelDiscovery();
			}
			this.broadcastThread = new HandlerThread(
					"landirobertbluetoothmangerbroadcastthread");
			this.broadcastThread.start();
			this.broadcastHandler = new Handler(
					this.broadcastThread.getLooper());
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter
					.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			localIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			// Highest priority, so this receiver sees the ordered pairing-request broadcast before
			// lower-priority receivers.
			localIntentFilter.setPriority(Integer.MAX_VALUE);
			try {
				appContext.registerReceiver(pairingReceiver, localIntentFilter, null,
						this.broadcastHandler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--IllegalStateException--2-5-");
				this.broadcastThread.quit();
				lock.unlock();
				return -2;
			} catch (Exception e1) {
				e1.printStackTrace();
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
				this.broadcastThread.quit();
				lock.unlock();
				return -2;
			}
			closeFlag = false;
			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
			// connectReceiverRegistered is static, so the connection receiver is shared by all
			// instances. The unregister first clears any leftover registration, and
			// IllegalArgumentException here only means none existed.
			if (!connectReceiverRegistered) {
				try {
					appContext.unregisterReceiver(connectionStateReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--Receiver not registered--8--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--43--");
				}
				broadcastThread2 = new HandlerThread(
						"landibluetoothmangerbroadcastthreadconnect");
				broadcastThread2.start();
				broadcastHandler2 = new Handler(broadcastThread2.getLooper());
				IntentFilter localIntentFilter2 = new IntentFilter();
				localIntentFilter2
						.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
				localIntentFilter2
						.setPriority(Integer.MAX_VALUE);
				try {
					appContext.registerReceiver(connectionStateReceiver,
							localIntentFilter2, null, broadcastHandler2);
				} catch (IllegalStateException e) {
					// Undoes the pairing registration and both broadcast threads made above before
					// failing.
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--IllegalStateException--3-5-");
					this.broadcastThread.quit();
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e1) {
						BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--44--");
					}

					broadcastThread2.quit();
					lock.unlock();
					return -2;
				} catch (Exception e1) {
					e1.printStackTrace();
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
					this.broadcastThread.quit();
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e2) {
						BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--44--");
					}

					broadcastThread2.quit();
					lock.unlock();
					return -2;
				}
				connectReceiverRegistered = true;
			}
			BluetoothLog.w("BluetoothCommManager","user indicate para:RfCommMethod="
					+ bluetoothCommParam.XCP_getRfCommMethod() + ",SleepTime="
					+ bluetoothCommParam.XCP_getSleepTime() + ",NeedPair="
					+ bluetoothCommParam.XCP_getNeedPair() + ",ParamNumber="
					+ bluetoothCommParam.bluetoothParamNumber);
			// A copy of the caller's parameters. Only its bluetoothParamNumber is passed on here.
			BluetoothCommParam bluetoothParam = new BluetoothCommParam(
					bluetoothCommParam.XCP_getRfCommMethod(),
					bluetoothCommParam.XCP_getSleepTime(),
					bluetoothCommParam.XCP_getNeedPair());
			bluetoothParam.bluetoothParamNumber = bluetoothCommParam.bluetoothParamNumber;
			setTestBluetoothParameter(true,bluetoothParam.bluetoothParamNumber);
			connectSuccess = false;

			// Created before the bond checks. Every branch that goes on to connect starts this
			// same thread once, as a daemon.
			connectThread = new ConnectThread(device);

			BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback----cancelDiscovery");
			bluetoothAdapter.cancelDiscovery();

			BluetoothLog.w("BluetoothCommManager","phone model=" + Build.MODEL);
			// Pairing is skipped and the connection is tried directly.
			if (deviceStatus == 0) {
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--par file indicate this phone can not pair here.");

				this.connectThread.setDaemon(true);
				this.connectThread.start();
			} else {
				// Unbonded devices get a bond request first. If createBond returns false, the
				// connection is tried anyway.
				if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					bondedLastTime = false;
					try {
					    boolean returnValue = ClsUtils.createBond(device.getClass(), device);
					    if (!returnValue) {
					        BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--ClsUtils.createBond fail.");
					        
							this.connectThread.setDaemon(true);
							this.connectThread.start();
					    } else {
					    	BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--wait pair");
					    	// Waits up to 40 s for pairing to finish. The condition is then
					    	// nulled, which is why each open creates a new one.
					    	boolean bRet = this.connectCondition.block(40 * 1000);
					    	this.connectCondition.close();
					    	this.connectCondition = null;
					    	if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
								this.connectThread.setDaemon(true);
								this.connectThread.start();
					    	} else {
					    		BluetoothLog.d("BluetoothCommManager","pairing=" + pairingInProgress + ",block ret=" + bRet+ ",creabBondCount="+ createBondCount);
					    		// No pairing under way and the wait timed out: connect anyway with
					    		// pairState 0.
					    		if (!pairingInProgress && !bRet) {
					    			pairState = 0;
									this.connectThread.setDaemon(true);
									this.connectThread.start();
					    		} else {
					    			// Gives up while pairing is still in progress or while
					    			// createBondCount is below 6. Otherwise it connects unpaired
					    			// with pairState 0; for example, a count of 6 with no pairing
					    			// in progress still connects.
					    			if (pairingInProgress || createBondCount < 6) {
										this.broadcastThread.quit();
										try {
											appContext
													.unregisterReceiver(pairingReceiver);
										} catch (IllegalArgumentException e) {
											BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
										} catch (Exception e) {
											BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--45--");
										}
										if (broadcastThread2 != null) {
											broadcastThread2.quit();
											broadcastThread2 = null;
										} else {
											BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--broadcastThreadConnect=null");
										}
										try {
											appContext
													.unregisterReceiver(connectionStateReceiver);
											connectReceiverRegistered = false;
										} catch (IllegalArgumentException e1) {
											BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--Receiver not registered--133--");
										} catch (Exception e1) {
											BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--46--");
										}

										setMode(0);
										if (this.connectThread != null) {
											this.connectThread.cancel();
											Thread thread_temp = this.connectThread;
											try {
												thread_temp.interrupt();
											} catch (Exception e) {
												BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e);
											}
											this.connectThread = null;
										}
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--pair timeout or pinCode wrong");
										lock.unlock();
										return -2;
									}
					    			pairState = 0;
									this.connectThread.setDaemon(true);
									this.connectThread.start();
					    		}
					    	}
					    }
					} catch (Exception e) {
					    // Logs the createBond exception before falling back to connecting.
					    e.printStackTrace();  
					    BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
					    
					    if (this.connectThread != null) {
							this.connectThread.setDaemon(true);
							this.connectThread.start();
					    } else {
							BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionThread=null--5--");
							this.broadcastThread.quit();
							try {
								appContext
										.unregisterReceiver(pairingReceiver);
							} catch (IllegalArgumentException e0) {
								BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
							} catch (Exception e0) {
								BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--45--");
							}
							if (broadcastThread2 != null) {
								broadcastThread2.quit();
								broadcastThread2 = null;
							} else {
								BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--broadcastThreadConnect=null");
							}
							try {
								appContext
										.unregisterReceiver(connectionStateReceiver);
								connectReceiverRegistered = false;
							} catch (IllegalArgumentException e0) {
								BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--Receiver not registered--133--");
							} catch (Exception e0) {
								BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--46--");
							}
							setMode(0);
							if (this.connectThread != null) {
								this.connectThread.cancel();
								Thread thread_temp = this.connectThread;
								try {
									thread_temp.interrupt();
								} catch (Exception e1) {
									BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e1);
								}
								this.connectThread = null;
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e0) {
								e0.printStackTrace();
							}
							BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
							lock.unlock();
							return -2;
					    }
					}
				} else {
						// An existing bond is reused without a new pairing request.
						bondedLastTime = true;
						BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--bonded last time, connect directly");
						// Already bonded: connect directly.
						this.connectThread.setDaemon(true);
						this.connectThread.start();
				}//end of check bond state
			}//end of check pareSupport

			setMode(1);
			long beginPair = System.currentTimeMillis();
			// broadcastTimeout * 1000 is int arithmetic, so the value must stay below about
			// 2147483 s.
			this.connectCondVar.block(broadcastTimeout * 1000);
			this.connectCondVar.close();
			// Elapsed time of the connect wait, used to choose between -3 and -2 on failure.
			consumerPair = System.currentTimeMillis() - beginPair;
			this.broadcastThread.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--47--");
			}
			if (connectSuccess) {
				// A user exit that arrives during the wait overrides a successful connect, and the
				// resources are closed.
				if (userWishExit) {
					BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
					closeResourceInner();
					lock.unlock();
					return -2;
				}
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--creat CtrlThread");
				// The control and unpack threads are started before connected is set, so that both
				// already exist once the link is reported open.
				ctrlThread = new CtrlThread(null);
				ctrlThread.start();
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--creat UnpackDataThread");
				unpackThread = new UnpackDataThread(null);
				unpackThread.start();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// From here on, further calls return 0 at once until the flag is cleared.
				connected = true;
				this.calibrating = false;
				mACLConnected = true;
				setMode(2);
				this.connectThread = null;
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth success");
				lock.unlock();
				return 0;
			}
			BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--mSetupConnectionSuccess="+ connectSuccess);
			if (broadcastThread2 != null) {
				broadcastThread2.quit();
				broadcastThread2 = null;
			} else {
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--broadcastThreadConnect=null");
			}
			try {
				appContext.unregisterReceiver(connectionStateReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--Receiver not registered--133--");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager","tryOpenDevice with callback--unknown Exception catched--48--");
			}
			// Marks this attempt as given up before its connect thread is cancelled.
			this.cancelled = true;
			setMode(0);
			if (this.connectThread != null) {
				// cancel() runs on a helper thread so that a blocking cancel stalls this call for
				// at most 10 s. The helper opens ackCondition once cancel() returns, and the
				// interrupt follows either way.
				Thread t = new Thread() {
					@Override
					public void run() {
						BluetoothCommManager.this.connectThread.cancel();
						BluetoothCommManager.this.ackCondition.open();
					}
				};
				t.start();
				this.ackCondition.block(10 * 1000);
				// Rearms ackCondition for the next failed open.
				this.ackCondition.close();
				Thread thread_temp = this.connectThread;
				try {
					thread_temp.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e);
				}
				this.connectThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--connecting bluetooth failed");
			lock.unlock();
		}
		// Telling a timeout apart from other failures: with the default 60 s wait, a wait that ran
		// out reports -3 and an earlier wake-up reports -2. For example, 60000 ms elapsed gives -3
		// and 12000 ms gives -2. The 59 s threshold is fixed, so lowering broadcastTimeout below
		// 60 means this path can never return -3.
		if(consumerPair>59*1000)
			return -3;
		else
			return -2;
	}

	/**
	 * Static, so one registration flag is shared by every instance.
	 */
	public static boolean isConnectStateReceiverRegistered = false;

	public static boolean connectWaiting = false;

	public static boolean linkEstablished = false;

	public boolean setupConnectionSuccess = false;

	public ConditionVariable bondCondVar = null;

	public HandlerThread mHandlerThreadCompat = null;

	public Handler mHandlerCompat = null;

	public HandlerThread mHandlerThreadConnect = null;

	public Handler mHandlerConnect = null;

	public boolean mSetupConnectionFailed = false;

	public boolean isSearching = false;

	public ConnectThread mSetupConnectionThread = null;

	public boolean isConnectStarted = false;

	public int connectAttemptTimes = 0;

	public boolean aclDisconnected = false;

	public Timer mScanTimeoutTimer = null;

	
	
	
	/**
	 * 打开蓝牙设备.
	 * 
	 * @param identifiers
	 *            蓝牙设备的MAC地址.
	 * @param callback
	 *            通信回调对象.
	 * @param mode
	 *            指定通信模式.
	 * @return 错误码
	 */
	@Override
	public int openDevice2(String identifiers, CommCallback callback,
			CommunicationMode mode) {
		// Returns 0 when already connected or when the link comes up, -1 for an invalid MAC, -3
		// for an unknown mode or a wait that ran past 59 s, and -2 for every other failure. Every
		// return path must call lock.unlock() itself, because the lock is not released in a
		// finally block.
		synchronized (this) {
			lock.lock();
			// An open link is kept as it is: mode, callback and state are not touched.
			if (connected) {
				lock.unlock();
				return 0;
			}

			BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
			BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
			
			if (mode == CommunicationMode.MODE_DUPLEX) {
				communicationMode = 1;
				BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
			} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
				communicationMode = 0;
				BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
			} else {
				BluetoothLog
						.w("BluetoothCommManager", "opening device--CommunicationMode error");
				lock.unlock();
				return -3;
			}
 

			 
			isSearching = true;
			CommunicationManagerBase.stopSearch();

			deviceName = identifiers;
			this.callback = callback;

			isConnectStarted = false;
			lastErrorCode = 0;
			connectAttemptTimes = 0;

			lastResult = -1;
			connectPending = false;
			// This is recreated on every open because the pairing wait below sets it to null.
			bondCondVar = new ConditionVariable();
			createBondCount = 0;
			userBreak = false;
			pairingRequested = false;

			pairingInProgress = false;
			stateLock = new ReentrantLock();
			closing = false;
			closeRequested = false;

			mSetupConnectionFailed = false;
			connectedFlag = false;
			aborted = false;
			pairResult = -1;

			cancelled2 = false;

			if (mScanTimeoutTimer != null) {
				BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--6");
				mScanTimeoutTimer.cancel();
				mScanTimeoutTimer = null;
			}
			// The frame parser is reset to STX under frameLock, so no partial frame from an
			// earlier session carries over.
			synchronized (frameLock) {
				frameState = FrameState.STX;
				frameBytes.clear();
				frameBuffer.clear();
				currentFrame2 = new CommFrame();
				frameChecksum = 0x00;
			}

			// 校验蓝牙MAC地址
			if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
				BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"
						+ identifiers);
				lock.unlock();
				return -1;
			}

			bluetoothAdapter = defaultAdapter;
			remoteDevice = bluetoothAdapter
					.getRemoteDevice(identifiers);
			connectedDevice = remoteDevice;
			if (!bluetoothAdapter.isEnabled()) {
				BluetoothLog
						.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

				/*****************开启蓝牙*****************/
				//注册蓝牙开启广播
				HandlerThread handlerThread_BluetoothOP = new HandlerThread(
						"BluetoothOPThread");
				handlerThread_BluetoothOP.start();
				Handler mHandlerFor_BluetoothOP = new Handler(
						handlerThread_BluetoothOP.getLooper());
				
				try {
					Thread.sleep(200);
				} catch (InterruptedException e2) {
					e2.printStackTrace();
				}
				
				try{
					appContext.registerReceiver(adapterStateReceiver,
							new IntentFilter(
									BluetoothAdapter.ACTION_STATE_CHANGED),null,
									mHandlerFor_BluetoothOP);
				
				}
				catch(IllegalStateException e1){
					e1.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-5-");
					handlerThread_BluetoothOP.quit();
					
					lock.unlock();
					return -2;
				}catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--15--");
					handlerThread_BluetoothOP.quit();
					
					lock.unlock();
					return -2;
				} 

				// enable() only starts turning the adapter on. The outcome is read from
				// adapterEnabled after waiting up to 10 s, not from the return value of block(). A
				// timeout and a failed start both return -2.
				if (bluetoothAdapter.enable()) {
					// 等待蓝牙开启结果
					bluetoothOnCondition
							.block(10 * 1000);
					bluetoothOnCondition.close();
					try {
						appContext.unregisterReceiver(adapterStateReceiver);
					} catch (IllegalArgumentException ex) {
						BluetoothLog
								.w("BluetoothCommManager",
										"IllegalArgumentException");
					}catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--42--");
					}
					handlerThread_BluetoothOP.quit();
					// 如果蓝牙没有开启
					if (!adapterEnabled) {
						lock.unlock();
						return -2;  //没有开启 或 开启失败

					}
				} 
				else {
					BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
					try {
						appContext.unregisterReceiver(adapterStateReceiver);
					} catch (IllegalArgumentException ex) {
						BluetoothLog
								.w("BluetoothCommManager",
										"IllegalArgumentException");
					}catch (Exception e) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--41--");
					}
					handlerThread_BluetoothOP.quit();
					lock.unlock();
					return -2;  //开启失败，直接返回
				}
			}
			// Discovery is stopped before pairing or connecting, because an active scan slows
			// Bluetooth connections.
			if (bluetoothAdapter.isDiscovering()) {//先停止搜索
				BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
				bluetoothAdapter.cancelDiscovery();
			}
			/*******************注册广播-1*******************/
			//注册配对相关广播
			mHandlerThreadCompat = new HandlerThread(
					"landirobertbluetoothmangerbroadcastthread");
			mHandlerThreadCompat.start();
			mHandlerCompat = new Handler(mHandlerThreadCompat.getLooper());

			IntentFilter intentFilter = new IntentFilter(
					BluetoothDevice.ACTION_PAIRING_REQUEST);
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			// The highest priority lets this receiver see ordered pairing broadcasts before
			// lower-priority receivers.
			intentFilter.setPriority(Integer.MAX_VALUE);//设置最高优先级
			try {
				appContext.registerReceiver(pairingReceiver,
						intentFilter,null,mHandlerCompat);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-5-");
				
				mHandlerThreadCompat.quit();
				lock.unlock();
				return -2;
			}catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--16--");
				mHandlerThreadCompat.quit();
				
				lock.unlock();
				return -2;
			} 
			
			/*******************注册广播-2*******************/
			//注册配对后连接已断开广播
			aclDisconnected = false;
			BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered="+ isConnectStateReceiverRegistered);
			// The flag is static and shared by all instances. Any earlier registration is removed
			// before registering again, and the IllegalArgumentException for a receiver that is
			// not registered is expected here.
			if (!isConnectStateReceiverRegistered) {
				try {
					appContext.unregisterReceiver(connectionStateReceiver);
					isConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException ex) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
				}catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--43--");
				}
				
				mHandlerThreadConnect = new HandlerThread(
						"landibluetoothmangerbroadcastthreadconnect");
				mHandlerThreadConnect.start();
				mHandlerConnect = new Handler(mHandlerThreadConnect.getLooper());
				IntentFilter connIntentFilter = new IntentFilter(
						BluetoothDevice.ACTION_ACL_DISCONNECTED);
				connIntentFilter.setPriority(Integer.MAX_VALUE);//设置最高优先级
				try {
					appContext.registerReceiver(connectionStateReceiver,
							connIntentFilter,null,mHandlerConnect);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
					
					// The pairing receiver registered above is undone here, so a failed open
					// leaves neither receiver registered.
					mHandlerThreadCompat.quit();
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException ex) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
					}catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
					}
					
					mHandlerThreadConnect.quit();
					
					lock.unlock();
					return -2;
				}catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--17--");
					mHandlerThreadCompat.quit();
					try {
						appContext.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException ex) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
					}catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
					}
					mHandlerThreadConnect.quit();
					
					lock.unlock();
					return -2;
				}
				isConnectStateReceiverRegistered = true;
			}

			/****************开启配对与连接线程***************/
			setupConnectionSuccess = false;

			mSetupConnectionThread = new ConnectThread(remoteDevice);
			
			// 取消搜索蓝牙设备
			BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");
			bluetoothAdapter.cancelDiscovery();

			BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
			
			
			// When deviceStatus is 0, bonding is skipped and the connect thread starts at once.
			if(deviceStatus == 0){ 
				BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
				
				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setMode(1);
				
			}
			else if (remoteDevice.getBondState() != BluetoothDevice.BOND_NONE) {
				bondingStarted = true;
				BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");

				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				setMode(1);
			} else//未配对，则在此处开启配对
				{
				bondingStarted = false;

				try {
					// 发起配对请求
					boolean result = ClsUtils.createBond(remoteDevice.getClass(),
							remoteDevice);

					if (result) {
						BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
						// ret is false when the 40 s wait timed out. bondCondVar is set to null
						// afterwards, and the next open creates a new one.
						boolean ret = bondCondVar.block(40 * 1000);//等待配对结果
						bondCondVar.close();
						bondCondVar = null;

						if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
						} else {
							BluetoothLog.d("BluetoothCommManager", "pairing=" + pairingInProgress+ ",block ret=" + ret+ ",creabBondCount="+ createBondCount);
							// The device is not bonded after the wait. Connecting is still tried,
							// with pairResult = 0, when no pairing is in progress and either the
							// 40 s wait timed out or createBondCount reached 6. Otherwise
							// everything registered so far is undone and -2 is returned.
							if (!pairingInProgress
									&& (!ret || createBondCount >= 6)) {
								pairResult = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
							} else {
								mHandlerThreadCompat.quit();
								try {
									appContext.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException ex) {
									BluetoothLog
											.e("BluetoothCommManager",
													"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
								}catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
								}

								if (mHandlerThreadConnect != null) {

									mHandlerThreadConnect.quit();
									mHandlerThreadConnect = null;
								} else {
									BluetoothLog
											.w("BluetoothCommManager",
													"broadcastThreadConnect=null");
								}
								
								try {
									appContext.unregisterReceiver(connectionStateReceiver);
									isConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException ex) {
									BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
								}catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
								}
								setMode(0);
								
								// 主动中断已经开启但未完成的链路建立
								if (mSetupConnectionThread  != null) {
									mSetupConnectionThread .cancel();
									Thread thread_temp = mSetupConnectionThread;
									
									try{
										thread_temp.interrupt();
									}catch(Exception e)
									{
										BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e);
									}
									mSetupConnectionThread  = null;
								}
								//等待线程终止
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								BluetoothLog.e("BluetoothCommManager",
										"opendevice--pair timeout or pinCode wrong");
								lock.unlock();
								return -2;
							}
						}
					} else {
						BluetoothLog.e("BluetoothCommManager",
								"ClsUtils.createBond fail.");
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
					}
					
					setMode(1);
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager",
							"Exception e--ClsUtils.createBond fail.");
					// If mSetupConnectionThread exists, an exception from createBond does not
					// abort the open; the connect thread is still started.
					if (mSetupConnectionThread == null) {
						BluetoothLog.e("BluetoothCommManager",
								"mSetupConnectionThread=null--5--");
						mHandlerThreadCompat.quit();
						try {
							appContext.unregisterReceiver(pairingReceiver);
						} catch (IllegalArgumentException ex) {
							BluetoothLog
									.e("BluetoothCommManager",
											"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
						}catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
						}
						
						if (mHandlerThreadConnect != null) {
							mHandlerThreadConnect.quit();
							mHandlerThreadConnect = null;
						} else {
							BluetoothLog.w("BluetoothCommManager",
									"broadcastThreadConnect=null");
						}
						
						try {
							appContext.unregisterReceiver(connectionStateReceiver);
							isConnectStateReceiverRegistered = false;
						} catch (IllegalArgumentException ex) {
							BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
						}catch (Exception e1) {
							BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
						}

						setMode(0);
						
						// 主动中断已经开启但未完成的链路建立
						if (mSetupConnectionThread  != null) {
							mSetupConnectionThread .cancel();


							Thread thread_temp = mSetupConnectionThread;
							try{
								thread_temp.interrupt();
							}catch(Exception e1)
							{
								BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
							}
							mSetupConnectionThread  = null;
						}

						//等待线程终止
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						BluetoothLog
								.e("BluetoothCommManager",
										"opendevice--mSetupConnectionThread=null,return -2");
						lock.unlock();
						return -2;
					}

					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					setMode(1);

				}
			}
			
			// 超时或者连接成功时释放
			long startTime = System.currentTimeMillis(); // 返回毫秒，表示当前时间的long型值
			// Waits up to connectTimeoutSeconds * 1000 ms, so the default 60 gives 60000 ms. The
			// product is an int, so connectTimeoutSeconds must stay below 2147484 or it overflows.
			connectCondVar.block(connectTimeoutSeconds * 1000);  //等待配对连接结果
			connectCondVar.close();

			long TimeSpan = System.currentTimeMillis() - startTime;
			connectWaiting = false;

			// The pairing receiver is only needed until the wait ends, so it is removed on both
			// outcomes. connectionStateReceiver stays registered after success so ACL disconnects
			// are still reported.
			mHandlerThreadCompat.quit();
			try {
				appContext.unregisterReceiver(pairingReceiver);
			} catch (IllegalArgumentException ex) {
				BluetoothLog
						.e("BluetoothCommManager",
								"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
			}catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--47--");
			}
			
			if (setupConnectionSuccess) {// 连接成功
				// userBreak is checked after a successful setup, so a break requested during the
				// wait wins and the new link is closed again.
				if (userBreak) {
					BluetoothLog.e("BluetoothCommManager",
							"connecting bluetooth failed,beacuse user BreakOpenProcess--5");
					closeResourceInner();
					lock.unlock();
					return -2;
				}
				// 创建读写控制线程与拆包线程
				BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
				// The control and unpack threads are started before connected is set to true, and
				// there is a 100 ms pause in between.
				ctrlThread = new CtrlThread(null);
				ctrlThread.start();

				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackDataThread(null);
				unpackThread.start();
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
					 
				connected = true;
				calibrating = false;
				linkEstablished = true;
				setMode(2);
				
				 
				// The setup thread reference is dropped on success so a later close does not
				// cancel it.
				mSetupConnectionThread = null;
				BluetoothLog.e("BluetoothCommManager",
						"connecting bluetooth success");
				lock.unlock();

				return 0;
				// 连接失败
			} else {
				BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + setupConnectionSuccess);
				
				if (mHandlerThreadConnect != null) {

					mHandlerThreadConnect.quit();
					mHandlerThreadConnect = null;
				} else {
					BluetoothLog.w("BluetoothCommManager",
							"broadcastThreadConnect=null");
				}

				try {
					appContext.unregisterReceiver(connectionStateReceiver);
					isConnectStateReceiverRegistered = false;
				} catch (IllegalArgumentException ex) {
					BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
				}catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--48--");
				}
				mSetupConnectionFailed = true;
				setMode(0);
				
				if (mSetupConnectionThread != null) {
					// cancel4() runs on its own thread and is awaited for at most 10 s through
					// ackCondition. A cancel that hangs therefore cannot hold up this call, which
					// still owns the lock.
					new Thread() {
						@Override
						public void run()  
						{
							mSetupConnectionThread.cancel();
							ackCondition.open();//唤醒
						};
					}.start();
					//等待线程被取消，但要设置超时
					ackCondition.block(10*1000);
					ackCondition.close();


					// 主动中断已经开启但未完成的链路建立

					Thread thread_temp = mSetupConnectionThread;
					try{
						thread_temp.interrupt();
					}catch(Exception e1)
					{
						BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
					}
					mSetupConnectionThread  = null;
				}

				//等待线程终止
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				BluetoothLog.e("BluetoothCommManager",
						"connecting bluetooth failed");
				lock.unlock();
				// The 59000 ms threshold is fixed. It tells a wait that used up the default 60 s
				// timeout (-3) from an earlier failure (-2). If connectTimeoutSeconds is set below
				// 60, a timeout returns -2.
				if(TimeSpan > 59*1000){
				return -3;
				}
				else{
					return -2;
				}
			}
		}
	}

	
	
	@Override
	public int exchangeData3(List<Byte> data, long millis) {
		// Uses the callback stored by openDevice2; it is null until a device has been opened.
		return exchangeData2(data, millis, callback);
	}

	/**
	 * Sends data as one 'D' frame and returns at once: the control thread then waits for the
	 * reader's ACK (ackTimeout, resent up to three times) and for its reply frame (timeout ms),
	 * and reports to the callback: onSendOk, then onReceive or onTimeout / onError. Returns 0, or
	 * -1 when no device is open.
	 */
	@Override
	public int exchangeData2(List<Byte> data, long timeout, CommCallback callback) {
		lock.lock();
		if (!connected || dataWriter == null || commHandler == null) {
			lock.unlock();
			return -1;
		}
		this.callback = callback;
		lastSendData = new CommData((byte) 0x44, new ArrayList<Byte>(data));
		resendCount = 0;
		wrongAckCount = 0;
		isSend = true;
		setMode(3);
		sendFrame(lastSendData);
		ackTimer = new Timer();
		ackTimer.schedule(new WaitAckTimeoutTask(null), ackTimeout);
		// the last send's timer still runs if it got no reply (a download block is done at its ACK)
		if (dataTimer != null) {
			dataTimer.cancel();
		}
		dataTimer = new Timer();
		dataTimer.schedule(new WaitDataTimeoutTask(null), timeout);
		lock.unlock();
		return 0;
	}

	/**
	 * Opens the reader as openDevice2 does; no open parameter is read from atsParam yet.
	 */
	@Override
	public int openDevice3(String btdevice, CommRequest atsParam, CommCallback callback, CommunicationMode mode) {
		return openDevice2(btdevice, callback, mode);
	}

	/**
	 * Cancels a running exchange: sends a 'C' frame; the control thread reports "Cancel success"
	 * (onError 12) when the reader ACKs it, or resends it and then reports "Cancel failed" (13).
	 */
	@Override
	public void cancel2() {
		lock.lock();
		if (mode == 3 || mode == 4) {
			if (dataTimer != null) {
				dataTimer.cancel();
				dataTimer = null;
			}
			if (ackTimer != null) {
				ackTimer.cancel();
			}
			cancelRetryCount = 0;
			setMode(5);
			sendFrame(new CommData((byte) 0x43, null));
			ackTimer = new Timer();
			ackTimer.schedule(new WaitAckTimeoutTask(null), ackTimeout);
		}
		lock.unlock();
	}

    public int mode;

    // 完成标识
    public boolean idle = true;

    // 缓冲区
    public List<Byte> sendBuffer = new ArrayList<Byte>();

    private static final int TYPE_AREAINFO = 0;

    private static final int TYPE_UNIMAGE = 1;

    private static final int TYPE_PKG = 2;

    private static final int TYPE_NEWMKSK = 4;

    private static final int TYPE_UDKEY = 5;

    private static final int TYPE_UDHASH = 6;

    private static final int TYPE_OTAPOINTUDISK = 7;

    private static final int TYPE_OTAPOINTICISK = 8;

    private static final int TYPE_OTAPOINTIC = 9;

    private static final int TYPE_TDKEY = 50;

    protected static final int STATUS_NOT_ALIVE = -11;

    public static final int ERROR_CONNECT_TIMEOUT = -3;

    public static final int ERROR_DOWNLOAD_FAILED = -100;

    public int progressTotal = 0;

    public int frameOffset = 0;

    public boolean frameOffsetEnabled = false;

    public int totalFrames = 0;

    /*
     * Description: 封装好的API--下载数据 Param: [byte[] dataBuffer] 需要下载的文件数据
     * [type int] 下载数据的类型 [length int] 数据的总长度 Return: [int] 0: 下载成功
     * !0: 下载失败
     */
    public final int downloadData(byte[] dataBuffer, int type, int length) {
        // Sequence: type handshake, wait for the reply, CRC and length handshake, wait for the
        // reply, then 4096-byte frames in 1024-byte packets, each answered before the next. Every
        // failure returns -1 with the flags reset and downloadState set to DOWNLOAD_END.
        int ret;
        LogHelper.info(new StringBuilder(LogContext.getPrefix()), "begin,type=", type, TAG);
        downloadState = DownloadState.DOWNLOAD_START;
        idle = false;
        sending = false;
        receiveCount = 0;
        byte rcv_CRC16_hi = 0;
        byte rcv_CRC16_low = 0;
        int rcvFrameno = 0;
        byte data_CRC16_hi = 0;
        byte data_CRC16_low = 0;
        int totalFrame = 0;
        int sendleft = 0;
        // Zeroing removes bytes from an earlier reply, so a stale 0x50 cannot pass the handshake
        // check.
        for (int i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0x0;
        }
        sendBuffer.clear();
        // The first message is a marker byte plus one byte per type. An unknown type (including 3)
        // fails before anything is sent.
        sendBuffer.add((byte) 0x50);
        if(type == TYPE_AREAINFO){
            sendBuffer.add((byte)0x43);
        }else if(type == TYPE_UNIMAGE){
            sendBuffer.add((byte)0x55);
        }else if(type == TYPE_PKG){
            sendBuffer.add((byte)0x50);
        }else if(type == TYPE_NEWMKSK){
            sendBuffer.add((byte)0x44);
        }else if(type == TYPE_UDKEY){
            sendBuffer.add((byte)0x47);
        }else if(type == TYPE_UDHASH){
            sendBuffer.add((byte)0x48);
        }else if(type == TYPE_OTAPOINTUDISK){
            sendBuffer.add((byte)0x4F);
        }else if(type == TYPE_OTAPOINTICISK){
            sendBuffer.add((byte)0x51);
        }else if(type == TYPE_OTAPOINTIC){
            sendBuffer.add((byte)0x49);
        }else if(type == TYPE_TDKEY){
            sendBuffer.add((byte)0x4E);
        }else {
            LogHelper.error(new StringBuilder(LogContext.getPrefix()), "no surport type", TAG);
            sendBuffer.clear();
            downloading = false;
            sending = false;
            receiveCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            // Callbacks run on a new thread, and downloadCallback is read when that thread runs.
            // The cast means a listener that is not a DeviceController.DownloadHandler throws
            // ClassCastException on that thread, not in the caller.
            new Thread() {
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        listener.onDownloadError(-1);
                    }
                }
            }.start();
            return -1;
        }

        idle = true;
        if (exchangeData3(sendBuffer,5000L) < 0) {
            LogHelper.error(new StringBuilder(LogContext.getPrefix()), "downloadSendData failed", TAG);
            sendBuffer.clear();
            downloading = false;
            sending = false;
            receiveCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        int code;
                        // A failed send is reported as STATUS_NOT_ALIVE when not connected, else
                        // as ERROR_CONNECT_TIMEOUT.
                        if (!connected) {
                            code = STATUS_NOT_ALIVE;
                        } else {
                            code = ERROR_CONNECT_TIMEOUT;
                        }
                        listener.onDownloadError(code);
                    }
                }
            }.start();
            return -1;
        }
        LogHelper.warn(new StringBuilder(LogContext.getPrefix()), "mDownLoadCondition block", TAG);
        // ConditionVariable.block returns at once if the condition is already open, or after 10 s
        // with no signal. close() resets it, so the next wait needs a fresh open. On a timeout
        // downloadState is left unchanged (e.g. DOWNLOAD_START), which falls into the default
        // branch.
        downloadCondition.block(10000L);
        downloadCondition.close();
        BluetoothLog.w(TAG, LogContext.getPrefix()+"mDownLoadCondition close");
        BluetoothLog.w(TAG, LogContext.getPrefix()+"mDownloadState=" + downloadState);

        // Only DOWNLOAD_RECEIVE continues; every other state resets the flags and reports
        // ERROR_CONNECT_TIMEOUT.
        if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {

        }else{
            switch (downloadState) {
                case DOWNLOAD_TIMEOUT:
                    LogHelper.error(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_TIMEOUT", TAG);
                    sendBuffer.clear();
                    downloading = false;
                    sending = false;
                    receiveCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                case DOWNLOAD_ERROR:
                    LogHelper.error(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_ERROR", TAG);
                    sendBuffer.clear();
                    downloading = false;
                    sending = false;
                    receiveCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                default:
                    LogHelper.error(new StringBuilder(LogContext.getPrefix()), "default--DOWNLOAD_ERROR", TAG);
                    sendBuffer.clear();
                    downloading = false;
                    sending = false;
                    receiveCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
            }
        }

        byte tmprcv = receiveBuffer[0];
        // Handshake reply layout: byte 0 marker, bytes 1-2 CRC high/low, bytes 3-4 frame number.
        if (tmprcv == 0X50)
        {
            byte b1 = receiveBuffer[1];
            byte b2 = receiveBuffer[2];
            // The mask drops the sign extension of the byte. Example: byte 0x81 is -127, and
            // -127*256 & 0xFF00 gives 0x8100. Bytes 3 and 4 form a big-endian frame number.
            int b3 = (receiveBuffer[3] * 256) & 0x0000FF00;
            int b4 = receiveBuffer[4] & 0x000000FF;
            rcvFrameno = b3 + b4;
            // A reported frame number of 65535 is treated as 0, so any resume starts from the
            // first frame.
            if (rcvFrameno == 65535) {
                rcvFrameno = 0;
            }
            rcv_CRC16_hi = b1;
            rcv_CRC16_low = b2;
            StringBuilder builder = new StringBuilder(LogContext.getPrefix());
            LogHelper.append(builder, "rcv_CRC16_hi = ", b1, ",rcv_CRC16_low=", b2);
            LogHelper.info(builder, ",rcvFrameno=", rcvFrameno, TAG);
        }else{
            LogHelper.warn(new StringBuilder(LogContext.getPrefix()), "hand shake failed,tmprcv!=0x50", TAG);
            sendBuffer.clear();
            downloading = false;
            sending = false;
            receiveCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        listener.onDownloadError(ERROR_CONNECT_TIMEOUT);
                    }
                }
            }.start();
            return -1;
        }

        sendBuffer.clear();
        // Only 7 bytes are used: marker, CRC high, CRC low, then 4 length bytes.
        byte[] buffer = new byte[20];
        buffer[0] = 0x06;
        CRC16 crc = new CRC16();
        short crcvalue = crc.getCrc(dataBuffer);
        data_CRC16_low = (byte) (crcvalue & 0xff);
        data_CRC16_hi = (byte) (0xff & (crcvalue >> 8));
        LogHelper.error(new StringBuilder(LogContext.getPrefix()).append("data_CRC16 = ")
                .append(crcvalue & 0xFFFF)
                .append(",data_CRC16_hi=").append(data_CRC16_hi & 0xff)
                .append(",data_CRC16_low="), data_CRC16_low & 0xff, TAG);
        // Compares the CRC of dataBuffer with the CRC the device reported. After the merge below,
        // b1 is true if either byte differs; b2 keeps only the low-byte result.
        boolean b2 = (data_CRC16_low != rcv_CRC16_low);
        boolean b1 = (data_CRC16_hi != rcv_CRC16_hi);

        if (b1 || b2) {
            b1 = true;
        } else {
            b1 = false;
        }
        buffer[1] = data_CRC16_hi;
        buffer[2] = data_CRC16_low;

        // Frames are 4096 bytes, rounded up. Example: 10000 bytes gives 3 frames. A length of 0
        // gives 0 frames, so the data loop does not run and the method returns 0.
        totalFrame = (length + 4096 - 1) / 4096;
        StringBuilder sizeBuilder = new StringBuilder(LogContext.getPrefix());
        LogHelper.append(sizeBuilder, "size = ", length, ",totalframe=", totalFrame);
        LogHelper.info(sizeBuilder, ",rcvFrameno=", rcvFrameno, TAG);
        // Length is written big-endian into bytes 3..6. Example: 10000 = 0x00002710 gives 00 00 27
        // 10.
        int b4 = length & 0XFF000000;
        b4 = b4 >>> 24;
        int b3 = length & 0X00FF0000;
        b3 = b3 >>> 16;
        int b2_ = length & 0X0000FF00;
        b2_ = b2_ >>> 8;
        int b1_ = length & 0X000000FF;

        buffer[3] = (byte) b4;
        buffer[4] = (byte) b3;
        buffer[5] = (byte) b2_;
        buffer[6] = (byte) b1_;
        for (int k = 0; k < 7; k++) {
            sendBuffer.add(buffer[k]);
        }

        idle = true;
        if (exchangeData3(sendBuffer, 5000L) < 0) {
            sendBuffer.clear();
            downloading = false;
            sending = false;
            receiveCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        int code;
                        if (!connected) {
                            code = STATUS_NOT_ALIVE;
                        } else {
                            code = ERROR_CONNECT_TIMEOUT;
                        }
                        listener.onDownloadError(code);
                    }
                }
            }.start();
            return -1;
        }

        LogHelper.warn(new StringBuilder(LogContext.getPrefix()), "mDownLoadCondition block", TAG);
        downloadCondition.block(10000L);
        downloadCondition.close();
        BluetoothLog.w(TAG, LogContext.getPrefix()+"mDownLoadCondition close");

        BluetoothLog.w(TAG, LogContext.getPrefix()+"mDownloadState=" + downloadState);
        // downloadState is not reset between the two handshake waits, so DOWNLOAD_RECEIVE here may
        // be left over from the first reply. The first-byte check below then decides.
        if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {

        }else {
            switch (downloadState) {
                case DOWNLOAD_TIMEOUT:
                    LogHelper.error(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_TIMEOUT", TAG);
                    sendBuffer.clear();
                    downloading = false;
                    sending = false;
                    receiveCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                case DOWNLOAD_ERROR:
                    LogHelper.error(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_ERROR", TAG);
                    sendBuffer.clear();
                    downloading = false;
                    sending = false;
                    receiveCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                default:
                    LogHelper.error(new StringBuilder(LogContext.getPrefix()), "default--DOWNLOAD_ERROR", TAG);
                    sendBuffer.clear();
                    downloading = false;
                    sending = false;
                    receiveCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
            }
        }

        if (receiveBuffer[0] != 0x6) {
            LogHelper.warn(new StringBuilder(LogContext.getPrefix()),
                    "hand shake failed,tmprcv!=0x06", TAG);
            sendBuffer.clear();
            downloading = false;
            sending = false;
            receiveCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        listener
                                .onDownloadError(ERROR_CONNECT_TIMEOUT);
                    }
                }
            }.start();
            return -1;
        }

        try {

            // Pause between the length handshake and the first data packet. An interrupt here
            // aborts with ERROR_DOWNLOAD_FAILED.
            Thread.sleep(100);
        } catch (InterruptedException e) {

            e.printStackTrace();
            LogHelper.warn(new StringBuilder(LogContext.getPrefix()), "downLoad IOException", TAG);
            sendBuffer.clear();
            downloading = false;
            sending = false;
            receiveCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new Thread() {
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        listener.onDownloadError(ERROR_DOWNLOAD_FAILED);
                    }
                }
            }.start();
            return -1;
        }
        byte sendFirmwareBuffer[] = new byte[1024];
        // 4 header bytes plus up to 1024 data bytes.
        byte sendpkg[] = new byte[1028];
        int sendLen = 0;
        int sendLefted = length;
        int i;
        for (i = 0; i < totalFrame; i++) {
            StringBuilder frameBuilder = new StringBuilder(LogContext.getPrefix());
            LogHelper.append(frameBuilder, "totalFrame=", totalFrame, ",rcvFrameno=", rcvFrameno);
            LogHelper.info(frameBuilder, ",i=", i, TAG);
            for (int h = 0; h < 4096; h += 1024) {
                sending = true;
                // Packets carry at most 1024 bytes. Once the data runs out, sendleft becomes 0.
                if (sendLefted > 1024) {
                    sendleft = 1024;
                } else {
                    sendleft = sendLefted;
                }
                StringBuilder packetBuilder = new StringBuilder(LogContext.getPrefix());
                LogHelper.append(packetBuilder, "h=", 0, ",sendLen=", sendLen);
                LogHelper.info(packetBuilder, ",sendLeft=", sendLefted, TAG);
                int len;

                // The copy and the sendLen advance happen even for frames that are skipped, so
                // each frame's data offset stays i*4096 whether or not earlier frames were sent.
                for (len = 0; len < sendleft; len++) {
                    sendFirmwareBuffer[len] = dataBuffer[len+sendLen];
                }

                sendLen += len;
                sendLefted = length - sendLen;
                // A frame goes out when the CRCs differ (full send) or when its index has reached
                // the device's reported frame number (resume). Empty trailing packets (len 0) are
                // never sent.
                if ((b1 || (i >= rcvFrameno))&&len>0) {
                    // The frame index takes two bytes, so it only fits while the index is below
                    // 65536, i.e. lengths up to 65536*4096 bytes.
                    sendpkg[0] = (byte) (i / 256);
                    sendpkg[1] = (byte) (i % 256);
                    // Byte 2 is 1 on the last packet of a frame: always on the fourth (h == 3072),
                    // or earlier when the packet is short or no data is left. Example: length
                    // 10000 leaves 1808 bytes in frame 2, sent as 1024 (flag 0, 784 left) and 784
                    // (flag 1); the two remaining slots have len 0 and are skipped.
                    if (h == 3072) {
                        sendpkg[2] = 1;
                    } else {
                        if(len>=1024){
                            if(sendLefted>=1){
                                sendpkg[2] = 0;
                            }else{
                                sendpkg[2] = 1;
                            }
                        }else{
                            sendpkg[2] = 1;
                        }

                    }
                    sendpkg[3] = 0;
                    System.arraycopy(sendFirmwareBuffer, 0, sendpkg, 4, len);
                    sendBuffer.clear();
                    for (int n = 0; n < 4+len; n++) {
                        sendBuffer.add(sendpkg[n]);
                    }
                    idle = false;
                    // Data packets use a 1 s send timeout; handshake sends use 5 s. Each reply is
                    // still waited on for up to 10 s.
                    if (exchangeData3(sendBuffer, 1000L) < 0) {
                        LogHelper.warn(new StringBuilder(LogContext.getPrefix()), "downloadSendData failed", TAG);
                        sendBuffer.clear();
                        downloading = false;
                        sending = false;
                        receiveCount = 0;
                        idle = true;
                        // If the state is already DOWNLOAD_ERROR, this path returns -1 without
                        // posting onDownloadError.
                        if (downloadState == DownloadState.DOWNLOAD_ERROR) {
                            downloadState = DownloadState.DOWNLOAD_END;
                            return -1;
                        }
                        downloadState = DownloadState.DOWNLOAD_END;
                        new Thread() {
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    int code;
                                    if (!connected) {
                                        code = STATUS_NOT_ALIVE;
                                    } else {
                                        code = ERROR_DOWNLOAD_FAILED;
                                    }
                                    listener.onDownloadError(code);
                                }
                            }
                        }.start();
                        return -1;
                    }
                    LogHelper.warn(new StringBuilder(LogContext.getPrefix()), "mDownLoadCondition block", TAG);
                    downloadCondition.block(10000L);
                    downloadCondition.close();
                    BluetoothLog.w(TAG, LogContext.getPrefix()+"mDownLoadCondition close");
                    BluetoothLog.w(TAG, LogContext.getPrefix()+"mDownloadState=" + downloadState);
                    // Each packet must be answered with DOWNLOAD_SEND_OK. Failures inside the data
                    // loop post no onDownloadError; the caller only sees -1.
                    if (downloadState == DownloadState.DOWNLOAD_SEND_OK) {
                    }else {
                        switch (downloadState) {
                            case DOWNLOAD_TIMEOUT:
                                LogHelper.error(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_TIMEOUT", TAG);
                                sendBuffer.clear();
                                downloading = false;
                                sending = false;
                                receiveCount = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                return -1;
                            case DOWNLOAD_ERROR:
                                LogHelper.error(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_ERROR", TAG);
                                sendBuffer.clear();
                                downloading = false;
                                sending = false;
                                receiveCount = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                return -1;
                            default:
                                LogHelper.error(new StringBuilder(LogContext.getPrefix()), "default--DOWNLOAD_ERROR", TAG);
                                sendBuffer.clear();
                                downloading = false;
                                sending = false;
                                receiveCount = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                return -1;
                        }
                    }
                }
            }
            // Progress is posted only for frames that were actually sent. currentFrame and
            // totalFrames are fields read when the posted thread runs, so they show the values
            // current at that time.
            if (((b2 | b1)) || (i >= rcvFrameno)) {
                frameIndex = i;
                // With frameOffsetEnabled, progress is frameOffset + frame + 1 out of
                // progressTotal; otherwise it is frame + 1 out of this file's frame count.
                if (frameOffsetEnabled) {
                    totalFrames = frameOffset;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener.onDownloadProgress(frameIndex
                                        + 1 + totalFrames, progressTotal);
                            }
                        }
                    }.start();
                } else {
                    totalFrames = totalFrame;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                listener.onDownloadProgress(frameIndex
                                        + 1, totalFrames);
                            }
                        }
                    }.start();
                }
            }
        }
        // The loop only ends normally with i == totalFrame, so reaching here returns 0.
        if (i == totalFrame) {
            ret = 0;
        } else {
            ret = -1;
        }
        return ret;
    }

    public void breakOpenProcess() {
        BluetoothLog.w(TAG, "breakOpenProcess");
        userBreak = true;
        // The cancel runs on its own thread, and connectThread is read when that thread runs, not
        // when it is started. userBreak is set first either way.
        if (connectThread != null) {
            new Thread() {
                @Override
                public void run() {
                    connectThread.cancel();
                    connectThread = null;
                }
            }.start();
        }
    }

    public final void setMode(int m) {
        mode = m;
    }

    public final void setAppContext(Context context){
        appContext = context;
    }

    @Override
    public void setCallback(CommCallback callback) {
        this.callback = callback;
    }

	public DownloadCallback pendingCallback = null;

    @Override
	public void setParameter(final String filePath, DownloadCallback dlCB) {
		LogHelper.log(new StringBuilder(LogContext.logPrefix()), "downLoad(path, dlCB) begin",
				"BluetoothCommManager");
		pendingCallback = dlCB;
		cancelled = false;
		if (!connected) {
			LogHelper.logError(new StringBuilder(LogContext.logPrefix()), "Device is not open",
					"BluetoothCommManager");
			sendBuffer.clear();
			downloading = false;
			sending = false;
			receiveCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			(new Thread() {
				@Override
				public void run() {
					// This reads pendingCallback, not downloadCallback, because downloadCallback
					// is set only after these checks. The field is read when the thread runs, so a
					// newer call can replace it first.
					DownloadCallback callback = pendingCallback;
					if (callback != null) {
						callback.onDownloadError(-6);
					}
				}
			}).start();
			return;
		}
		
		
		if (downloading) {

			BluetoothLog.e("BluetoothCommManager", LogContext.logPrefix()+"is downloading state,you cann't download again");
			(new Thread() {
				@Override
				public void run() {
					// Reports -7 to the new caller, but leaves the running download's fields and
					// callback untouched.
					DownloadCallback callback = pendingCallback;
					if (callback != null) {
						callback.onDownloadError(-7);
					}
				}
			}).start();
			return;	
		}
		// Each download gets a fresh condition, so an earlier open state cannot release this wait.
		this.downloadCondition = new ConditionVariable();
		downloadCallback = dlCB;
		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		idle = false;
		sending = false;
		receiveCount = 0;
		BluetoothLog.w("BluetoothCommManager", LogContext.logPrefix()+"filePath="+filePath);
		// When ready is false, no probe is sent and the old protocol starts directly.
		if (!ready) {
			BluetoothLog.w("BluetoothCommManager", LogContext.logPrefix()+"bAbroadVersion=false,old protocal");
			downloadFile( filePath,  dlCB);
			
		} else {
			// Probe the device with 0x80; the reply selects the protocol, a timeout falls back to the old one
			sendBuffer.clear();
			sendBuffer.add((byte)0x80);
			sending = false;
			idle = true;
			receiveCount = 0;
			// Zeroing the buffer keeps bytes from an earlier exchange from passing the reply check
			// below.
			for (int i = 0; i < receiveBuffer.length; i++) {
				receiveBuffer[i] = 0;
			}
			// A negative result ends the download. It reports -11 if the link is down by then,
			// otherwise -3.
			if (exchangeData3(sendBuffer,2000) < 0) {
				LogHelper.log(new StringBuilder(LogContext.logPrefix()), "downloadSendData failed",
						"BluetoothCommManager");
				sendBuffer.clear();
				downloading = false;
				sending = false;
				receiveCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				(new Thread() {
					@Override
					public void run() {
						DownloadCallback callback = downloadCallback;
						if (callback != null) {
							if (!connected) {
								callback.onDownloadError(-11);
							}else{
								callback.onDownloadError(-3);
							}
						}
					}
				}).start();
				return;
			}

			LogHelper.log(new StringBuilder(LogContext.logPrefix()), "mDownLoadCondition block",
					"BluetoothCommManager");
			// Waits at most 10000 ms. If downloadState is still DOWNLOAD_START afterwards, the
			// default branch below reports -3.
			downloadCondition.block(10000);
			// Closing it makes any later block on this condition wait again, instead of passing
			// through at once.
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", LogContext.logPrefix()+"mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", LogContext.logPrefix()+"mDownloadState="+downloadState);
			
			if(downloadState == DownloadState.DOWNLOAD_RECEIVE){
				// A reply shorter than two bytes is treated as an error and reported as -3.
				if (receiveCount >= 2) {
					// The probe reply is accepted when either its first byte is 0x80 or its second
					// is 0x01, so one matching byte is enough.
					if ((receiveBuffer[0] == (byte) 0x80)
							|| (receiveBuffer[1] == (byte) 0x01)) {
						downloadFile( filePath,  dlCB);
					} else {
						LogHelper.logError(new StringBuilder(LogContext.logPrefix()),
								"(tmprcv1!=0x80)&&(tmprcv2!=0x01)", "BluetoothCommManager");
						sendBuffer.clear();
						downloading = false;
						sending = false;
						receiveCount = 0;
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;
						(new Thread() {
							@Override
							public void run() {
								DownloadCallback callback = downloadCallback;
								if (callback != null) {
									callback.onDownloadError(-3);
								}
							}
						}).start();
						return;
					}
				}
				else {
					LogHelper.logError(new StringBuilder(LogContext.logPrefix()), "downloadRcvLen==0",
							"BluetoothCommManager");
					sendBuffer.clear();
					downloading = false;
					sending = false;
					receiveCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					(new Thread() {
						@Override
						public void run() {
							DownloadCallback callback = downloadCallback;
							if (callback != null) {
								callback.onDownloadError(-3);
							}
						}
					}).start();
					return;
				}
			}else{
				
				switch (downloadState) {
				// No reply within the wait falls back to the old protocol rather than failing.
				case DOWNLOAD_TIMEOUT:
				{
					BluetoothLog.e("BluetoothCommManager", LogContext.logPrefix()+"old protocal");
					downloadFile( filePath,  dlCB);
				}
					break;
				case DOWNLOAD_ERROR:
					LogHelper.logError(new StringBuilder(LogContext.logPrefix()), "DOWNLOAD_ERROR",
							"BluetoothCommManager");
					sendBuffer.clear();
					downloading = false;
					sending = false;
					receiveCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					(new Thread() {
						@Override
						public void run() {
							DownloadCallback callback = downloadCallback;
							if (callback != null) {
								callback.onDownloadError(-3);
							}
						}
					}).start();
					return;
			
				default:
					LogHelper.logError(new StringBuilder(LogContext.logPrefix()),
							"default--DOWNLOAD_ERROR", "BluetoothCommManager");
					sendBuffer.clear();
					downloading = false;
					sending = false;
					receiveCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					(new Thread() {
						@Override
						public void run() {
							DownloadCallback callback = downloadCallback;
							if (callback != null) {
								callback.onDownloadError(-3);
							}
						}
					}).start();
					return;
				}
				
					
			}
		}
	}

	/**
	 * The values are stored as given, with no check that rssiMin is below rssiMax.
	 */
	public synchronized void setRange(short rssiMin, short rssiMax) {
		errorCode = rssiMin;
		maxRssi = rssiMax;
	}

	public short m_errorCode = -32768;

	/*
	 * 0: detect the file type from the file header, 1: UNS file
	 */
	public int fileType = 0;

	/*
	 * Number of bytes received
	 */
	public int rxLength = 0;

	public boolean isDownloading = false;

	public byte[] ackBytes = new byte[] { (byte) 0x60, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55 };

	/**
	 * Blocks the calling thread for the whole transfer, waiting up to 10 s after each handshake
	 * frame. Every return resets sendBuffer, downloading, sending, rxLength and idle and leaves
	 * downloadState at DOWNLOAD_END. Only some exits also report through the callback: a failed
	 * handshake wait or a failed file transfer returns without one.
	 */
	public final void download(final byte data[], DownloadCallback callback) {
		// Kept separately because downloadCallback is only assigned below. The not-connected error
		// must reach the callback of this call, not one left from an earlier download.
		pendingCallback = callback;

		if (!connected) {
			LogHelper.logText(new StringBuilder(LogContext.prefix()),
					" Device is not open", TAG);
			sendBuffer.clear();
			downloading = false;
			sending = false;
			rxLength = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			new Thread() {
				public void run() {
					DownloadCallback callback = (DownloadCallback) pendingCallback;
					if (callback != null)
						callback.onDownloadError(-6);
				}
			}.start();

			return;
		}

		downloadCallback = callback;
		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		idle = false;
		sending = false;
		rxLength = 0;

		// Clears bytes left from an earlier exchange; rxLength is reset to match.
		for (int n = 0; n < receiveBuffer.length; ++n) {
			receiveBuffer[n] = 0;
		}

		int totalLength = data.length;

		// Recognition file type
		int filetype = -1;
		byte tempByte[] = new byte[16];
		String byteString = "UTF-8";
		String fileTypeString;

		if (fileType == 0) {

			// The type is read from the first 16 bytes; shorter data aborts with -1 before
			// anything is sent.
			if (totalLength < tempByte.length) {
				BluetoothLog.e(TAG, new StringBuilder(
						LogContext.prefix())
						.append("no surport type").toString());
				abortDownload(-1);
				return;
			}

			for (int i = 0; i < 16; i++) {
				tempByte[i] = data[i];
			}
			try {
				// UTF-8 is a standard charset on every Java platform, so the catch below is not
				// expected to run. If it did, filetype stays -1 and the data is sent as a single
				// non-UNS file.
				fileTypeString = new String(tempByte,
						new String(byteString));

				BluetoothLog.w(TAG, new StringBuilder(
						LogContext.prefix()).append(
								"fileTypeString=").append(fileTypeString)
						.toString());

				// The first matching tag wins, so the order of these checks decides the type of a
				// header that contains more than one tag.
				if (fileTypeString.contains("CTRL")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is CTRL file").toString());
					filetype = 0;

				} else if (fileTypeString.contains("USER")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is USER file").toString());
					filetype = 1;

				} else if (fileTypeString.contains("PAR")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is PARA file").toString());
					filetype = 2;
				} else if (fileTypeString.contains("LANDI-UNS")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is UNS file").toString());
					filetype = 3;
				} else if (fileTypeString.contains("FONT")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is FONT file").toString());
					filetype = 4;

				} else if (fileTypeString.contains("USCFG")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is USCFG file").toString());
					filetype = 5;

				} else if (fileTypeString.contains("DBCFG")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is DBCFG file").toString());
					filetype = 6;

				} else if (fileTypeString.contains("PMPT")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is PROMPT file").toString());
					filetype = 7;

				} else if (fileTypeString.contains("BTFW")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is BTFW file").toString());
					filetype = 8;

				} else if (fileTypeString.contains("GM")) {
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append(
									"file is GM file").toString());
					filetype = 9;
				} else {// unsupported file type

					BluetoothLog.e(TAG, new StringBuilder(
							LogContext.prefix())
							.append("no surport type").toString());
					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						public void run() {
							DownloadCallback callback = (DownloadCallback) downloadCallback;
							if (callback != null)
								callback.onDownloadError(-1);
						}
					}.start();
					return;
				}
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
				LogHelper.logText(
						new StringBuilder(LogContext.prefix()),
						"download:UnsupportedEncodingException", TAG);
				// unable to interpret file type
				filetype = -1;
			}

		} else if (fileType == 1) {
			// Skips tag detection. 50 is not 3, so the data goes through the single-file branch
			// below.
			filetype = 50;

		} else {
			// unable to interpret file type
			filetype = -1;
		}

		int fileNum;
		int i;

		// Only a LANDI-UNS header leads to the multi-file path. Every other filetype, including -1
		// and 50, is sent as one file.
		if (filetype == 3) {
			isDownloading = true;

			int m, fileOffset, fileLen;

			// Header: bytes 16-17 hold the CRC, bytes 18-19 the file count;
			// the file table starts at offset 128 with 32 bytes per entry
			if (totalLength < 20) {
				LogHelper.logText(
						new StringBuilder(LogContext.prefix()),
						"uns header too short", TAG);
				abortDownload(-13);
				return;
			}

			// The stored CRC is read low byte first, but the start frame below sends it high byte
			// first.
			byte uns_CRC16_low = data[16];
			byte uns_CRC16_hi = data[17];
			fileNum = ((int) data[18]) & 0xff;

			// The file count is 16 bits, low byte first; the 0xff and 0xff00 masks undo sign
			// extension. Example: data[18] = 0x03 and data[19] = (byte) 0x80 give 3 + 0x8000 =
			// 32771.
			int tmep = ((int) data[19]) * 256 & 0xff00;

			fileNum += tmep;

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(
							"rawFileData[16]=").append(data[16])
					.append(",rawFileData[17]=").append(data[17])
					.append(",rawFileData[18]=").append(data[18])
					.append(",rawFileData[19]=").append(data[19]).toString());

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(
							"((int)rawFileData[18])&0xff=").append(
							data[18] & 0xff).toString());

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append("fileNum=")
					.append(fileNum).toString());

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(
							"uns_CRC16_hi=").append(uns_CRC16_hi).append(
									",uns_CRC16_low=").append(uns_CRC16_low).toString());

			// Extract file content
			byte[] rawData1 = new byte[totalLength - 18];
			for (int j = 18; j < totalLength; j++) {
				rawData1[j - 18] = data[j];
			}

			// file CRC check
			CRC16 crc = new CRC16();

			// The CRC covers everything from byte 18 to the end: the file count, the file table
			// and the file contents. It excludes the first 16 header bytes and the CRC bytes
			// themselves.
			short uns_CRC16 = crc.getCrc(rawData1);
			byte cac_uns_CRC16_low = (byte) (uns_CRC16 & 0x00ff);
			byte cac_uns_CRC16_hi = (byte) ((uns_CRC16 >> 8) & 0xff);

			LogHelper.logNumber(
					new StringBuilder(LogContext.prefix())
							.append("cac_uns_CRC16_hi=").append(
									cac_uns_CRC16_hi & 0xff).append(
									",cac_uns_CRC16_low=").append(
									cac_uns_CRC16_low & 0xff).append(
									",cac_uns_CRC16="), uns_CRC16 & 0xffff,
					TAG);

			if ((cac_uns_CRC16_low != uns_CRC16_low)
					|| (cac_uns_CRC16_hi != uns_CRC16_hi)) {
				LogHelper.logText(
						new StringBuilder(LogContext.prefix()),
						"uns CRC wrong", TAG);

				sendBuffer.clear();
				downloading = false;
				sending = false;
				rxLength = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						DownloadCallback callback = (DownloadCallback) downloadCallback;
						if (callback != null)
							callback.onDownloadError(-13);
					}
				}.start();
				return;
			}

			// calculate the total number of packets
			progressTotal = 0;
			frameOffset = 0;// frames already sent

			int FRAME_LEN = 4096;

			// First pass: checks every table entry and adds up the frame count before anything is
			// sent. A bad entry therefore aborts with -2 while the device has received nothing.
			for (m = 0; m < fileNum; m++) {
				// The entry's offset and length fields must lie inside data. Example: entry 2 uses
				// bytes 192 to 199, so data needs at least 200 = 136 + 32 * 2 bytes.
				if (136 + 32 * m > totalLength) {
					BluetoothLog.e(TAG, new StringBuilder(
							LogContext.prefix()).append("k=")
							.append(m).append(",file table out of range")
							.toString());
					abortDownload(-2);
					return;
				}
				// Offset is bytes 0-3 of the entry and length is bytes 4-7, both low byte first;
				// each mask keeps one byte in its place. Example: bytes 00 10 00 00 give offset
				// 0x1000 = 4096.
				int tmp1 = (int) (data[131 + 32 * m]) * 256 * 256 * 256
						& 0xff000000;
				int tmp2 = (int) (data[130 + 32 * m]) * 256 * 256 & 0x00ff0000;
				int tmp3 = (int) (data[129 + 32 * m]) * 256 & 0x0000ff00;
				int tmp4 = (int) (data[128 + 32 * m]) & 0x000000ff;
				fileOffset = tmp1 + tmp2 + tmp3 + tmp4;

				tmp1 = (int) (data[135 + 32 * m]) * 256 * 256 * 256
						& 0xff000000;
				tmp2 = (int) (data[134 + 32 * m]) * 256 * 256 & 0x00ff0000;
				tmp3 = (int) (data[133 + 32 * m]) * 256 & 0x0000ff00;
				tmp4 = (int) (data[132 + 32 * m]) & 0x000000ff;
				fileLen = tmp1 + tmp2 + tmp3 + tmp4;
				// A negative offset means the high bit was set. fileLen must cover the 16-byte tag
				// read below. The end check is written as a subtraction so fileOffset + fileLen
				// cannot overflow int.
				if (fileOffset < 0 || fileLen < 16
						|| fileOffset > totalLength - fileLen) {
					BluetoothLog.e(TAG, new StringBuilder(
							LogContext.prefix()).append("k=")
							.append(m).append(",fileOffSet=").append(fileOffset)
							.append(",fileLen=").append(fileLen)
							.append(",file entry out of range").toString());
					abortDownload(-2);
					return;
				}
				StringBuilder sb = new StringBuilder(
						LogContext.prefix());
				LogHelper.appendPair(sb, "k=", m, ",fileOffSet=", fileOffset);
				LogHelper.logValue(sb, ",fileLen=", fileLen, TAG);

				for (int j = 0; j < 16; j++) {
					tempByte[j] = data[fileOffset + j];
				}
				try {
					fileTypeString = new String(tempByte,
							new String(byteString));
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append("k=")
							.append(m).append(",fileTypeString=").append(
									fileTypeString).toString());

					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append(
										"k=").append(m).append(
												",file is CTRL file")
								.toString());

					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append(
										"k=").append(m).append(
												",file is USER file")
								.toString());

					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append(
										"k=").append(m).append(
												",file is PARA file")
								.toString());
						// The 8192 limit is applied here as well so the frame count matches what
						// the second pass sends. Example: fileLen 10000 counts 2 frames, not 3.
						if (fileLen > 8 * 1024) {
							BluetoothLog.w(TAG, new StringBuilder(
									LogContext.prefix())
									.append("k=").append(m).append(
											",PARA file--fileLen=")
									.append(fileLen).append(
											",set it to 8192").toString());
							fileLen = 8 * 1024;
						} else {
							BluetoothLog.w(TAG, new StringBuilder(
									LogContext.prefix()).append(
											"k=").append(m).append(
													",PARA file--fileLen=").append(
															fileLen).toString());
						}

					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("k=")
								.append(m).append(",file is FONT file")
								.toString());

					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("k=")
								.append(m).append(",file is USCFG file")
								.toString());

					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("k=")
								.append(m).append(",file is DBCFG file")
								.toString());

					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("k=")
								.append(m).append(",file is PROMPT file")
								.toString());

					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("k=")
								.append(m).append(",file is BTFW file")
								.toString());

					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("k=")
								.append(m).append(",file is GM file")
								.toString());

					} else {// unsupported file type

						BluetoothLog.e(TAG, new StringBuilder(
								LogContext.prefix()).append("k=")
								.append(m).append(",no surport type--0")
								.toString());
						sendBuffer.clear();
						downloading = false;
						sending = false;
						rxLength = 0;
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;

						new Thread() {
							public void run() {
								DownloadCallback callback = (DownloadCallback) downloadCallback;
								if (callback != null)
									callback.onDownloadError(-2);
							}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();

					BluetoothLog.e(TAG, new StringBuilder(
							LogContext.prefix()).append("i=")
							.append(0).append(
									",UnsupportedEncodingException--11")
							.toString());
				}

				// number of frames needed for this file
				int singleFileTolFrame = (fileLen + FRAME_LEN - 1) / FRAME_LEN;

				progressTotal += singleFileTolFrame;
				StringBuilder frameLog = new StringBuilder(
						LogContext.prefix());
				LogHelper.appendPair(frameLog, "k=", m, ",fileLen=", fileLen);
				BluetoothLog.w(TAG, frameLog.append(",singleFileTotalFrame=")
						.append(singleFileTolFrame).toString());
			}

			LogHelper.logNumber(
					new StringBuilder(LogContext.prefix())
							.append("AllFileTotalFrame="), progressTotal,
					TAG);


			sendBuffer.clear();

			// Start frame: 0x70, then the CRC high byte, then the low byte.
			byte controlByte = 0x70;

			sendBuffer.add(controlByte);
			sendBuffer.add(uns_CRC16_hi);
			sendBuffer.add(uns_CRC16_low);

			sending = true;
			idle = false;

			// A send failure reports -11 when the link has dropped and -3 otherwise.
			int result = exchangeData3(sendBuffer, 1*1000L);

			if (result < 0) {
				LogHelper.traceText(
						new StringBuilder(LogContext.prefix()),
						"downloadSendData failed", TAG);

				sendBuffer.clear();
				downloading = false;
				sending = false;
				rxLength = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						DownloadCallback callback = (DownloadCallback) downloadCallback;
						if (callback != null) {
							int errorCode = -100;

							if (!connected) {
								errorCode = -11;
							} else {
								errorCode = -3;
							}

							callback.onDownloadError(errorCode);
						}
					}
				}.start();

				return;
			}

			LogHelper.traceText(
					new StringBuilder(LogContext.prefix()),
					"mDownLoadCondition block", TAG);


			// Waits up to 10 s for downloadCondition to be opened; downloadState must then be
			// DOWNLOAD_SEND_OK. If nothing changes the state within the wait, it is still
			// DOWNLOAD_START and the default branch below ends the download. close() re-arms the
			// condition so the next wait blocks again. downloadCondition starts as null and must
			// be set before any download reaches here.
			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(
							"mDownLoadCondition close").toString());

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append("mDownloadState=")
					.append(downloadState).toString());

			// Every state other than DOWNLOAD_SEND_OK ends the download. The three branches differ
			// only in the logged text, and none starts a callback.
			if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
				switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "DOWNLOAD_TIMEOUT", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "DOWNLOAD_ERROR", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;

				default:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "default--DOWNLOAD_ERROR", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;
				}
				return;
			}

			// Second pass: re-reads the table without bounds checks and relies on the first pass
			// having accepted every entry of the same data.
			for (i = 0; i < fileNum; i++) {
				int tmp1 = (int) (data[131 + 32 * i]) * 256 * 256 * 256 & 0xff000000;
				int tmp2 = (int) (data[130 + 32 * i]) * 256 * 256 & 0x00ff0000;
				int tmp3 = (int) (data[129 + 32 * i]) * 256 & 0x0000ff00;
				int tmp4 = (int) (data[128 + 32 * i]) & 0x000000ff;
				fileOffset = tmp1 + tmp2 + tmp3 + tmp4;

				tmp1 = (int) (data[135 + 32 * i]) * 256 * 256 * 256 & 0xff000000;
				tmp2 = (int) (data[134 + 32 * i]) * 256 * 256 & 0x00ff0000;
				tmp3 = (int) (data[133 + 32 * i]) * 256 & 0x0000ff00;
				tmp4 = (int) (data[132 + 32 * i]) & 0x000000ff;
				fileLen = tmp1 + tmp2 + tmp3 + tmp4;
				StringBuilder sb = new StringBuilder(
						LogContext.prefix());
				LogHelper.appendPair(sb, "i=", i, ",fileOffSet=", fileOffset);
				LogHelper.logValue(sb, ",fileLen=", fileLen, TAG);

				byte[] fileData = new byte[fileLen];
				for (int j = fileOffset; j < fileOffset + fileLen; j++) {
					fileData[j - fileOffset] = data[j];
				}
				for (int j = 0; j < 16; j++) {
					tempByte[j] = fileData[j];
				}
				int headType = -1;
				try {
					fileTypeString = new String(tempByte,
							new String(byteString));
					BluetoothLog.w(TAG, new StringBuilder(
							LogContext.prefix()).append("i=")
							.append(i).append(",fileTypeString=").append(
									fileTypeString).toString());

					// headType uses the same numbers as filetype above and is passed to
					// downloadData. It stays -1 only if decoding the tag throws.
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append(
										"i=").append(i).append(
												",file is CTRL file")
								.toString());
						headType = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append(
										"i=").append(i).append(
												",file is USER file")
								.toString());
						headType = 1;

					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append(
										"i=").append(i).append(
												",file is PARA file")
								.toString());
						headType = 2;
						if (fileLen > 8 * 1024) {
							BluetoothLog.w(TAG, new StringBuilder(
									LogContext.prefix())
									.append("i=").append(i).append(
											",PARA file--fileLen=")
									.append(fileLen).append(
											",set it to 8192").toString());
							fileLen = 8 * 1024;
						} else {
							BluetoothLog.w(TAG, new StringBuilder(
									LogContext.prefix()).append(
											"i=").append(i).append(
													",PARA file--fileLen=").append(
															fileLen).toString());
						}

					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("i=")
								.append(i).append(",file is FONT file")
								.toString());
						headType = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("i=")
								.append(i).append(",file is USCFG file")
								.toString());
						headType = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("i=")
								.append(i).append(",file is DBCFG file")
								.toString());
						headType = 6;

					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("i=")
								.append(i)
								.append(",file is PROMPT file").toString());

						headType = 7;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("i=")
								.append(i).append(",file is BTFW file")
								.toString());
						headType = 8;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w(TAG, new StringBuilder(
								LogContext.prefix()).append("i=")
								.append(i).append(",file is GM file")
								.toString());
						headType = 9;
					} else {// unsupported file type

						BluetoothLog.e(TAG, new StringBuilder(
								LogContext.prefix()).append("i=")
								.append(i).append(",no surport type--0")
								.toString());
						sendBuffer.clear();
						downloading = false;
						sending = false;
						rxLength = 0;
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;

						new Thread() {
							public void run() {
								DownloadCallback callback = (DownloadCallback) downloadCallback;
								if (callback != null)
									callback.onDownloadError(-2);
							}
						}.start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e(TAG, new StringBuilder(
							LogContext.prefix()).append("i=")
							.append(i).append(
									",UnsupportedEncodingException--11")
							.toString());
				}

				// fileLen was cut to 8192 after fileData was copied, so only the first 8192 bytes
				// of a longer PAR entry are sent. Example: a 10000-byte entry sends 8192 bytes.
				if (headType == 2) {// PAR data is sent cut to fileLen
					byte rawFileData2[] = new byte[fileLen];
					for (int j = 0; j < fileLen; j++) {
						rawFileData2[j] = fileData[j];
					}

					result = downloadData(rawFileData2, headType, fileLen);

					// A failed file stops the loop with i below fileNum, which leads to the
					// failure branch at the end.
					if (result != 0) {

						break;
					}

				} else {
					result = downloadData(fileData, headType, fileLen);
					if (result != 0) {

						break;
					}
				}

				// frameOffset is the total frame count of all files already sent, using the same
				// rounding and the clamped PAR length as the first pass.
				frameOffset += (fileLen + FRAME_LEN - 1) / FRAME_LEN;

			}

		} else {

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(" not uns file")
					.toString());

			CRC16 crc = new CRC16();
			int crcResult;
			crcResult = crc.getCrc(data);

			byte data_CRC16_low = (byte) (crcResult & 0x00ff);
			byte data_CRC16_hi = (byte) ((crcResult >> 8) & 0xff);

			LogHelper.logNumber(
					new StringBuilder(LogContext.prefix())
							.append("0x70+crc-- data_CRC16 = ").append(
									crcResult & 0xffff).append(
									",data_CRC16_hi=").append(
									data_CRC16_hi & 0xff).append(
									",data_CRC16_low="),
					data_CRC16_low & 0xff, TAG);

			sendBuffer.clear();

			byte controlByte = 0x70;

			sendBuffer.add(controlByte);
			sendBuffer.add(data_CRC16_hi);
			sendBuffer.add(data_CRC16_low);

			sending = true;
			idle = false;

			int result = exchangeData3(sendBuffer, 1 * 1000L);

			if (result < 0) {
				LogHelper.traceText(
						new StringBuilder(LogContext.prefix()),
						"downloadSendData failed-", TAG);

				sendBuffer.clear();
				downloading = false;
				sending = false;
				rxLength = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				new Thread() {
					public void run() {
						DownloadCallback callback = (DownloadCallback) downloadCallback;
						if (callback != null) {
							int errorCode = -100;

							if (!connected) {
								errorCode = -11;
							} else {
								errorCode = -3;
							}

							callback.onDownloadError(errorCode);
						}
					}
				}.start();

				return;
			}

			LogHelper.traceText(
					new StringBuilder(LogContext.prefix()),
					"mDownLoadCondition block", TAG);

			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(
							"mDownLoadCondition close").toString());

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append("mDownloadState=")
					.append(downloadState).toString());

			if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
				switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "DOWNLOAD_TIMEOUT", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "DOWNLOAD_ERROR", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;

				default:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "default--DOWNLOAD_ERROR", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;
				}
				return;
			}

			// isDownloading is true only on the UNS path; here it and frameOffset are reset for a
			// single file.
			frameOffset = 0;
			isDownloading = false;

			byte tmprawFileData[];
			int tmpfileLen;

			if (filetype == 2) {
				// PAR files are sent with at most 8192 bytes
				int PARA_LEN = 8 * 1024;

				StringBuilder sb = new StringBuilder(
						LogContext.prefix());

				// Longer PAR data keeps PARA_LEN at 8192, so only the first 8192 bytes are sent.
				// Example: 10000 bytes give progressTotal 2 and send 8192 bytes.
				if (totalLength > 8 * 1024) {
					BluetoothLog.w(TAG,
							sb.append(
									"PARA file--size=")
									.append(totalLength).append(
											",set it to 8192")
									.toString());
				} else {
					tmpfileLen = totalLength;

					LogHelper.logValue(sb, "PARA file--fileLen=", tmpfileLen, TAG);
					PARA_LEN = tmpfileLen;
				}

				progressTotal = (PARA_LEN + 4096 - 1) / 4096;

				LogHelper.logNumber(
						new StringBuilder(String.valueOf(LogContext
								.prefix())).append(
								"AllFileTotalFrame="),
						progressTotal, TAG);

				tmprawFileData = new byte[PARA_LEN];
				for (int j = 0; j < PARA_LEN; j++) {
					tmprawFileData[j] = data[j];
				}
				result = downloadData(tmprawFileData, filetype, PARA_LEN);
				// fileNum and i are set so the shared tail below treats this as one file that was
				// either sent (i == 1) or not sent (i == 0).
				if (result != 0) {
					fileNum = 1;
					i = 0;
				} else {
					fileNum = 1;
					i = 1;
				}
			} else {
				// Example: 10000 bytes give (10000 + 4095) / 4096 = 3 frames.
				progressTotal = (totalLength + 4096 - 1) / 4096;

				LogHelper.logNumber(
						new StringBuilder(String.valueOf(LogContext
								.prefix())).append(
								"AllFileTotalFrame="),
						progressTotal, TAG);

				result = downloadData(data, filetype, totalLength);
				if (result != 0) {
					fileNum = 1;
					i = 0;
				} else {
					fileNum = 1;
					i = 1;
				}
			}
		}

		BluetoothLog.w(TAG, new StringBuilder(
				LogContext.prefix()).append("fileNum=")
				.append(fileNum).append(",i=").append(i).toString());

		// The ackBytes frame goes out, and the final wait decides success, only when every file
		// was sent.
		if (i == fileNum) {
			sendBuffer.clear();

			for (int j = 0; j < ackBytes.length; j++) {
				sendBuffer.add(ackBytes[j]);
			}

			sending = true;
			idle = false;


			// If the final frame fails to send, a callback is started only when downloadState is
			// not already DOWNLOAD_ERROR. It reports -11 when the link has dropped and -100
			// otherwise.
			int result = exchangeData3(sendBuffer, 1 * 1000L);

			if (result < 0) {
				LogHelper.traceText(
						new StringBuilder(LogContext.prefix()),
						"downloadSendData failed", TAG);

				sendBuffer.clear();
				downloading = false;
				sending = false;
				rxLength = 0;
				idle = true;

				if (downloadState == DownloadState.DOWNLOAD_ERROR) {
					downloadState = DownloadState.DOWNLOAD_END;
				} else {
					downloadState = DownloadState.DOWNLOAD_END;

					new Thread() {
						public void run() {
							DownloadCallback callback = (DownloadCallback) downloadCallback;
							if (callback != null) {
								int errorCode = -100;

								if (!connected) {
									errorCode = -11;
								}

								callback.onDownloadError(errorCode);
							}
						}
					}.start();
				}

				return;
			}

			LogHelper.traceText(
					new StringBuilder(LogContext.prefix()),
					"mDownLoadCondition block", TAG);

			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(
							"mDownLoadCondition close").toString());

			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append("mDownloadState=")
					.append(downloadState).toString());

			if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
				switch (downloadState) {
				case DOWNLOAD_TIMEOUT:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "DOWNLOAD_TIMEOUT", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;
				case DOWNLOAD_ERROR:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "DOWNLOAD_ERROR", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;

				default:
					LogHelper.logText(
							new StringBuilder(String.valueOf(LogContext
									.prefix())), "default--DOWNLOAD_ERROR", TAG);

					sendBuffer.clear();
					downloading = false;
					sending = false;
					rxLength = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					break;
				}
				return;
			}

			LogHelper.traceText(
					new StringBuilder(LogContext.prefix()),
					"Download successful", TAG);

			// Download successful
			sendBuffer.clear();
			downloading = false;
			sending = false;
			rxLength = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			// Completion is reported only after the final wait returns DOWNLOAD_SEND_OK.
			new Thread() {
				public void run() {
					DownloadCallback callback = (DownloadCallback) downloadCallback;
					if (callback != null)
						callback.onDownloadComplete();
				}
			}.start();

			release();

		} else {
			BluetoothLog.w(TAG, new StringBuilder(
					LogContext.prefix()).append(
							"Download failed--").append(i).append(
									" files downloaded").toString());

			sendBuffer.clear();
			downloading = false;
			sending = false;
			rxLength = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;
		}

	}

	/**
	 * Resets the same download fields as every other exit and reports errorCode to
	 * downloadCallback on a new thread. download assigns downloadCallback before any call to this
	 * method.
	 */
	private void abortDownload(final int errorCode) {
		sendBuffer.clear();
		downloading = false;
		sending = false;
		rxLength = 0;
		idle = true;
		downloadState = DownloadState.DOWNLOAD_END;

		new Thread() {
			public void run() {
				DownloadCallback callback = (DownloadCallback) downloadCallback;
				if (callback != null)
					callback.onDownloadError(errorCode);
			}
		}.start();
	}

    public HandlerThread broadcastThreadConnect = null;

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
        reset(this);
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
        connected = false;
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

    public List<Byte> downloadSendData = new ArrayList<Byte>();

    public int downLoadRcvLen = 0;

    public boolean mSendingfile = false;

    /**
     * Holds the callback of the latest call even when the device is not connected.
     * downloadCallback is only replaced once a download actually starts.
     */
    public DownloadCallback pendingDownloadCallback = null;

    public int mCurrentFileIndex = 0;

    public int mTotalFile = 0;

    public boolean mCancel = false;

    public boolean mClearbuffer = false;

    /**
     * Sent after the last frame. The device's final reply must start with 0x60 0x05 for the
     * download to count as complete.
     */
    public byte[] ACK_READY = { 0x60, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55 };

    /**
     * Runs the whole download on the calling thread and blocks it for up to 10 seconds per control
     * exchange, 10 seconds per block and 60 seconds for the final acknowledgement. The steps are:
     * check and read the file, optionally clear the device buffer, send a handshake with CRC and
     * size, read back the device CRC and resume frame, confirm, send 4096-byte frames, then send
     * ACK_READY. Every outcome reaches the callback on a new thread, so the callback must be an
     * AbstractReader.FirmwareDownloadCallback or the cast there throws. Error codes: -1
     * unsupported or too short file, -3 handshake failure, -4 file not found, -5 read or close
     * failure, -6 not connected, -11 send failed while disconnected, -12 block confirmation timed
     * out, -14 cancelled and suspended, -15 cancelled but suspend failed, -16 buffer clear failed,
     * -100 any other failure during or after the transfer.
     */
    public final void downloadFile(String filepath, DownloadCallback callback) {
        // Stored before the connected check because the not-connected path reports through
        // pendingDownloadCallback. At that point downloadCallback still points at the previous
        // caller's listener and is left unchanged.
        pendingDownloadCallback = callback;



        if(!connected) {
            LogHelper.logError(new StringBuilder(LogContext.getPrefix()), "Device is not open",
                    "BluetoothCommManager");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;

            // The listener field is read inside run. The listener that gets the error is therefore
            // whichever one the field holds when the thread runs, and the caller has already
            // returned by then.
            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = pendingDownloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-6);
                    }
                }
            }.start();

            return;
        }

        downloadCallback = callback;
        downloading = true;
        // If nothing updates the state during the first wait, it is still DOWNLOAD_START, and the
        // default branch reports the failure.
        downloadState = DownloadState.DOWNLOAD_START;
        idle = false;
        mSendingfile = false;


        downLoadRcvLen = 0;
        for (int i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0;
        }


        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "filePath=" + filepath);

        FileInputStream in = null;
        try {
            in = new FileInputStream(filepath);

        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                    "downLoad FileNotFoundException--1", "BluetoothCommManager");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-4);
                    }
                }
            }.start();

            return;
        }
        int size = 0;
        int readLen;
        try {
            // The value from available() is taken as the whole file length, and the array below is
            // sized from it.
            size = in.available();
        } catch (IOException e3) {
            e3.printStackTrace();
            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "downLoad IOException--1",
                    "BluetoothCommManager");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }
        byte[] fileData = new byte[size];

        try {
            // This is a single read call with no loop. A short read is caught by the length check
            // below instead of being retried.
            readLen = in.read(fileData);
        } catch (IOException e2) {
            e2.printStackTrace();
            LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                    "is.read failed--IOException--", "BluetoothCommManager");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }
        // Also catches -1 from read. Any mismatch aborts with -5.
        if (readLen != size) {
            BluetoothLog.e("BluetoothCommManager", LogContext.getPrefix()
                    + "file size!=readLen,size=" + size + ",readLen=" + readLen);
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }


        // The type check reads a 16-byte header, so shorter files, including an empty one, are
        // rejected with -1 before it runs.
        if (readLen < 16) {
            LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                    "fileLen<16, no surport this file", "BluetoothCommManager");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-1);
                    }
                }
            }.start();


            return;

        }

        // Closing happens only after all checks have passed. A close failure still aborts with -5,
        // even though the data is already in memory.
        try {
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                    "is.close() failed--IOException--11--", "BluetoothCommManager");

            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;

            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-5);
                    }
                }
            }.start();

            return;
        }

        // the first 16 bytes of the file carry its type
        byte[] head = new byte[16];
        for (int j = 0; j < 16; j++) {
            head[j] = fileData[j];
        }

        String target = null;
        try {
            target = new String("UTF-8");
            // Decodes the 16-byte header and accepts the file only if the text contains the
            // expected type marker. Anything else is rejected with -1.
            String fileTypeString = new String(head, target);
            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "fileTypeString=" + fileTypeString);

            if (fileTypeString.contains("LANDI-UNS")) {
                BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "file is UNS file");
            } else {
                BluetoothLog.e("BluetoothCommManager", LogContext.getPrefix() + "no surport type");

                downloadSendData.clear();
                downloading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;

                new Thread(){
                    @Override
                    public void run() {
                        DownloadCallback listener = downloadCallback;
                        if (listener != null) {
                            ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-1);
                        }
                    }
                }.start();


                return;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                    "UnsupportedEncodingException", "BluetoothCommManager");
        }

        // Optional step: sends 0x30 0x43 and requires a reply starting 0x30 0x05. Any failure
        // reports -16, or -11 when the send fails while the link is down. mClearbuffer is reset
        // only on failure, so after a successful clear it stays set and later calls repeat this
        // step.
        if (mClearbuffer) {
            BluetoothLog.d("BluetoothCommManager", LogContext.getPrefix() + "clear device buffer");
            downloadSendData.clear();
            downloadSendData.add((byte) 0x30);
            downloadSendData.add((byte) 0x43);
            downLoadRcvLen = 0;
            for (int i = 0; i < receiveBuffer.length; i++) {
                receiveBuffer[i] = 0;
            }
            mSendingfile = false;
            idle = true;
            // A negative result means the send itself failed. The connected flag is read when the
            // callback thread runs, not here.
            if (exchangeData3(downloadSendData, 10000L) < 0) {
                LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                        "downloadSendData failed", "BluetoothCommManager");
                downloadSendData.clear();
                downloading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                mClearbuffer = false;
                downloadState = DownloadState.DOWNLOAD_END;
                new Thread(){
                    @Override
                    public void run() {
                        DownloadCallback listener = downloadCallback;
                        if (listener != null) {
                            ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(connected ? -16 : -11);
                        }
                    }
                }.start();



                return;
            }

            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "mDownLoadCondition block",
                    "BluetoothCommManager");
            // Waits up to 10 seconds. close() re-arms the condition so the next block really waits
            // instead of returning at once.
            downloadCondition.block(10000L);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + downloadState);

            if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
                if (receiveBuffer[0] == 0x30 && receiveBuffer[1] == 0x05) {
                    LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                            "clear device buf successful", "BluetoothCommManager");
                } else {
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                            "clear device buf failed", "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    mClearbuffer = false;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-16);
                            }
                        }
                    }.start();


                    return;
                }
            } else {
                switch (downloadState) {
                    case DOWNLOAD_TIMEOUT:
                        LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                "DOWNLOAD_TIMEOUT", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;
                        mClearbuffer = false;

                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-16);
                                }
                            }
                        }.start();

                        return;
                    case DOWNLOAD_ERROR:
                        LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                "DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;
                        mClearbuffer = false;
                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-16);
                                }
                            }
                        }.start();

                        return;
                    default:
                        LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;
                        mClearbuffer = false;
                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-16);
                                }
                            }
                        }.start();

                        return;
                }// end of switch

            }

        }


        CRC16 cac_uns_CRC16 = new CRC16();
        // CRC16 over the whole file, header included. Only the low 16 bits of the result are used.
        int cac_uns_CRC = cac_uns_CRC16.getCrc(fileData);
        byte cac_uns_CRC16_low = (byte) (cac_uns_CRC & 0xFF);
        byte cac_uns_CRC16_hi = (byte) ((cac_uns_CRC >> 8) & 0xFF);


        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "cac_uns_CRC16_hi="
                + (cac_uns_CRC16_hi & 0xFF) + ",cac_uns_CRC16_low=" + (cac_uns_CRC16_low & 0xFF)
                + ",cac_uns_CRC16=" + (cac_uns_CRC & 0xFFFF));

        // Number of 4096-byte frames, rounded up. For size 10000 this is (10000 + 4095) / 4096 =
        // 3, with 1808 bytes in the last frame.
        int totalFrame = (size + 4096 - 1) / 4096;

        // handshake: 0x70, CRC high/low, file size big-endian
        byte[] data = new byte[20];
        // Only the first 7 bytes of this array are sent; the rest stays zero. For size 10000
        // (0x2710), bytes 3 to 6 are 0x00 0x00 0x27 0x10.
        data[0] = (byte) 0x70;
        data[1] = cac_uns_CRC16_hi;
        data[2] = cac_uns_CRC16_low;

        data[3] = (byte) ((size >> 24) & 0xFF);
        data[4] = (byte) ((size >> 16) & 0xFF);
        data[5] = (byte) ((size >> 8) & 0xFF);
        data[6] = (byte) ((size) & 0xFF);

        LogHelper.logValue(new StringBuilder(LogContext.getPrefix()).append("size=").append(size)
                .append(",data[3]=").append(data[3] & 0xff).append(",data[4]=").append(data[4] & 0xff)
                .append(",data[5]=").append(data[5] & 0xff).append(",data[6]="), data[6] & 0xff,
                "BluetoothCommManager");

        downloadSendData.clear();
        for (int i = 0; i < 7; i++) {
            downloadSendData.add(data[i]);
        }
        downLoadRcvLen = 0;
        for (int i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0;
        }
        // Control exchanges run with mSendingfile false and idle true and expect DOWNLOAD_RECEIVE.
        // Only frame blocks switch to mSendingfile true and idle false, and they expect
        // DOWNLOAD_SEND_OK.
        mSendingfile = false;
        idle = true;

        if (exchangeData3(downloadSendData, 10000L) < 0) {
            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "downloadSendData failed",
                    "BluetoothCommManager");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;


            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(connected ? -3 : -11);
                    }
                }
            }.start();

            return;
        }


        LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "mDownLoadCondition block",
                "BluetoothCommManager");
        downloadCondition.block(10000L);
        downloadCondition.close();
        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");


        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + downloadState);


        int rcvFrameno;
        if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {

            if (receiveBuffer[0] == 0x70) {
                // The send-side CRC variables are reused to hold the device's CRC, which is
                // compared against data[1] and data[2] further down.
                cac_uns_CRC16_hi = receiveBuffer[1];
                cac_uns_CRC16_low = receiveBuffer[2];
                // Bytes 3 and 4 give the frame to resume from, high byte first. The mask drops the
                // byte's sign extension: 0x80 reads as -128, times 256 is -32768, and masking
                // gives 0x8000.
                int rcv_uns_CRC16 = ((receiveBuffer[3] * 256) & 0xff00)
                        + (receiveBuffer[4] & 0xff);
                rcvFrameno = rcv_uns_CRC16;

                // 0xffff means there is no resume point, so sending starts from frame 0.
                if (rcv_uns_CRC16 == 0xffff) {
                    rcvFrameno = 0;
                }
                StringBuilder builder = new StringBuilder(LogContext.getPrefix());
                LogHelper.appendPairs(builder, "rcv_CRC16_hi = ", cac_uns_CRC16_hi, ",rcv_CRC16_low=",
                        cac_uns_CRC16_low);
                LogHelper.logWithValue(builder, ",rcvFrameno=", rcvFrameno, "BluetoothCommManager");
            } else {
                LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                        "hand shake failed,tmprcv!=0x70", "BluetoothCommManager");
                downloadSendData.clear();
                downloading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new Thread(){
                    @Override
                    public void run() {
                        DownloadCallback listener = downloadCallback;
                        if (listener != null) {
                            ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                        }
                    }
                }.start();


                return;
            }

        } else {
            switch (downloadState) {
                case DOWNLOAD_TIMEOUT:
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_TIMEOUT",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                            }
                        }
                    }.start();
                    return;
                case DOWNLOAD_ERROR:
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_ERROR",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                            }
                        }
                    }.start();
                    return;
                default:
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                            "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                            }
                        }
                    }.start();
                    return;
            }// end of switch

        }


        // When the device CRC differs from the file's, the resume frame is ignored and every frame
        // is sent.
        int crcFailFlag = 0;
        if (cac_uns_CRC16_hi == data[1] && cac_uns_CRC16_low == data[2]) {

            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "receive crc==send crc",
                    "BluetoothCommManager");
        } else {
            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "receive crc!=send crc",
                    "BluetoothCommManager");
            crcFailFlag = 1; //crc check fail
        }


        // Confirmation step: the device must echo 0x06 0x42 before any frame is sent.
        downloadSendData.clear();
        downloadSendData.add((byte) 0x06);
        downloadSendData.add((byte) 0x42);
        downLoadRcvLen = 0;
        for (int i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0;
        }
        mSendingfile = false;
        idle = true;
        if (exchangeData3(downloadSendData, 10000L) < 0) {
            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "downloadSendData failed",
                    "BluetoothCommManager");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(connected ? -3 : -11);
                    }
                }
            }.start();


            return;
        }


        LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "mDownLoadCondition block",
                "BluetoothCommManager");
        downloadCondition.block(10000L);
        downloadCondition.close();
        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + downloadState);

        // If nothing updates the state during this wait, it still reads DOWNLOAD_RECEIVE from the
        // handshake. The zeroed buffer then fails the byte check below, and the result is -3.
        if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
            if (receiveBuffer[0] == 0x06 && receiveBuffer[1] == 0x42) {
                try {
                    // Pause between the confirmation and the first frame. An interruption here
                    // aborts with -100.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                            "downLoad IOException", "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                            }
                        }
                    }.start();

                    return;
                }
            } else {
                LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                        "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B", "BluetoothCommManager");
                downloadSendData.clear();
                downloading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new Thread(){
                    @Override
                    public void run() {
                        DownloadCallback listener = downloadCallback;
                        if (listener != null) {
                            ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                        }
                    }
                }.start();

                return;
            }

        } else {
            switch (downloadState) {
                case DOWNLOAD_TIMEOUT:
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_TIMEOUT",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                            }
                        }
                    }.start();

                    return;
                case DOWNLOAD_ERROR:
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()), "DOWNLOAD_ERROR",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                            }
                        }
                    }.start();
                    return;
                default:
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                            "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-3);
                            }
                        }
                    }.start();

                    return;
            }
        }


        // One block is a 4-byte header plus up to 1024 bytes of data, hence 1028. The header holds
        // the frame number (high byte, low byte), a flag byte and a zero byte.
        byte[] tmpSendBuffer = new byte[1024];
        byte[] sendBuffer = new byte[1028];
        int i = 0;
        int realsize = 0;
        // realsize is the file offset of the next block, and sendLeft is what remains after it.
        int sendLeft = size;
        int sendLen = 0;
        for (; i < totalFrame; i++) {

            StringBuilder frameBuilder = new StringBuilder(LogContext.getPrefix());
            LogHelper.appendPairs(frameBuilder, "totalFrame=", totalFrame, ",rcvFrameno=", rcvFrameno);
            LogHelper.logWithValue(frameBuilder, ",i=", i, "BluetoothCommManager");

            // each frame is sent as four blocks of up to 1024 bytes
            for (int h = 0; h < 4096; h += 1024) {
                // Cancel is checked before every block. The listener gets -14 when
                // suspendDownload() returns 0 and -15 otherwise. mCancel is reset so the next
                // download starts uncancelled.
                if (mCancel) {
                    if (suspendDownload() == 0) {
                        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "downLoadSuspend ok");


                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-14);
                                }
                            }
                        }.start();
                    } else {
                        BluetoothLog.e("BluetoothCommManager", LogContext.getPrefix() + "downLoadSuspend failed");


                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-15);
                                }
                            }
                        }.start();
                    }


                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    mCancel = false;

                    return;
                }

                // Once the data runs out, sendLen is 0, but the loop still runs all four blocks of
                // the last frame. For size 10000, frame 2 gets blocks of 1024, 784, 0 and 0 bytes.
                if (sendLeft > 1024) {
                    sendLen = 1024;
                } else {
                    sendLen = sendLeft;
                }
                StringBuilder blockBuilder = new StringBuilder(LogContext.getPrefix());
                LogHelper.appendPairs(blockBuilder, "h=", 0, ",sendLen=", realsize);
                LogHelper.logWithValue(blockBuilder, ",sendLeft=", sendLeft, "BluetoothCommManager");
                // The copy and the offset advance happen even for frames skipped on resume. This
                // keeps realsize in step with the frame index, so a resumed frame starts at the
                // right file position.
                for (int j = 0; j < sendLen; j++) {
                    tmpSendBuffer[j] = fileData[j + realsize];
                }
                realsize += sendLen;
                sendLeft = size - realsize;

                // on a CRC mismatch every frame is sent, otherwise from the frame the device reported on
                if (crcFailFlag != 0 || i >= rcvFrameno) {
                    // Frame index, high byte first: frame 300 goes out as 0x01 0x2C. Only indexes
                    // below 65536 fit.
                    sendBuffer[0] = (byte) (i / 256);
                    sendBuffer[1] = (byte) (i % 256);

                    // 0x80 marks the last block of a frame
                    if (h != 3072 && sendLen >= 1024) {
                        sendBuffer[2] = (byte) 0x00;
                    } else {
                        // Reached for the fourth block of a frame and for any block under 1024
                        // bytes. Short blocks only occur at the end of the file, including
                        // zero-length blocks that carry just the header.
                        sendBuffer[2] = (byte) 0x80;
                    }
                    sendBuffer[3] = (byte) (0x00);
                    BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "sendData[2]="
                            + sendBuffer[2] + ",sendData[3]=" + sendBuffer[3]
                            + ",realsize=" + sendLen);


                    System.arraycopy(tmpSendBuffer, 0, sendBuffer, 4, sendLen);
                    downloadSendData.clear();
                    for (int j = 0; j < sendLen + 4; j++) {
                        downloadSendData.add(sendBuffer[j]);
                    }

                    mSendingfile = true;
                    idle = false;
                    // Blocks get a 1-second send timeout, against 10 seconds for control messages.
                    // If the state is already DOWNLOAD_ERROR when the send fails, the method
                    // returns without calling the listener.
                    if (exchangeData3(downloadSendData, 1000L) < 0) {
                        LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                                "downloadSendData failed", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;

                        if (downloadState == DownloadState.DOWNLOAD_ERROR) {
                            downloadState = DownloadState.DOWNLOAD_END;
                            return;
                        } else {
                            downloadState = DownloadState.DOWNLOAD_END;

                            new Thread(){
                                @Override
                                public void run() {
                                    DownloadCallback listener = downloadCallback;
                                    if (listener != null) {
                                        ((AbstractReader.FirmwareDownloadCallback) listener)
                                                .onDownloadError(connected ? -100 : -11);
                                    }
                                }
                            }.start();


                            return;
                        }

                    }//end of downloadData


                    LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                            "mDownLoadCondition block", "BluetoothCommManager");
                    // Each block must be confirmed with DOWNLOAD_SEND_OK within 10 seconds. A
                    // timeout reports -12; any other state reports -100.
                    downloadCondition.block(10000L);
                    downloadCondition.close();
                    BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

                    BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + downloadState);

                    if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
                        switch (downloadState) {
                            case DOWNLOAD_TIMEOUT:
                                LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                        "DOWNLOAD_TIMEOUT", "BluetoothCommManager");
                                downloadSendData.clear();
                                downloading = false;
                                mSendingfile = false;
                                downLoadRcvLen = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                new Thread(){
                                    @Override
                                    public void run() {
                                        DownloadCallback listener = downloadCallback;
                                        if (listener != null) {
                                            ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-12);
                                        }
                                    }
                                }.start();

                                return;
                            case DOWNLOAD_ERROR:
                                LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                        "DOWNLOAD_ERROR", "BluetoothCommManager");
                                downloadSendData.clear();
                                downloading = false;
                                mSendingfile = false;
                                downLoadRcvLen = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                new Thread(){
                                    @Override
                                    public void run() {
                                        DownloadCallback listener = downloadCallback;
                                        if (listener != null) {
                                            ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                                        }
                                    }
                                }.start();

                                return;
                            default:
                                LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                        "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                                downloadSendData.clear();
                                downloading = false;
                                mSendingfile = false;
                                downLoadRcvLen = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                new Thread(){
                                    @Override
                                    public void run() {
                                        DownloadCallback listener = downloadCallback;
                                        if (listener != null) {
                                            ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                                        }
                                    }
                                }.start();

                                return;
                        }// end of switch

                    }


                    try {
                        // 30 ms pause after each confirmed block before the next one.
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                                "downLoad IOException", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;

                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                                }
                            }
                        }.start();

                        return;
                    }


                }
            }// end of for


            // Progress is reported only for frames actually sent, as frame number plus one out of
            // totalFrame. The thread reads mCurrentFileIndex and mTotalFile when it runs, so a
            // later frame may already have replaced them.
            if (crcFailFlag != 0 || i >= rcvFrameno) {

                mCurrentFileIndex = i;
                mTotalFile = totalFrame;


                new Thread(){
                    @Override
                    public void run() {
                        DownloadCallback listener = downloadCallback;
                        if (listener != null) {
                            ((AbstractReader.FirmwareDownloadCallback) listener)
                                    .onDownloadProgress(mCurrentFileIndex + 1, mTotalFile);
                        }
                    }
                }.start();
            }

        }//end of for i


        if (i == totalFrame) {
            downloadSendData.clear();
            // Reuses i as the index; ACK_READY is 5 bytes.
            for (i = 0; i < ACK_READY.length; i++) {
                downloadSendData.add(ACK_READY[i]);
            }

            downLoadRcvLen = 0;
            for (int k = 0; k < receiveBuffer.length; k++) {
                receiveBuffer[k] = 0;
            }
            mSendingfile = false;
            idle = true;

            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "size=" + size + ",timeout="
                    + 60000L);
            // The final acknowledgement gets 60 seconds to send and 60005 ms to answer, the
            // longest waits in the method.
            if (exchangeData3(downloadSendData, 60000L) < 0) {
                LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                        "downloadSendData failed", "BluetoothCommManager");
                downloadSendData.clear();
                downloading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;

                if (downloadState == DownloadState.DOWNLOAD_ERROR) {
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
                } else {
                    downloadState = DownloadState.DOWNLOAD_END;
                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener)
                                        .onDownloadError(connected ? -100 : -11);
                            }
                        }
                    }.start();


                    return;
                }

            }

            LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()), "mDownLoadCondition block",
                    "BluetoothCommManager");

            downloadCondition.block(60005L);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + downloadState);


            if (downloadState == DownloadState.DOWNLOAD_RECEIVE) {
                // 0x60 0x05 is the only reply that counts as success.
                if (receiveBuffer[0] == 0x60 && receiveBuffer[1] == 0x05) {
                    LogHelper.logInfo(new StringBuilder(LogContext.getPrefix()),
                            "Download successful", "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;


                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadComplete();
                            }
                        }
                    }.start();

                    // Called only on success, right after the completion thread is started, so the
                    // listener may run before or after release() returns.
                    release();
                } else {
                    BluetoothLog.e("BluetoothCommManager", LogContext.getPrefix() + "downloadRcvData[0]=0x"
                            + Integer.toHexString(receiveBuffer[0]) + ",downloadRcvData[1]=0x"
                            + Integer.toHexString(receiveBuffer[1]));
                    LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                            "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    downloading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;


                    new Thread(){
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                            }
                        }
                    }.start();

                    return;
                }

            } else {
                switch (downloadState) {
                    case DOWNLOAD_TIMEOUT:
                        LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                "DOWNLOAD_TIMEOUT", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;

                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                                }
                            }
                        }.start();

                        return;
                    case DOWNLOAD_ERROR:
                        LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                "DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;

                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                                }
                            }
                        }.start();

                        return;
                    default:
                        LogHelper.logError(new StringBuilder(LogContext.getPrefix()),
                                "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        downloading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;

                        new Thread(){
                            @Override
                            public void run() {
                                DownloadCallback listener = downloadCallback;
                                if (listener != null) {
                                    ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                                }
                            }
                        }.start();

                        return;
                }// end of switch

            }
        } else {
            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() +
                    "Download failed--" + i + " files downloaded");
            downloadSendData.clear();
            downloading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;

            new Thread(){
                @Override
                public void run() {
                    DownloadCallback listener = downloadCallback;
                    if (listener != null) {
                        ((AbstractReader.FirmwareDownloadCallback) listener).onDownloadError(-100);
                    }
                }
            }.start();

            return;
        }
    }

	public int connectionType;

	/**
	 * Owns the looper behind ctrlHandler. The handler is created after Looper.prepare so it binds
	 * to this thread's queue. The thread ends when a disconnect case quits that looper.
	 */
	public class CtrlThread extends Thread {
		public CtrlThread(CtrlThread other) {
		}

		/** The manager this thread belongs to. */
		BluetoothCommManager outer() {
			return BluetoothCommManager.this;
		}


		@Override
		public void run() {
			Looper.prepare();
			// arg1: 0 = frame received, 20 = channel disconnected, other values are error codes
			BluetoothCommManager.commHandler = new Handler() {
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
																				DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																				if (listener != null) {
																					listener.onDownloadError(-11);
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
																				DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																				if (listener != null) {
																					listener.onDownloadError(-11);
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
														BluetoothCommManager.getOuter(CtrlThread.this).closeResourceInner();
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
															BluetoothCommManager.this.ackTimer.cancel();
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
																	BluetoothCommManager.this.ackTimer.cancel();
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
																		BluetoothCommManager.this.ackTimer.cancel();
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
																				DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																				if (listener != null) {
																					listener.onDownloadError(-11);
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
																		BluetoothCommManager.this.ackTimer.cancel();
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
																	BluetoothCommManager.this.ackTimer.cancel();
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
																			BluetoothCommManager.getOuter(CtrlThread.this).getAppContext().unregisterReceiver(BluetoothCommManager.getConnectStateReceiver());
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
																			DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																			if (listener != null) {
																				listener.onDownloadError(-11);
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
																BluetoothCommManager.getOuter(CtrlThread.this).closeResourceInner();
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
																BluetoothCommManager.this.ackTimer.cancel();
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
															BluetoothCommManager.this.ackTimer.cancel();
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
																	DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																	if (listener != null) {
																		listener.onDownloadError(-100);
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
																	BluetoothCommManager.this.ackTimer.cancel();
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
																			DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																			if (listener != null) {
																				listener.onDownloadError(-10);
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
																BluetoothCommManager.this.ackTimer.cancel();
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
																	BluetoothCommManager.this.ackTimer.cancel();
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
																BluetoothCommManager.this.ackTimer.cancel();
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
																			listener.onReceive(received);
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
																			listener.onProgress(received);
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
																			BluetoothCommManager.this.ackTimer.cancel();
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
																					DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																					if (listener != null) {
																						listener.onDownloadError(-8);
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
																		BluetoothCommManager.this.ackTimer.cancel();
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
																	BluetoothCommManager.this.ackTimer.cancel();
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
																				listener.onSendOk();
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
																			BluetoothCommManager.this.ackTimer.cancel();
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
																					DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																					if (listener != null) {
																						listener.onDownloadError(-8);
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
																		BluetoothCommManager.this.ackTimer.cancel();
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
																					listener.onReceive(received);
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
																				listener.onReceive(received);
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
																		BluetoothCommManager.this.ackTimer.cancel();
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
																			DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																			if (listener != null) {
																				listener.onDownloadError(-9);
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
																					listener.onProgress(received);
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
																				listener.onProgress(received);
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
																BluetoothCommManager.this.ackTimer.cancel();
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
																		DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																		if (listener != null) {
																			listener.onDownloadError(-9);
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
																BluetoothCommManager.this.ackTimer.cancel();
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
																		DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																		if (listener != null) {
																			listener.onDownloadError(-10);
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
																BluetoothCommManager.this.ackTimer.cancel();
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
																		DownloadCallback listener = BluetoothCommManager.this.downloadCallback;
																		if (listener != null) {
																			listener.onDownloadError(-10);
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
															BluetoothCommManager.this.ackTimer.cancel();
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
															BluetoothCommManager.this.ackTimer.cancel();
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
																BluetoothCommManager.this.ackTimer.cancel();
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
																BluetoothCommManager.this.ackTimer.cancel();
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

	/**
	 * Sends the suspend command (FF FF FF FF 'S') and waits for the 0x06 'S' reply.
	 */
	public final int suspendDownload() {
		// Returns 0 only when the reply starts with 0x06 'S'. Every other path returns -1, and the
		// send and state failures first reset the download fields to DOWNLOAD_END.
		LogHelper.appendAndLog(new StringBuilder(LogContext.prefix()), "download suspend",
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

		if (exchangeData3(this.sendBuffer, 10000L) < 0) {
			LogHelper.appendAndLog(new StringBuilder(LogContext.prefix()), "downloadSendData failed",
					"BluetoothCommManager");

			this.sendBuffer.clear();
			this.downloading = false;
			this.sending = false;
			this.receiveCount = 0;
			this.idle = true;
			this.downloadState = DownloadState.DOWNLOAD_END;
			return -1;
		}

		LogHelper.appendAndLog(new StringBuilder(LogContext.prefix()), "mDownLoadCondition block",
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
				LogHelper.appendTextAndLog(new StringBuilder(LogContext.prefix()),
						"default--DOWNLOAD_ERROR", "BluetoothCommManager");

				this.sendBuffer.clear();
				this.downloading = false;
				this.sending = false;
				this.receiveCount = 0;
				this.idle = true;
				this.downloadState = DownloadState.DOWNLOAD_END;
				return -1;

			case 5:
				LogHelper.appendTextAndLog(new StringBuilder(LogContext.prefix()), "DOWNLOAD_TIMEOUT",
						"BluetoothCommManager");

				this.sendBuffer.clear();
				this.downloading = false;
				this.sending = false;
				this.receiveCount = 0;
				this.idle = true;
				this.downloadState = DownloadState.DOWNLOAD_END;

				return -1;

			case 6:
				LogHelper.appendTextAndLog(new StringBuilder(LogContext.prefix()), "DOWNLOAD_ERROR",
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
		LogHelper.appendTextAndLog(new StringBuilder(LogContext.prefix()),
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
			this.connectThread.cancel();
			ConnectThread localConnectThread = this.connectThread;
			try {
				localConnectThread.interrupt();
			} catch (Exception localException2) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + localException2);
			}
			this.connectThread = null;
		}

		if (this.dataWriter != null) {
			this.dataWriter.cancel();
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
		reset(this);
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
		connected = false;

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
			this.connectThread.cancel();
			ConnectThread threadTemp = this.connectThread;
			try {
				threadTemp.interrupt();
			} catch (Exception localException) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + localException);
			}
			this.connectThread = null;
		}

		if (this.dataWriter != null) {
			this.dataWriter.cancel();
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
		reset(this);
		this.pairing = false;

		this.bondState = -1;
		this.connectPending = false;

		this.stateLock = null;

		connectedDevice = null;
		connected = false;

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
			this.connectThread.cancel();
			ConnectThread localConnectThread = this.connectThread;
			try {
				localConnectThread.interrupt();
			} catch (Exception localException2) {
				BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + localException2);
			}
			this.connectThread = null;
		}

		if (this.dataWriter != null) {
			this.dataWriter.cancel();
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
		reset(this);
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
		connected = false;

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

	/**
	 * Static, so all instances share one control handler. It is set when CtrlThread starts and
	 * cleared on disconnect, and posters must check it for null.
	 */
	public static Handler ctrlHandler = null;

	public BluetoothAdapter myBlueAdapter;

	public boolean isSend = false;

	public boolean isConnected = false;

	public boolean isBusy = false;

	public ConditionVariable sConnectCondition = null;

	public int commandPro = 0;

	public int connectRetry = 0;

	public long timeout = 1000L;

	public short errCode = -32768;

	public short lastErrCode = 32767;

	public Handler broadcastHandlerConnect = null;

	public boolean isConnectFailed = false;

	public boolean onceConnectFlag = false;

	public boolean isSearched = false;

	public boolean bondFlag = false;

	public boolean bdClose = false;

	public short lastRecvFrameNumber = -1;

	public short deviceState = -1;

	public ConnectThread myBlueConnectThread = null;

	public DataThread myBluedataFlushWriteThread = null;

	public CtrlThread myReceiveThread = null;

	public UnpackDataThread myGetReceiveThread = null;

	public Handler myListenThreadHandler = null;

	public ConditionVariable scanCondition2 = null;

	public int recvRetryTimes = 0;

	public ConditionVariable scanCondition = null;

	public String mPinCode = "0000";

	public boolean sendFailed = false;

	public DownloadCallback downloadListener = null;

	// Fires when no ACK arrived in time while sending and reports it to the control thread.
	/** The manager a control thread belongs to. */
	static BluetoothCommManager getOuter(CtrlThread thread) {
		return thread.outer();
	}

	// The control and connect threads reach the manager's state through the accessors below.

	public Timer dataTimer = null;
	public Lock timeoutLock = new ReentrantLock();
	public CommData lastSendData = null;
	public short linkStatus = 0;
	public int recvFrameNumber = 0;
	public int resendCount = 0;
	public int reconnectResendCount = 0;
	public int wrongAckCount = 0;
	public int cancelRetryCount = 0;
	public int shutdownRetryCount = 0;
	public boolean reconnected = false;
	public boolean lastStateConnected = false;
	public static boolean sendSuccess = false;
	public static int testValue = 0;

	static Timer getAckTimer(BluetoothCommManager m) { return m.ackTimer; }
	static void setAckTimer(BluetoothCommManager m, Timer t) { m.ackTimer = t; }
	static Timer getDataTimer(BluetoothCommManager m) { return m.dataTimer; }
	static void setDataTimer(BluetoothCommManager m, Timer t) { m.dataTimer = t; }
	static ConnectThread getConnectThread(BluetoothCommManager m) { return m.mSetupConnectionThread; }
	static void setConnectThread(BluetoothCommManager m, ConnectThread t) { m.mSetupConnectionThread = t; }
	static DataThread getWriteThread(BluetoothCommManager m) { return m.dataWriter; }
	static void setWriteThread(BluetoothCommManager m, DataThread t) { m.dataWriter = t; }
	static DataThread getSendThread(BluetoothCommManager m) { return m.dataWriter; }
	static void setSendThread(BluetoothCommManager m, DataThread t) { m.dataWriter = t; }
	static void setCtrlThread(BluetoothCommManager m, CtrlThread t) { m.ctrlThread = t; }
	static void setUnpackThread(BluetoothCommManager m, UnpackDataThread t) { m.unpackThread = t; }
	static void setCtrlHandler(Handler h) { commHandler = h; }
	static Handler getListenThreadHandler(BluetoothCommManager m) { return m.getReceiveQueue; }
	static void setListenThreadHandler(BluetoothCommManager m, Handler h) { m.getReceiveQueue = h; }
	static Lock getLock(BluetoothCommManager m) { return m.lock; }
	static Object getConnectLock(BluetoothCommManager m) { return m; }
	static int getDeviceState(BluetoothCommManager m) { return m.mode; }
	static void setDeviceState(BluetoothCommManager m, int state) { m.mode = state; }
	static int getDeviceStateTemp(BluetoothCommManager m) { return m.deviceState; }
	static void setDeviceStateTemp(BluetoothCommManager m, int state) { m.deviceState = (short) state; }
	static boolean isDeviceOpened(BluetoothCommManager m) { return m.connected; }
	static int getCommMode(BluetoothCommManager m) { return m.communicationMode; }
	static boolean isDownloading(BluetoothCommManager m) { return m.downloading; }
	static void setDownloadState(BluetoothCommManager m, DownloadState state) { m.downloadState = state; }
	static ConditionVariable getDownloadCondition(BluetoothCommManager m) { return m.downloadCondition; }
	static byte[] getDownloadBuffer(BluetoothCommManager m) { return m.receiveBuffer; }
	static void setDownloadLength(BluetoothCommManager m, int length) { m.receiveCount = length; }
	static boolean isExchanging(BluetoothCommManager m) { return m.isSend; }
	static void setExchanging(BluetoothCommManager m, boolean exchanging) { m.isSend = exchanging; }
	static void setSending(BluetoothCommManager m, boolean sending) { m.sending = sending; }
	static CommData getLastSendData(BluetoothCommManager m) { return m.lastSendData; }
	static void sendCommData(BluetoothCommManager m, CommData data) { m.sendFrame(data); }
	static void sendData(BluetoothCommManager m, CommData data) { m.sendFrame(data); }
	static void setSendSuccess(boolean success) { sendSuccess = success; }
	static ConditionVariable getSendCondition(BluetoothCommManager m) { return m.ackCondition2; }
	static ConditionVariable getShutdownCondition(BluetoothCommManager m) { return m.closeCondition; }
	static long getAckTimeout(BluetoothCommManager m) { return m.ackTimeout; }
	static void setAckTimeout(BluetoothCommManager m, long timeout) { m.ackTimeout = timeout; }
	static int getRecvFrameNumber(BluetoothCommManager m) { return m.recvFrameNumber; }
	static void setRecvFrameNumber(BluetoothCommManager m, int number) { m.recvFrameNumber = number; }
	static int getLastRecvFrameNumber(BluetoothCommManager m) { return m.lastRecvFrameNumber; }
	static void setLastRecvFrameNumber(BluetoothCommManager m, int number) { m.lastRecvFrameNumber = (short) number; }
	static int getResendCount(BluetoothCommManager m) { return m.resendCount; }
	static void setResendCount(BluetoothCommManager m, int count) { m.resendCount = count; }
	static int getReconnectResendCount(BluetoothCommManager m) { return m.reconnectResendCount; }
	static void setReconnectResendCount(BluetoothCommManager m, int count) { m.reconnectResendCount = count; }
	static int getWrongAckCount(BluetoothCommManager m) { return m.wrongAckCount; }
	static void setWrongAckCount(BluetoothCommManager m, int count) { m.wrongAckCount = count; }
	static int getCancelRetryCount(BluetoothCommManager m) { return m.cancelRetryCount; }
	static void setCancelRetryCount(BluetoothCommManager m, int count) { m.cancelRetryCount = count; }
	static int getShutdownRetryCount(BluetoothCommManager m) { return m.shutdownRetryCount; }
	static void setShutdownRetryCount(BluetoothCommManager m, int count) { m.shutdownRetryCount = count; }
	static boolean isReconnected(BluetoothCommManager m) { return m.reconnected; }
	static void setReconnected(BluetoothCommManager m, boolean value) { m.reconnected = value; }
	static boolean isLastStateConnected(BluetoothCommManager m) { return m.lastStateConnected; }
	static void setLastStateConnected(BluetoothCommManager m, boolean value) { m.lastStateConnected = value; }
	static boolean isLrcError(BluetoothCommManager m) { return m.aborted; }
	static void setLrcError(BluetoothCommManager m, boolean value) { m.aborted = value; }
	static void setLrc(BluetoothCommManager m, byte lrc) { m.frameChecksum = lrc; }
	static Object getFrameLock(BluetoothCommManager m) { return m.frameLock; }
	static void setFrameState(BluetoothCommManager m, FrameState state) { m.frameState = state; }
	static ArrayList<Byte> getFrameBuffer(BluetoothCommManager m) { return m.frameBuffer; }
	static ArrayList<Byte> getFrameQueue(BluetoothCommManager m) { return m.frameBytes; }
	static CommFrame getReceiveFrame(BluetoothCommManager m) { return m.currentFrame2; }
	static void setReceiveFrame(BluetoothCommManager m, CommFrame frame) { m.currentFrame2 = frame; }
	static String getDeviceAddress(BluetoothCommManager m) { return m.deviceName; }
	static void prepareReconnect(BluetoothCommManager m) { m.closeResourceForReconnect(); }
	static int openDeviceForReconnect(BluetoothCommManager m, String address) {
		return m.openDevice2(address, m.callback, m.communicationMode == 1 ? CommunicationMode.MODE_DUPLEX : CommunicationMode.MODE_MASTERSLAVE);
	}
	static HandlerThread getConnectBroadcastThread(BluetoothCommManager m) { return m.broadcastThread2; }
	static void setConnectBroadcastThread(BluetoothCommManager m, HandlerThread t) { m.broadcastThread2 = t; }
	static boolean isConnectStateReceiverRegistered() { return isConnectStateReceiverRegistered; }
	static void setConnectStateReceiverRegistered(boolean registered) { isConnectStateReceiverRegistered = registered; }
	static BroadcastReceiver getConnectStateReceiver() { return connectionStateReceiver; }
	static void setListening(BluetoothCommManager m, boolean listening) { m.connectPending = listening; }
	static ConditionVariable getListenCondition(BluetoothCommManager m) { return m.openCondition; }
	static boolean isSendOkAwaited(BluetoothCommManager m) { return !m.idle; }
	static long getSendTime(BluetoothCommManager m) { return m.lastActivityTime; }
	static void setBusy(BluetoothCommManager m, boolean busy) { m.setupConnectionSuccess = busy; }
	static ConditionVariable getDiscoveryCondition(BluetoothCommManager m) { return m.connectCondVar; }
	static boolean isBreakOpenProcess(BluetoothCommManager m) { return m.userBreak; }
	static boolean isCalibration(BluetoothCommManager m) { return m.calibrating; }
	static boolean isRfScan(BluetoothCommManager m) { return m.discoveryActive; }
	static boolean isRfPin(BluetoothCommManager m) { return m.pairing; }
	static boolean isParamFixed(BluetoothCommManager m) { return testMode; }
	static boolean isCancelled(BluetoothCommManager m) { return m.cancelled; }
	static boolean getSendingFlag(BluetoothCommManager m) { return m.bondedLastTime; }
	static short getRfCommMethod(BluetoothCommManager m) { return m.frameType; }
	void setRfCommMethod(short method) { frameType = method; }
	static short getSleepTime(BluetoothCommManager m) { return m.retryCount; }
	static short getDeviceStatus(BluetoothCommManager m) { return m.deviceStatus; }
	static void setStatus(BluetoothCommManager m, short status) { m.frameType = status; }
	static short getLinkStatus(BluetoothCommManager m) { return m.retryCount; }
	static void setLinkStatus(BluetoothCommManager m, short status) { m.retryCount = status; }
	static void setHeartbeatStatus(BluetoothCommManager m, short status) { m.linkStatus = status; }
	static BluetoothCommParam getCommParam(BluetoothCommManager m) { return m.commParam; }
	static boolean initialize(BluetoothCommManager m, Context context, BluetoothCommParam param) { return m.saveParam(context, param); }
	static boolean isNoDelay() { return noDelay; }
	static UUID getSppUuid() { return sppUuid; }
	static int getTestValue() { return testValue; }
	static void setTestValue(int value) { testValue = value; }
	static int[] getDownloadStateOrdinals() { return new int[] {1, 2, 3, 4, 5, 6}; }

	/** Throws any throwable without declaring it; the return type lets callers write throw. */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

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
			if (BluetoothCommManager.this.mode == 3 && BluetoothCommManager.commHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message message = BluetoothCommManager.commHandler.obtainMessage();
				message.arg1 = 5;
				message.obj = null;
				message.sendToTarget();
			}
			BluetoothCommManager.this.timeoutLock.unlock();
		}
	}

    public Handler receiveQueue = null;

	/**
	 * Tries the socket passed in through mmSocket first, then falls back to methods 1, 3 and 2 in
	 * that order. A method already marked as tried in this run is skipped. The methodNTried flags
	 * are the only record of which method built the current socket.
	 */
	public class ConnectThread extends Thread {
		public BluetoothSocket mmSocket;
		public final BluetoothDevice mmDevice;
		public int method1Tried;
		public int method2Tried;
		public int method3Tried;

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

		@SuppressLint("NewApi")
		@Override
		public void run() {
			// The one success flag. Every stage below checks it, and the end of run() uses it to
			// choose between "connect failed" and starting the writer.
			boolean isOpenSuccess = false;
			String phoneModel;

			BluetoothLog.w(TAG, "BEGIN ConnectThread ");

			// An abort before any attempt still clears the thread reference and busy flag and
			// opens the discovery condition, so anything waiting on it is released.
			if (isBreakOpenProcess(BluetoothCommManager.this)) {
				BluetoothLog.e(TAG, "user BreakOpenProcess--1");
				if (getConnectThread(BluetoothCommManager.this) != null) {
					setConnectThread(BluetoothCommManager.this, null);
				}
				setBusy(BluetoothCommManager.this, false);
				getDiscoveryCondition(BluetoothCommManager.this).open();
				return;
			}

			// A do/while(false) used as a breakable block: any break jumps straight to the cancel
			// check and the fallback stages below.
			do {
				if (mmSocket != null) {
					// A stored sleep time of 1000 allows a second try with a 3 s delay. Any other
					// value gets a single 3 s try in the else branch.
					if (getSleepTime(BluetoothCommManager.this) == 1000) {
						do {
							try {
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s");
								if (isNoDelay() == true) {
									BluetoothLog.w(TAG, "user set no delay,so no delay--1");
								} else {
									// With device status 1 and the sending flag false, the delay
									// is 3 s. Every other combination waits 1 s. No-delay mode
									// skips the wait entirely.
									if (getDeviceStatus(BluetoothCommManager.this) == 1) {
										if (false == getSendingFlag(BluetoothCommManager.this)) {
											BluetoothLog.w(TAG,
													"par file indicate need pair,not bonded Last Time,so sleep 3s");
											Thread.sleep(3000);
										} else {
											BluetoothLog.w(TAG,
													"par file indicate need pair,bonded Last Time,so sleep 1s");
											Thread.sleep(1000);
										}
									} else {
										BluetoothLog.w(TAG, "par file indicate need not pair,so sleep 1s");
										Thread.sleep(1000);
									}
								}

								// This is a blocking call and will only return on a
								// successful connection or an exception
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()");
								mmSocket.connect();
								isOpenSuccess = true;
								// The first flag set wins. If none is set, the socket came from
								// outside and the stored RfComm method is left unchanged.
								if (method1Tried == 1) {
									setRfCommMethod((short) 1);
								} else if (method2Tried == 1) {
									setRfCommMethod((short) 2);
								} else if (method3Tried == 1) {
									setRfCommMethod((short) 3);
								}
								// Link status records which delay succeeded: 1000 here, 3000 on
								// the delayed retry and in the else branch.
								setLinkStatus(BluetoothCommManager.this, (short) 1000);
								if (getLinkStatus(BluetoothCommManager.this) == 0) {
									setHeartbeatStatus(BluetoothCommManager.this, getLinkStatus(BluetoothCommManager.this));
								}
								BluetoothCommParam param = new BluetoothCommParam(getRfCommMethod(BluetoothCommManager.this),
										getSleepTime(BluetoothCommManager.this), getDeviceStatus(BluetoothCommManager.this));
								// Saving the parameters can fail without stopping the connection;
								// the failure is only logged.
								if (false == initialize(BluetoothCommManager.this, getAppContext(), param)) {
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								break;
							} catch (IOException e) {
								BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
								try {
									if (getConnectThread(BluetoothCommManager.this) != null) {
										getConnectThread(BluetoothCommManager.this).cancel();
									}
									// getMessage() may return null. The NullPointerException that
									// follows is caught below, so a message-less IOException goes
									// on to the next attempt instead of ending the run.
									if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
										// These two messages end the whole run, skipping all
										// remaining fallbacks. Any other IOException continues
										// with the next method.
										setConnectThread(BluetoothCommManager.this, null);
										setBusy(BluetoothCommManager.this, false);
										getDiscoveryCondition(BluetoothCommManager.this).open();
										return;
									}
								} catch (NullPointerException e2) {
									e2.printStackTrace();
									BluetoothLog.e(TAG, "Host is down--NullPointerException");
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--1--NullPointerException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							}
							// Reached only on failure, since success breaks out above.
							isOpenSuccess = false;
						} while (false);

						// After a cancel the thread returns without clearing busy or opening the
						// discovery condition; it only increments the test value. The same holds
						// at each later cancel check.
						if (isCancelled(BluetoothCommManager.this) == true) {
							BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--1");
							int testValue = getTestValue();
							testValue++;
							setTestValue(testValue);
							return;
						}

						if (isOpenSuccess == true) {
							break;
						}

						// In no-delay mode the 3 s retry is skipped. The break leaves the outer
						// block, and the fallback stages run next.
						if (isNoDelay() == true) {
							BluetoothLog.w(TAG, "user set no delay,so no try delay 3s--1");
							break;
						}

						if ((isBreakOpenProcess(BluetoothCommManager.this)) || (isCalibration(BluetoothCommManager.this))
								|| (isRfScan(BluetoothCommManager.this))) {
							BluetoothLog.e(TAG, "user BreakOpenProcess--2");
							BluetoothLog.e(TAG,
									"isBreakOpenProcess=" + isBreakOpenProcess(BluetoothCommManager.this) + ",isCalibrating="
											+ isCalibration(BluetoothCommManager.this) + ",isOpenWithPara="
											+ isRfScan(BluetoothCommManager.this) + ",pairing=" + isRfPin(BluetoothCommManager.this));
							if (getConnectThread(BluetoothCommManager.this) != null) {
								setConnectThread(BluetoothCommManager.this, null);
							}
							setBusy(BluetoothCommManager.this, false);
							getDiscoveryCondition(BluetoothCommManager.this).open();
							return;
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// retry once with the saved RfComm method and a 3s delay
						try {
							if (getRfCommMethod(BluetoothCommManager.this) == 1) {
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=1");
								method1Tried = 1;
								mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(mmDevice.getClass(),
										mmDevice, getSppUuid());
							} else if (getRfCommMethod(BluetoothCommManager.this) == 2) {
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=2");
								method2Tried = 1;
								// Method 2 always uses RFCOMM channel 6.
								mmSocket = ClsUtils.createInsecureRfcommSocket(mmDevice.getClass(), mmDevice, 6);
							} else if (getRfCommMethod(BluetoothCommManager.this) == 3) {
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod=3");
								method3Tried = 1;
								mmSocket = mmDevice.createRfcommSocketToServiceRecord(getSppUuid());
							} else {
								BluetoothLog.w(TAG, "sleep 1s failed,try sleep 3s--RfCommMethod is default");
								method1Tried = 1;
								mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(mmDevice.getClass(),
										mmDevice, getSppUuid());
							}
							// With no socket there is nothing to connect. The break falls through
							// to the fallback stages.
							if (mmSocket == null) {
								BluetoothLog.e(TAG, "mmSocket == null--1--");
								break;
							}
							Thread.sleep(3000);
							BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ");
							mmSocket.connect();
							isOpenSuccess = true;
							if (method1Tried == 1) {
								setRfCommMethod((short) 1);
							} else if (method2Tried == 1) {
								setRfCommMethod((short) 2);
							} else if (method3Tried == 1) {
								setRfCommMethod((short) 3);
							}
							setLinkStatus(BluetoothCommManager.this, (short) 3000);
							if (getLinkStatus(BluetoothCommManager.this) == 0) {
								setHeartbeatStatus(BluetoothCommManager.this, getLinkStatus(BluetoothCommManager.this));
							}
							BluetoothCommParam param = new BluetoothCommParam(getRfCommMethod(BluetoothCommManager.this),
									getSleepTime(BluetoothCommManager.this), getDeviceStatus(BluetoothCommManager.this));
							if (false == initialize(BluetoothCommManager.this, getAppContext(), param)) {
								BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
							}
							break;
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
							try {
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
								if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
									setConnectThread(BluetoothCommManager.this, null);
									setBusy(BluetoothCommManager.this, false);
									getDiscoveryCondition(BluetoothCommManager.this).open();
									return;
								}
							} catch (NullPointerException e2) {
								e2.printStackTrace();
								BluetoothLog.e(TAG, "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (getConnectThread(BluetoothCommManager.this) != null) {
								getConnectThread(BluetoothCommManager.this).cancel();
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--2--NullPointerException");
							if (getConnectThread(BluetoothCommManager.this) != null) {
								getConnectThread(BluetoothCommManager.this).cancel();
							}
						}
					} else {
						try {
							if (isNoDelay() == true) {
								BluetoothLog.w(TAG, "user set no delay,so no delay--2");
							} else {
								Thread.sleep(3000);
							}
							BluetoothLog.w(TAG, "BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s");
							mmSocket.connect();
							isOpenSuccess = true;
							if (method1Tried == 1) {
								setRfCommMethod((short) 1);
							} else if (method2Tried == 1) {
								setRfCommMethod((short) 2);
							} else if (method3Tried == 1) {
								setRfCommMethod((short) 3);
							}
							setLinkStatus(BluetoothCommManager.this, (short) 3000);
							if (getLinkStatus(BluetoothCommManager.this) == 0) {
								setHeartbeatStatus(BluetoothCommManager.this, getLinkStatus(BluetoothCommManager.this));
							}
							BluetoothCommParam param = new BluetoothCommParam(getRfCommMethod(BluetoothCommManager.this),
									getSleepTime(BluetoothCommManager.this), getDeviceStatus(BluetoothCommManager.this));
							if (false == initialize(BluetoothCommManager.this, getAppContext(), param)) {
								BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
							}
							break;
						} catch (IOException e) {
							BluetoothLog.e(TAG, "connect failed--1--IOException--message=" + e.getMessage());
							try {
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
								if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
									setConnectThread(BluetoothCommManager.this, null);
									setBusy(BluetoothCommManager.this, false);
									getDiscoveryCondition(BluetoothCommManager.this).open();
									return;
								}
							} catch (NullPointerException e2) {
								e2.printStackTrace();
								BluetoothLog.e(TAG, "Host is down--NullPointerException");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
							if (getConnectThread(BluetoothCommManager.this) != null) {
								getConnectThread(BluetoothCommManager.this).cancel();
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							BluetoothLog.e(TAG, "connect failed--3--NullPointerException");
							if (getConnectThread(BluetoothCommManager.this) != null) {
								getConnectThread(BluetoothCommManager.this).cancel();
							}
						}
					}
				} else {
					// With no initial socket, only the fallback stages can connect, and they run
					// only when the parameters are not fixed.
					BluetoothLog.w(TAG, "mmSocket=null--0--");
				}
				isOpenSuccess = false;
			} while (false);

			if (isCancelled(BluetoothCommManager.this) == true) {
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--2");
				int testValue = getTestValue();
				testValue++;
				setTestValue(testValue);
				return;
			}

			// The phone model is needed here for the MX4 check that can end the fallback chain.
			phoneModel = android.os.Build.MODEL;
			BluetoothLog.i(TAG, "phone model=" + phoneModel);

			// fall back to RfComm method 1 if it was not tried yet
			if ((isOpenSuccess == false) && (!isParamFixed(BluetoothCommManager.this))) {
				int currentVersion = android.os.Build.VERSION.SDK_INT;
				do {
					if ((isBreakOpenProcess(BluetoothCommManager.this)) || (isCalibration(BluetoothCommManager.this))
							|| (isRfScan(BluetoothCommManager.this))
							|| (phoneModel.equals("MX4") && (isNoDelay() == true))) {

						BluetoothLog.e(TAG, "user BreakOpenProcess--4");
						BluetoothLog.e(TAG,
								"isBreakOpenProcess=" + isBreakOpenProcess(BluetoothCommManager.this) + ",isCalibrating="
										+ isCalibration(BluetoothCommManager.this) + ",isOpenWithPara="
										+ isRfScan(BluetoothCommManager.this) + ",pairing=" + isRfPin(BluetoothCommManager.this));
						if (getConnectThread(BluetoothCommManager.this) != null) {
							setConnectThread(BluetoothCommManager.this, null);
						}
						setBusy(BluetoothCommManager.this, false);
						getDiscoveryCondition(BluetoothCommManager.this).open();
						return;
					}

					// Every stage pays this 1 s pause, even when its method was already tried and
					// the stage then does nothing.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (method1Tried == 0) {
						BluetoothLog.w(TAG, "try connect--RfCommMethod=1--sleep 3s ");
						try {
							mmSocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(mmDevice.getClass(),
									mmDevice, getSppUuid());
							method1Tried = 1;
							try {
								if (mmSocket == null) {
									BluetoothLog.e(TAG, "mmSocket == null--2--");
									break;
								}
								if (isNoDelay() == true) {
									BluetoothLog.w(TAG, "user set no delay,so no delay--3");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---1 ");
								mmSocket.connect();
								isOpenSuccess = true;
								if (method1Tried == 1)
									setRfCommMethod((short) 1);
								// setStatus records which fallback method connected: 1, 3 or 2.
								setStatus(BluetoothCommManager.this, (short) 1);
								// Link status copies the stored sleep time only when that time is
								// 3000. Any other stored value is saved as 1000.
								if (getCommParam(BluetoothCommManager.this).XCP_getSleepTime() == 3000) {
									BluetoothLog.w(TAG, "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ");
									setLinkStatus(BluetoothCommManager.this, (short) 3000);
								} else {
									setLinkStatus(BluetoothCommManager.this, (short) 1000);
								}
								if (getLinkStatus(BluetoothCommManager.this) == 0) {
									setHeartbeatStatus(BluetoothCommManager.this, getLinkStatus(BluetoothCommManager.this));
								}
								BluetoothCommParam param = new BluetoothCommParam(getRfCommMethod(BluetoothCommManager.this),
										getSleepTime(BluetoothCommManager.this), getDeviceStatus(BluetoothCommManager.this));
								if (false == initialize(BluetoothCommManager.this, getAppContext(), param)) {
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								break;
							} catch (IOException e) {
								BluetoothLog.e(TAG, "connect failed--2--IOException--message=" + e.getMessage());
								try {
									if (getConnectThread(BluetoothCommManager.this) != null) {
										getConnectThread(BluetoothCommManager.this).cancel();
									}
									if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
										setConnectThread(BluetoothCommManager.this, null);
										setBusy(BluetoothCommManager.this, false);
										getDiscoveryCondition(BluetoothCommManager.this).open();
										return;
									}
								} catch (NullPointerException e2) {
									e2.printStackTrace();
									BluetoothLog.e(TAG, "Host is down--NullPointerException");
									// A null message ends this stage, but the next stage still
									// runs because isOpenSuccess is false.
									break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--2--InterruptedException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							} catch (NullPointerException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--4--NullPointerException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException iae) {
							BluetoothLog.e(TAG, "IllegalArgumentException-", iae);
							iae.printStackTrace();
						} catch (NoSuchMethodException nse) {
							BluetoothLog.e(TAG, "NoSuchMethodException-", nse);
							nse.printStackTrace();
						} catch (IllegalAccessException iae) {
							BluetoothLog.e(TAG, "IllegalAccessException-", iae);
							iae.printStackTrace();
						} catch (InvocationTargetException ite) {
							BluetoothLog.e(TAG, "InvocationTargetException-", ite);
							ite.printStackTrace();
						}
						isOpenSuccess = false;
					}
				} while (false);
			}

			if (isCancelled(BluetoothCommManager.this) == true) {
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--3");
				int testValue = getTestValue();
				testValue++;
				setTestValue(testValue);
				return;
			}

			// fall back to RfComm method 3 if it was not tried yet
			do {
				if ((isOpenSuccess == false) && (!isParamFixed(BluetoothCommManager.this))) {

					if ((isBreakOpenProcess(BluetoothCommManager.this)) || (isCalibration(BluetoothCommManager.this))
							|| (isRfScan(BluetoothCommManager.this))
							|| (phoneModel.equals("MX4") && (isNoDelay() == true))) {
						BluetoothLog.e(TAG, "isBreakOpenProcess=" + isBreakOpenProcess(BluetoothCommManager.this)
								+ ",isCalibrating=" + isCalibration(BluetoothCommManager.this) + ",isOpenWithPara="
								+ isRfScan(BluetoothCommManager.this) + ",pairing=" + isRfPin(BluetoothCommManager.this));
						BluetoothLog.e(TAG, "user BreakOpenProcess--5");
						if (getConnectThread(BluetoothCommManager.this) != null) {
							setConnectThread(BluetoothCommManager.this, null);
						}
						setBusy(BluetoothCommManager.this, false);
						getDiscoveryCondition(BluetoothCommManager.this).open();
						return;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (method3Tried == 0) {
						BluetoothLog.w(TAG, "try connect--RfCommMethod=3--sleep 3s ");
						try {
							BluetoothLog.w(TAG, "RfCommMethod=3 ");
							mmSocket = mmDevice.createRfcommSocketToServiceRecord(getSppUuid());

							method3Tried = 1;

							try {
								if (mmSocket == null) {
									BluetoothLog.e(TAG, "mmSocket == null--3--");
									break;
								}
								if (isNoDelay() == true) {
									BluetoothLog.w(TAG, "user set no delay,so no delay--4");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---3 ");
								mmSocket.connect();
								isOpenSuccess = true;
								if (method3Tried == 1)
									setRfCommMethod((short) 3);
								setStatus(BluetoothCommManager.this, (short) 3);
								if (getCommParam(BluetoothCommManager.this).XCP_getSleepTime() == 3000) {
									BluetoothLog.w(TAG, "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									setLinkStatus(BluetoothCommManager.this, (short) 3000);
								} else {
									setLinkStatus(BluetoothCommManager.this, (short) 1000);
								}
								if (getLinkStatus(BluetoothCommManager.this) == 0) {
									setHeartbeatStatus(BluetoothCommManager.this, getLinkStatus(BluetoothCommManager.this));
								}
								BluetoothCommParam param = new BluetoothCommParam(getRfCommMethod(BluetoothCommManager.this),
										getSleepTime(BluetoothCommManager.this), getDeviceStatus(BluetoothCommManager.this));
								if (false == initialize(BluetoothCommManager.this, getAppContext(), param)) {
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								break;
							} catch (IOException e) {
								BluetoothLog.e(TAG, "connect failed--4--IOException--message=" + e.getMessage());
								try {
									if (getConnectThread(BluetoothCommManager.this) != null) {
										getConnectThread(BluetoothCommManager.this).cancel();
									}
									if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
										setConnectThread(BluetoothCommManager.this, null);
										setBusy(BluetoothCommManager.this, false);
										getDiscoveryCondition(BluetoothCommManager.this).open();
										return;
									}
								} catch (NullPointerException e2) {
									e2.printStackTrace();
									BluetoothLog.e(TAG, "Host is down--NullPointerException");
									break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--1--InterruptedException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--6--NullPointerException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException iae) {
							BluetoothLog.e(TAG, "IllegalArgumentException-", iae);
							iae.printStackTrace();
						}
						isOpenSuccess = false;
					}
				}
			} while (false);

			if (isCancelled(BluetoothCommManager.this) == true) {
				BluetoothLog.e(TAG, "openFailedReturned,setup thread now return--4");
				int testValue = getTestValue();
				testValue++;
				setTestValue(testValue);
				return;
			}

			// fall back to RfComm method 2 if it was not tried yet
			do {

				if ((isOpenSuccess == false) && (!isParamFixed(BluetoothCommManager.this))) {
					if ((isBreakOpenProcess(BluetoothCommManager.this)) || (isCalibration(BluetoothCommManager.this))
							|| (isRfScan(BluetoothCommManager.this))
							|| (phoneModel.equals("MX4") && (isNoDelay() == true))) {

						BluetoothLog.e(TAG, "user BreakOpenProcess--6");
						BluetoothLog.e(TAG, "isBreakOpenProcess=" + isBreakOpenProcess(BluetoothCommManager.this)
								+ ",isCalibrating=" + isCalibration(BluetoothCommManager.this) + ",isOpenWithPara="
								+ isRfScan(BluetoothCommManager.this) + ",pairing=" + isRfPin(BluetoothCommManager.this));
						if (getConnectThread(BluetoothCommManager.this) != null) {
							setConnectThread(BluetoothCommManager.this, null);
						}
						setBusy(BluetoothCommManager.this, false);
						getDiscoveryCondition(BluetoothCommManager.this).open();
						return;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					if (method2Tried == 0) {
						BluetoothLog.w(TAG, "try connect--RfCommMethod=2--sleep 3s ");
						try {
							BluetoothLog.w(TAG, "RfCommMethod=2 ");
							mmSocket = ClsUtils.createInsecureRfcommSocket(mmDevice.getClass(), mmDevice, 6);

							method2Tried = 1;

							try {
								if (mmSocket == null) {
									BluetoothLog.e(TAG, "mmSocket == null--4--");
									break;
								}
								if (isNoDelay() == true) {
									BluetoothLog.w(TAG, "user set no delay,so no delay--5");
								} else {
									Thread.sleep(3000);
								}
								BluetoothLog.w(TAG, "BEGIN mmSocket.connect()---2 ");
								mmSocket.connect();
								isOpenSuccess = true;
								if (method2Tried == 1)
									setRfCommMethod((short) 2);
								setStatus(BluetoothCommManager.this, (short) 2);
								if (getCommParam(BluetoothCommManager.this).XCP_getSleepTime() == 3000) {
									BluetoothLog.w(TAG, "para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ");
									setLinkStatus(BluetoothCommManager.this, (short) 3000);
								} else {
									setLinkStatus(BluetoothCommManager.this, (short) 1000);
								}
								if (getLinkStatus(BluetoothCommManager.this) == 0) {
									setHeartbeatStatus(BluetoothCommManager.this, getLinkStatus(BluetoothCommManager.this));
								}
								BluetoothCommParam param = new BluetoothCommParam(getRfCommMethod(BluetoothCommManager.this),
										getSleepTime(BluetoothCommManager.this), getDeviceStatus(BluetoothCommManager.this));
								if (false == initialize(BluetoothCommManager.this, getAppContext(), param)) {
									BluetoothLog.e(TAG, "saveBluetoothCommParameterToFileSystem() failed");
								}
								break;
							} catch (IOException e) {
								BluetoothLog.e(TAG, "connect failed--3--IOException--message=" + e.getMessage());
								try {
									if (getConnectThread(BluetoothCommManager.this) != null) {
										getConnectThread(BluetoothCommManager.this).cancel();
									}
									if (e.getMessage().contains("Host is down") || e.getMessage().contains("socket might closed")) {
										setConnectThread(BluetoothCommManager.this, null);
										setBusy(BluetoothCommManager.this, false);
										getDiscoveryCondition(BluetoothCommManager.this).open();
										return;
									}
								} catch (NullPointerException e2) {
									e2.printStackTrace();
									BluetoothLog.e(TAG, "Host is down--NullPointerException");
									break;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--3--InterruptedException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							} catch (NullPointerException npe) {
								npe.printStackTrace();
								BluetoothLog.e(TAG, "connect failed--7--NullPointerException");
								if (getConnectThread(BluetoothCommManager.this) != null) {
									getConnectThread(BluetoothCommManager.this).cancel();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException iae) {
							iae.printStackTrace();
						} catch (NoSuchMethodException nse) {
							nse.printStackTrace();
						} catch (IllegalAccessException iae) {
							iae.printStackTrace();
						} catch (InvocationTargetException ite) {
							ite.printStackTrace();
						}
						isOpenSuccess = false;
					}
				}

			} while (false);

			// Every stage failed or was skipped. The thread reference and busy flag are cleared
			// and waiters are released.
			if (!isOpenSuccess) {
				BluetoothLog.e(TAG, "connect failed");
				setConnectThread(BluetoothCommManager.this, null);
				setBusy(BluetoothCommManager.this, false);
				getDiscoveryCondition(BluetoothCommManager.this).open();
				return;
			}

			// Do work to manage the connection (in a separate thread)
			BluetoothLog.w(TAG, "connect ok");

			// Any previous writer is stopped before a new one starts on this socket, so only one
			// thread writes to the link.
			if (getSendThread(BluetoothCommManager.this) != null) {
				getSendThread(BluetoothCommManager.this).cancel();
				setSendThread(BluetoothCommManager.this, null);
			}
			setSendThread(BluetoothCommManager.this, new DataThread(mmSocket));
			getSendThread(BluetoothCommManager.this).start();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The parameter frame is sent only when parameters are not fixed, which is the same
			// case in which the fallbacks were allowed to run.
			if (!isParamFixed(BluetoothCommManager.this)) {
				BluetoothLog.w(TAG, "send PARAMATER");

				// RfComm method, sleep time (high byte, low byte), then the phone model
				List<Byte> parameter = new ArrayList<Byte>();
				// The narrowing cast keeps only the low 8 bits. Methods 1 to 3 fit unchanged.
				byte RfCommMethod = (byte) getRfCommMethod(BluetoothCommManager.this);
				// Only the low 16 bits of the sleep time are sent. Values above 65535 lose their
				// high part.
				byte sleepTemeHi = (byte) ((getSleepTime(BluetoothCommManager.this) >> 8) & 0xff);
				byte sleepTemeLow = (byte) (getSleepTime(BluetoothCommManager.this) & 0xff);
				// The model is read again here, because the no-socket-so-far path may not have
				// logged it to the peer yet.
				phoneModel = android.os.Build.MODEL;
				BluetoothLog.w(TAG, "phoneModel =" + phoneModel + ",rfCommMethod = " + RfCommMethod + ",sleepTemeHi="
						+ (sleepTemeHi & 0xff) + ",sleepTemeLow=" + (sleepTemeLow & 0xff));

				int i;
				parameter.add(RfCommMethod);
				parameter.add(sleepTemeHi);
				parameter.add(sleepTemeLow);
				// getBytes() uses the platform default charset. Its length sets the frame size: 3
				// bytes plus the model byte count.
				for (i = 0; i < phoneModel.getBytes().length; i++) {
					parameter.add(phoneModel.getBytes()[i]);
				}

				// 0x50 is the command byte under which the peer receives this parameter payload.
				CommData parameterData = new CommData((byte) 0x50, parameter);
				sendData(BluetoothCommManager.this, parameterData);
			}
			// Busy true marks a live connection. The discovery condition is opened on success as
			// well as on the failure paths, so a waiter wakes up either way and reads the outcome
			// from busy.
			setBusy(BluetoothCommManager.this, true);
			getDiscoveryCondition(BluetoothCommManager.this).open();
		} // end run()

	} // end ConnectThread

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
                                if (BluetoothCommManager.this.getReceiveQueue != null) {
                                    // The message has what=2 and arg1 equal to the byte count; obj
                                    // is the copied data.
                                    BluetoothCommManager.this.getReceiveQueue.obtainMessage(2, readLen, -1, realBuffer).sendToTarget();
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
}
