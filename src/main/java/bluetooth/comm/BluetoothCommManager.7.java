package bluetooth.comm;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;

import app.log.LogContext;
import com.support.lang.text.LogHelper;
import firmware.update.FirmwareUpdater;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	public boolean ready = true;
	public boolean connected = false;
	public short errorCode = Short.MIN_VALUE;
	public short maxRssi = Short.MAX_VALUE;
	public boolean idle = true;
	public List<Byte> sendBuffer = new ArrayList<Byte>();
	public enum DownloadState{
		DOWNLOAD_START,
		DOWNLOAD_END ,
		DOWNLOAD_SEND_OK,
		DOWNLOAD_RECEIVE,
		DOWNLOAD_TIMEOUT,
		DOWNLOAD_ERROR;
	}
	public boolean sending  = false;
	public ConditionVariable downloadCondition = null;
	public byte[] receiveBuffer = new byte[512];
	public int receiveCount = 0;
	public boolean downloading = false;
	public DownloadState downloadState = DownloadState.DOWNLOAD_START;
	public DownloadCallback downloadCallback = null;
	public DownloadCallback pendingCallback = null;
	public boolean cancelled = false;

    @Override
	public void setParameter(final String filePath, DownloadCallback dlCB) {
		LogHelper.log(new StringBuilder(String.valueOf(LogContext.logPrefix())), "downLoad(path, dlCB) begin",
				"BluetoothCommManager");
		pendingCallback = dlCB;
		cancelled = false;
		if (!connected) {
			LogHelper.logError(new StringBuilder(String.valueOf(LogContext.logPrefix())), "Device is not open",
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
						((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-6);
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
						((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-7);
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
			downloadFile2( filePath,  dlCB);
			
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
			if (downloadData(sendBuffer,2000) < 0) {
				LogHelper.log(new StringBuilder(String.valueOf(LogContext.logPrefix())), "downloadSendData failed",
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
								((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-11);
							}else{
								((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-3);
							}
						}
					}
				}).start();
				return;
			}

			LogHelper.log(new StringBuilder(String.valueOf(LogContext.logPrefix())), "mDownLoadCondition block",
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
						LogHelper.logError(new StringBuilder(String.valueOf(LogContext.logPrefix())),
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
									((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-3);
								}
							}
						}).start();
						return;
					}
				}
				else {
					LogHelper.logError(new StringBuilder(String.valueOf(LogContext.logPrefix())), "downloadRcvLen==0",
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
								((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-3);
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
					downloadFile2( filePath,  dlCB);
				}
					break;
				case DOWNLOAD_ERROR:
					LogHelper.logError(new StringBuilder(String.valueOf(LogContext.logPrefix())), "DOWNLOAD_ERROR",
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
								((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-3);
							}
						}
					}).start();
					return;
			
				default:
					LogHelper.logError(new StringBuilder(String.valueOf(LogContext.logPrefix())),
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
								((FirmwareUpdater.FirmwareDownloadCallback) callback).onDownloadError(-3);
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

}
