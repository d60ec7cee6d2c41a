package bluetooth.comm;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;

import app.log.LogContext;
import app.reader.ReaderController.DownloadCallback;
import com.support.lang.text.LogHelper;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
	private static final String TAG = "BluetoothCommManager";

	/**
	 * download treats only DOWNLOAD_SEND_OK after a wait as success and sets DOWNLOAD_END before
	 * every return.
	 */
	public enum DownloadState {
		DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR
	}

	public boolean ready = true;
	public boolean connected = false;

	public short m_errorCode = -32768;
	public boolean idle = true;

	/*
	 * 0: detect the file type from the file header, 1: UNS file
	 */
	public int fileType = 0;

	public List<Byte> sendBuffer = new ArrayList<Byte>();
	public ConditionVariable downloadCondition = null;

	/*
	 * Receiving buffer
	 */
	public byte[] receiveBuffer = new byte[512];

	/*
	 * Number of bytes received
	 */
	public int rxLength = 0;

	/*
	 * Download status flag: download in progress
	 */
	public boolean downloading = false;

	/*
	 * Download status flag: a download frame is being sent
	 */
	public boolean sending = false;

	/**
	 * The download process callback
	 */
	public CommCallback downloadCallback = null;

	public CommCallback pendingCallback = null;

	public int progressTotal = 0;
	public int frameOffset = 0;
	public boolean isDownloading = false;
	public byte[] ackBytes = new byte[] { (byte) 0x60, (byte) 0x55,
			(byte) 0x55, (byte) 0x55, (byte) 0x55 };

	/**
	 * Download state
	 */
	public DownloadState downloadState = DownloadState.DOWNLOAD_START;

	/**
	 * Blocks the calling thread for the whole transfer, waiting up to 10 s after each handshake
	 * frame. Every return resets sendBuffer, downloading, sending, rxLength and idle and leaves
	 * downloadState at DOWNLOAD_END. Only some exits also report through the callback: a failed
	 * handshake wait or a failed file transfer returns without one.
	 */
	public final void download(final byte data[], CommCallback callback) {
		// Kept separately because downloadCallback is only assigned below. The not-connected error
		// must reach the callback of this call, not one left from an earlier download.
		pendingCallback = callback;

		if (!connected) {
			LogHelper.logText(new StringBuilder(String.valueOf(LogContext.prefix())),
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
						String.valueOf(LogContext.prefix()))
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
						String.valueOf(LogContext.prefix())).append(
								"fileTypeString=").append(fileTypeString)
						.toString());

				// The first matching tag wins, so the order of these checks decides the type of a
				// header that contains more than one tag.
				if (fileTypeString.contains("CTRL")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is CTRL file").toString());
					filetype = 0;

				} else if (fileTypeString.contains("USER")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is USER file").toString());
					filetype = 1;

				} else if (fileTypeString.contains("PAR")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is PARA file").toString());
					filetype = 2;
				} else if (fileTypeString.contains("LANDI-UNS")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is UNS file").toString());
					filetype = 3;
				} else if (fileTypeString.contains("FONT")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is FONT file").toString());
					filetype = 4;

				} else if (fileTypeString.contains("USCFG")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is USCFG file").toString());
					filetype = 5;

				} else if (fileTypeString.contains("DBCFG")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is DBCFG file").toString());
					filetype = 6;

				} else if (fileTypeString.contains("PMPT")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is PROMPT file").toString());
					filetype = 7;

				} else if (fileTypeString.contains("BTFW")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is BTFW file").toString());
					filetype = 8;

				} else if (fileTypeString.contains("GM")) {
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append(
									"file is GM file").toString());
					filetype = 9;
				} else {// unsupported file type

					BluetoothLog.e(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix()))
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
						new StringBuilder(String.valueOf(LogContext.prefix())),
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
						new StringBuilder(String.valueOf(LogContext.prefix())),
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
					String.valueOf(LogContext.prefix())).append(
							"rawFileData[16]=").append(data[16])
					.append(",rawFileData[17]=").append(data[17])
					.append(",rawFileData[18]=").append(data[18])
					.append(",rawFileData[19]=").append(data[19]).toString());

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append(
							"((int)rawFileData[18])&0xff=").append(
							data[18] & 0xff).toString());

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append("fileNum=")
					.append(fileNum).toString());

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append(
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
					new StringBuilder(String.valueOf(LogContext.prefix()))
							.append("cac_uns_CRC16_hi=").append(
									cac_uns_CRC16_hi & 0xff).append(
									",cac_uns_CRC16_low=").append(
									cac_uns_CRC16_low & 0xff).append(
									",cac_uns_CRC16="), uns_CRC16 & 0xffff,
					TAG);

			if ((cac_uns_CRC16_low != uns_CRC16_low)
					|| (cac_uns_CRC16_hi != uns_CRC16_hi)) {
				LogHelper.logText(
						new StringBuilder(String.valueOf(LogContext.prefix())),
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
							String.valueOf(LogContext.prefix())).append("k=")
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
							String.valueOf(LogContext.prefix())).append("k=")
							.append(m).append(",fileOffSet=").append(fileOffset)
							.append(",fileLen=").append(fileLen)
							.append(",file entry out of range").toString());
					abortDownload(-2);
					return;
				}
				StringBuilder sb = new StringBuilder(
						String.valueOf(LogContext.prefix()));
				LogHelper.appendPair(sb, "k=", m, ",fileOffSet=", fileOffset);
				LogHelper.logValue(sb, ",fileLen=", fileLen, TAG);

				for (int j = 0; j < 16; j++) {
					tempByte[j] = data[fileOffset + j];
				}
				try {
					fileTypeString = new String(tempByte,
							new String(byteString));
					BluetoothLog.w(TAG, new StringBuilder(
							String.valueOf(LogContext.prefix())).append("k=")
							.append(m).append(",fileTypeString=").append(
									fileTypeString).toString());

					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append(
										"k=").append(m).append(
												",file is CTRL file")
								.toString());

					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append(
										"k=").append(m).append(
												",file is USER file")
								.toString());

					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append(
										"k=").append(m).append(
												",file is PARA file")
								.toString());
						// The 8192 limit is applied here as well so the frame count matches what
						// the second pass sends. Example: fileLen 10000 counts 2 frames, not 3.
						if (fileLen > 8 * 1024) {
							BluetoothLog.w(TAG, new StringBuilder(
									String.valueOf(LogContext.prefix()))
									.append("k=").append(m).append(
											",PARA file--fileLen=")
									.append(fileLen).append(
											",set it to 8192").toString());
							fileLen = 8 * 1024;
						} else {
							BluetoothLog.w(TAG, new StringBuilder(
									String.valueOf(LogContext.prefix())).append(
											"k=").append(m).append(
													",PARA file--fileLen=").append(
															fileLen).toString());
						}

					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("k=")
								.append(m).append(",file is FONT file")
								.toString());

					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("k=")
								.append(m).append(",file is USCFG file")
								.toString());

					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("k=")
								.append(m).append(",file is DBCFG file")
								.toString());

					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("k=")
								.append(m).append(",file is PROMPT file")
								.toString());

					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("k=")
								.append(m).append(",file is BTFW file")
								.toString());

					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("k=")
								.append(m).append(",file is GM file")
								.toString());

					} else {// unsupported file type

						BluetoothLog.e(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("k=")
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
							String.valueOf(LogContext.prefix())).append("i=")
							.append(0).append(
									",UnsupportedEncodingException--11")
							.toString());
				}

				// number of frames needed for this file
				int singleFileTolFrame = (fileLen + FRAME_LEN - 1) / FRAME_LEN;

				progressTotal += singleFileTolFrame;
				StringBuilder frameLog = new StringBuilder(
						String.valueOf(LogContext.prefix()));
				LogHelper.appendPair(frameLog, "k=", m, ",fileLen=", fileLen);
				BluetoothLog.w(TAG, frameLog.append(",singleFileTotalFrame=")
						.append(singleFileTolFrame).toString());
			}

			LogHelper.logNumber(
					new StringBuilder(String.valueOf(LogContext.prefix()))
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
			int result = downloadSendData(sendBuffer, 1*1000L);

			if (result < 0) {
				LogHelper.traceText(
						new StringBuilder(String.valueOf(LogContext.prefix())),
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
					new StringBuilder(String.valueOf(LogContext.prefix())),
					"mDownLoadCondition block", TAG);


			// Waits up to 10 s for downloadCondition to be opened; downloadState must then be
			// DOWNLOAD_SEND_OK. If nothing changes the state within the wait, it is still
			// DOWNLOAD_START and the default branch below ends the download. close() re-arms the
			// condition so the next wait blocks again. downloadCondition starts as null and must
			// be set before any download reaches here.
			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append(
							"mDownLoadCondition close").toString());

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append("mDownloadState=")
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
						String.valueOf(LogContext.prefix()));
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
							String.valueOf(LogContext.prefix())).append("i=")
							.append(i).append(",fileTypeString=").append(
									fileTypeString).toString());

					// headType uses the same numbers as filetype above and is passed to
					// downloadData. It stays -1 only if decoding the tag throws.
					if (fileTypeString.contains("CTRL")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append(
										"i=").append(i).append(
												",file is CTRL file")
								.toString());
						headType = 0;
					} else if (fileTypeString.contains("USER")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append(
										"i=").append(i).append(
												",file is USER file")
								.toString());
						headType = 1;

					} else if (fileTypeString.contains("PAR")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append(
										"i=").append(i).append(
												",file is PARA file")
								.toString());
						headType = 2;
						if (fileLen > 8 * 1024) {
							BluetoothLog.w(TAG, new StringBuilder(
									String.valueOf(LogContext.prefix()))
									.append("i=").append(i).append(
											",PARA file--fileLen=")
									.append(fileLen).append(
											",set it to 8192").toString());
							fileLen = 8 * 1024;
						} else {
							BluetoothLog.w(TAG, new StringBuilder(
									String.valueOf(LogContext.prefix())).append(
											"i=").append(i).append(
													",PARA file--fileLen=").append(
															fileLen).toString());
						}

					} else if (fileTypeString.contains("FONT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("i=")
								.append(i).append(",file is FONT file")
								.toString());
						headType = 4;
					} else if (fileTypeString.contains("USCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("i=")
								.append(i).append(",file is USCFG file")
								.toString());
						headType = 5;
					} else if (fileTypeString.contains("DBCFG")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("i=")
								.append(i).append(",file is DBCFG file")
								.toString());
						headType = 6;

					} else if (fileTypeString.contains("PMPT")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("i=")
								.append(i)
								.append(",file is PROMPT file").toString());

						headType = 7;
					} else if (fileTypeString.contains("BTFW")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("i=")
								.append(i).append(",file is BTFW file")
								.toString());
						headType = 8;
					} else if (fileTypeString.contains("GM")) {
						BluetoothLog.w(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("i=")
								.append(i).append(",file is GM file")
								.toString());
						headType = 9;
					} else {// unsupported file type

						BluetoothLog.e(TAG, new StringBuilder(
								String.valueOf(LogContext.prefix())).append("i=")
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
							String.valueOf(LogContext.prefix())).append("i=")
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
					String.valueOf(LogContext.prefix())).append(" not uns file")
					.toString());

			CRC16 crc = new CRC16();
			int crcResult;
			crcResult = crc.getCrc(data);

			byte data_CRC16_low = (byte) (crcResult & 0x00ff);
			byte data_CRC16_hi = (byte) ((crcResult >> 8) & 0xff);

			LogHelper.logNumber(
					new StringBuilder(String.valueOf(LogContext.prefix()))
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

			int result = downloadSendData(sendBuffer, 1 * 1000L);

			if (result < 0) {
				LogHelper.traceText(
						new StringBuilder(String.valueOf(LogContext.prefix())),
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
					new StringBuilder(String.valueOf(LogContext.prefix())),
					"mDownLoadCondition block", TAG);

			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append(
							"mDownLoadCondition close").toString());

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append("mDownloadState=")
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
						String.valueOf(LogContext.prefix()));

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
				String.valueOf(LogContext.prefix())).append("fileNum=")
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
			int result = downloadSendData(sendBuffer, 1 * 1000L);

			if (result < 0) {
				LogHelper.traceText(
						new StringBuilder(String.valueOf(LogContext.prefix())),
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
					new StringBuilder(String.valueOf(LogContext.prefix())),
					"mDownLoadCondition block", TAG);

			downloadCondition.block(10000);
			downloadCondition.close();

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append(
							"mDownLoadCondition close").toString());

			BluetoothLog.w(TAG, new StringBuilder(
					String.valueOf(LogContext.prefix())).append("mDownloadState=")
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
					new StringBuilder(String.valueOf(LogContext.prefix())),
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
					String.valueOf(LogContext.prefix())).append(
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

}
