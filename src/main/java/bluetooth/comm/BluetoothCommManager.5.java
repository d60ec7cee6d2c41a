package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Bluetooth communication manager: opening a device registers the broadcast receivers,
// pairs with the remote device and starts the connection threads.
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	public static Context appContext;
	/**
	 * Static, so one registration flag is shared by every instance.
	 */
	public static boolean isConnectStateReceiverRegistered = false;
	public static boolean pairingRequested = false;
	public static boolean closing = false;
	public static BluetoothDevice connectedDevice = null;
	public static boolean connectWaiting = false;
	/**
	 * Used in seconds; it is multiplied by 1000 for the connect wait.
	 */
	public static int connectTimeoutSeconds = 60;
	public static boolean linkEstablished = false;//true——已经建立链路；false——断开链路

	public BluetoothAdapter bluetoothAdapter;
	public Lock lock = null;
	public Lock stateLock = null;
	public boolean connected = false;
	public boolean calibrating = false;
	public boolean setupConnectionSuccess = false;
	public ConditionVariable connectCondVar = null;
	public ConditionVariable bondCondVar = null;
	public CommCallback callback = null;

	public HandlerThread mHandlerThreadCompat = null;
	public Handler mHandlerCompat = null;

	/**
	 * -32768 is Short.MIN_VALUE.
	 */
	public short errorCode = -32768;

	public HandlerThread mHandlerThreadConnect = null;
	public Handler mHandlerConnect = null;
	public boolean mSetupConnectionFailed = false;
	public boolean bondingStarted = false;
	public boolean connectedFlag = false;
	public boolean isSearching = false;
	public boolean aborted = false;
	public short deviceStatus = -1;
	public short pairResult = -1;
	public ConnectThread mSetupConnectionThread = null;
	public ControlThread ctrlThread = null;
	public UnpackThread unpackThread = null;
	public ConditionVariable ackCondition = null;
	public int lastErrorCode = 0;
	public String deviceName = null;
	public boolean isConnectStarted = false;
	public int connectAttemptTimes = 0;
	public boolean aclDisconnected = false;
	public int commMode = -1;
	public boolean connectPending = false;

	public BluetoothDevice remoteDevice = null;

	public int createBondCount = 0;
	public boolean cancelled2 = false;
	public Timer mScanTimeoutTimer = null;

	public FrameState frameState = FrameState.STX;
	public ArrayList<Byte> frameBytes = new ArrayList<Byte>();
	public ArrayList<Byte> frameBuffer = new ArrayList<Byte>();
	public CommFrame currentFrame2 = null;
	public byte frameChecksum = 0x00;
	public Object frameLock = new Object();
	public boolean userBreak = false;
	public boolean pairingInProgress = false;

	public int lastResult = -1;
    public boolean adapterEnabled = false;  //蓝牙已开启标志
    public ConditionVariable bluetoothOnCondition = null;//开启蓝牙用

 
	public BluetoothAdapter defaultAdapter = null;
	
	
	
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
				commMode = 1;
				BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
			} else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
				commMode = 0;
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
									mSetupConnectionThread .cancel4();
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
							mSetupConnectionThread .cancel4();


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
				ctrlThread = new ControlThread(null);
				ctrlThread.start();

				BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
				unpackThread = new UnpackThread(null);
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
							mSetupConnectionThread.cancel4();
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
	 * Listed in frame field order: start byte, type, a two-byte number and a two-byte length (high
	 * byte first), the data, the LRC and the end byte.
	 */
	public enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}

}
