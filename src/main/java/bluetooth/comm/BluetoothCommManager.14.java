package bluetooth.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	private static final String TAG = "BluetoothCommManager";

	public static Context appContext;

	public Lock lock = null;
	public Lock stateLock = null;

	public BluetoothAdapter bluetoothAdapter;
	public boolean ready = true;

	public boolean connected = false;
	public boolean calibrating = false;
	public int retryCount = 0;
	public long ackTimeout = 1000;
	public long dataTimeout = 5000;
	public CommCallback callback = null;
	public short errorCode = -32768;
	public CommData pendingData = null;
	public int dataLength = 75536;
	public boolean defaultNeedSetPin = false;
	public String deviceName = null;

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
			mmDevice = device;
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
			setSendThread(BluetoothCommManager.this, new DataWriter(mmSocket));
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

}
