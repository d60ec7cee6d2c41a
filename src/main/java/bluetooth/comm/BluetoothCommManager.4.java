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

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {

	public static Context appContext;
	public static boolean connectReceiverRegistered = false;
	public static boolean connectedFlag = false;
	public static boolean closing = false;
	public static BluetoothDevice g_selectedDevice = null;
	/**
	 * Seconds the open call waits for the connect outcome. The 59 s threshold that separates -3
	 * from -2 assumes the default of 60.
	 */
	public static int broadcastTimeout = 60;// s
	public static boolean mACLConnected = false;
	public BluetoothAdapter bluetoothAdapter;
	public Lock lock = null;
	public Lock stateLock = null;
	public boolean connected = false;
	public boolean calibrating = false;
	public boolean connectSuccess = false;
	public ConditionVariable connectCondVar = null;
	public ConditionVariable connectCondition = null;
	public CommCallback callback = null;
	public HandlerThread broadcastThread = null;
	public Handler broadcastHandler = null;
	public short errorCode = -32768;
	public HandlerThread broadcastThread2 = null;
	public Handler broadcastHandler2 = null;
	// set when an open attempt gives up
	public boolean cancelled = false;
	public boolean bondedLastTime = false;
	public boolean ackGot = false;
	public boolean searchEnd = false;
	public boolean pairingRequested = false;
	// 0: this phone must not pair here
	public short deviceStatus = -1;
	public short pairState = -1;
	public ConnectThread connectThread = null;
	public ControlThread ctrlThread = null;
	public UnpackThread unpackThread = null;
	public ConditionVariable ackCondition = null;
	public int connectFailCount = 0;
	public String deviceName = null;
	public boolean openFlag = false;
	public int retryCount = 0;
	public boolean closeFlag = false;
	public int communicationMode = -1;
	public boolean aborted = false;
	public BluetoothDevice selectedDevice = null;
	public int createBondCount = 0;
	public boolean opening = false;
	public Timer scanTimeoutTimer = null;
	public FrameState frameState = FrameState.STX;
	public ArrayList<Byte> frameBytes = new ArrayList<>();
	public ArrayList<Byte> frameBuffer = new ArrayList<>();
	public CommFrame currentFrame = null;
	public byte frameChecksum = 0;
	public Object frameLock = new Object();
	public boolean userWishExit = false;
	public boolean pairingInProgress = false;
	public int pairResult = -1;
	public boolean bluetoothEnabled = false;
	public ConditionVariable bluetoothOnCondition = null;
	public BluetoothAdapter defaultAdapter = null;
	
	/**
	 * Parser states in the order of the frame fields: start byte, type, number high and low byte,
	 * length high and low byte, data, LRC, end byte.
	 */
	public enum FrameState {
		STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX
	}
	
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
				ctrlThread = new ControlThread(null);
				ctrlThread.start();
				BluetoothLog.e("BluetoothCommManager","tryOpenDevice with callback--creat UnpackDataThread");
				unpackThread = new UnpackThread(null);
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
}
