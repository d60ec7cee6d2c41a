package bluetooth.comm;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import app.log.LogContext;
import com.support.lang.text.LogHelper;
import com.valnetia.card.command.AbstractReader;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives a firmware download over the Bluetooth link as a fixed sequence of request and reply
 * exchanges. Each exchange clears the receive buffer, sends through downloadData, then waits on
 * mDownLoadCondition and reads mDownloadState and downloadRcvData. This class only sets
 * DOWNLOAD_START and DOWNLOAD_END itself, so the reply states and reply bytes have to be filled in
 * by whoever opens the condition.
 */
@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    public boolean ready = true;
    public boolean connected = false;
    public boolean busy = false;
    /**
     * -32768 is Short.MIN_VALUE, the lowest value a short can hold.
     */
    public short errorCode = -32768;
    public boolean idle = true;

    public List<Byte> downloadSendData = new ArrayList<Byte>();
    public ConditionVariable mDownLoadCondition = null;
    /**
     * Replies land here, and only the first few bytes are ever inspected. It is zeroed before
     * every exchange, so opcode bytes left over from an earlier reply can never match the next
     * check.
     */
    public byte[] downloadRcvData = new byte[512];
    public int downLoadRcvLen = 0;
    public boolean mDownLoading = false;
    public boolean mSendingfile = false;
    public DownloadCallback downloadCallback = null;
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
     * States read after each wait. DOWNLOAD_RECEIVE is expected after control messages and
     * DOWNLOAD_SEND_OK after frame blocks. DOWNLOAD_END marks that the method has finished,
     * whether it succeeded or not.
     */
    public enum DOWNLOADSTATE {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }

    /**
     * Sent after the last frame. The device's final reply must start with 0x60 0x05 for the
     * download to count as complete.
     */
    public byte[] ACK_READY = { 0x60, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55 };
    public DOWNLOADSTATE mDownloadState = DOWNLOADSTATE.DOWNLOAD_START;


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
            LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())), "Device is not open",
                    "BluetoothCommManager");
            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
        mDownLoading = true;
        // If nothing updates the state during the first wait, it is still DOWNLOAD_START, and the
        // default branch reports the failure.
        mDownloadState = DOWNLOADSTATE.DOWNLOAD_START;
        idle = false;
        mSendingfile = false;


        downLoadRcvLen = 0;
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }


        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "filePath=" + filepath);

        FileInputStream in = null;
        try {
            in = new FileInputStream(filepath);

        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                    "downLoad FileNotFoundException--1", "BluetoothCommManager");
            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "downLoad IOException--1",
                    "BluetoothCommManager");
            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
            LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                    "is.read failed--IOException--", "BluetoothCommManager");
            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
            LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                    "fileLen<16, no surport this file", "BluetoothCommManager");
            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
            LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                    "is.close() failed--IOException--11--", "BluetoothCommManager");

            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
                mDownLoading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
            LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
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
            for (int i = 0; i < downloadRcvData.length; i++) {
                downloadRcvData[i] = 0;
            }
            mSendingfile = false;
            idle = true;
            // A negative result means the send itself failed. The connected flag is read when the
            // callback thread runs, not here.
            if (downloadData(downloadSendData, 10000L) < 0) {
                LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                        "downloadSendData failed", "BluetoothCommManager");
                downloadSendData.clear();
                mDownLoading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                mClearbuffer = false;
                mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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

            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "mDownLoadCondition block",
                    "BluetoothCommManager");
            // Waits up to 10 seconds. close() re-arms the condition so the next block really waits
            // instead of returning at once.
            mDownLoadCondition.block(10000L);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + mDownloadState);

            if (mDownloadState == DOWNLOADSTATE.DOWNLOAD_RECEIVE) {
                if (downloadRcvData[0] == 0x30 && downloadRcvData[1] == 0x05) {
                    LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "clear device buf successful", "BluetoothCommManager");
                } else {
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "clear device buf failed", "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                switch (mDownloadState) {
                    case DOWNLOAD_TIMEOUT:
                        LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "DOWNLOAD_TIMEOUT", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                        LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                        LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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

        LogHelper.logValue(new StringBuilder(String.valueOf(LogContext.getPrefix())).append("size=").append(size)
                .append(",data[3]=").append(data[3] & 0xff).append(",data[4]=").append(data[4] & 0xff)
                .append(",data[5]=").append(data[5] & 0xff).append(",data[6]="), data[6] & 0xff,
                "BluetoothCommManager");

        downloadSendData.clear();
        for (int i = 0; i < 7; i++) {
            downloadSendData.add(data[i]);
        }
        downLoadRcvLen = 0;
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        // Control exchanges run with mSendingfile false and idle true and expect DOWNLOAD_RECEIVE.
        // Only frame blocks switch to mSendingfile true and idle false, and they expect
        // DOWNLOAD_SEND_OK.
        mSendingfile = false;
        idle = true;

        if (downloadData(downloadSendData, 10000L) < 0) {
            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "downloadSendData failed",
                    "BluetoothCommManager");
            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;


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


        LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "mDownLoadCondition block",
                "BluetoothCommManager");
        mDownLoadCondition.block(10000L);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");


        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + mDownloadState);


        int rcvFrameno;
        if (mDownloadState == DOWNLOADSTATE.DOWNLOAD_RECEIVE) {

            if (downloadRcvData[0] == 0x70) {
                // The send-side CRC variables are reused to hold the device's CRC, which is
                // compared against data[1] and data[2] further down.
                cac_uns_CRC16_hi = downloadRcvData[1];
                cac_uns_CRC16_low = downloadRcvData[2];
                // Bytes 3 and 4 give the frame to resume from, high byte first. The mask drops the
                // byte's sign extension: 0x80 reads as -128, times 256 is -32768, and masking
                // gives 0x8000.
                int rcv_uns_CRC16 = ((downloadRcvData[3] * 256) & 0xff00)
                        + (downloadRcvData[4] & 0xff);
                rcvFrameno = rcv_uns_CRC16;

                // 0xffff means there is no resume point, so sending starts from frame 0.
                if (rcv_uns_CRC16 == 0xffff) {
                    rcvFrameno = 0;
                }
                StringBuilder builder = new StringBuilder(String.valueOf(LogContext.getPrefix()));
                LogHelper.appendPairs(builder, "rcv_CRC16_hi = ", cac_uns_CRC16_hi, ",rcv_CRC16_low=",
                        cac_uns_CRC16_low);
                LogHelper.logWithValue(builder, ",rcvFrameno=", rcvFrameno, "BluetoothCommManager");
            } else {
                LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                        "hand shake failed,tmprcv!=0x70", "BluetoothCommManager");
                downloadSendData.clear();
                mDownLoading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_TIMEOUT",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_ERROR",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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

            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "receive crc==send crc",
                    "BluetoothCommManager");
        } else {
            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "receive crc!=send crc",
                    "BluetoothCommManager");
            crcFailFlag = 1; //crc check fail
        }


        // Confirmation step: the device must echo 0x06 0x42 before any frame is sent.
        downloadSendData.clear();
        downloadSendData.add((byte) 0x06);
        downloadSendData.add((byte) 0x42);
        downLoadRcvLen = 0;
        for (int i = 0; i < downloadRcvData.length; i++) {
            downloadRcvData[i] = 0;
        }
        mSendingfile = false;
        idle = true;
        if (downloadData(downloadSendData, 10000L) < 0) {
            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "downloadSendData failed",
                    "BluetoothCommManager");
            downloadSendData.clear();
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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


        LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "mDownLoadCondition block",
                "BluetoothCommManager");
        mDownLoadCondition.block(10000L);
        mDownLoadCondition.close();
        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

        BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + mDownloadState);

        // If nothing updates the state during this wait, it still reads DOWNLOAD_RECEIVE from the
        // handshake. The zeroed buffer then fails the byte check below, and the result is -3.
        if (mDownloadState == DOWNLOADSTATE.DOWNLOAD_RECEIVE) {
            if (downloadRcvData[0] == 0x06 && downloadRcvData[1] == 0x42) {
                try {
                    // Pause between the confirmation and the first frame. An interruption here
                    // aborts with -100.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "downLoad IOException", "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                        "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B", "BluetoothCommManager");
                downloadSendData.clear();
                mDownLoading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;
                mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
            switch (mDownloadState) {
                case DOWNLOAD_TIMEOUT:
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_TIMEOUT",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_ERROR",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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

            StringBuilder frameBuilder = new StringBuilder(String.valueOf(LogContext.getPrefix()));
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
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                StringBuilder blockBuilder = new StringBuilder(String.valueOf(LogContext.getPrefix()));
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
                    if (downloadData(downloadSendData, 1000L) < 0) {
                        LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "downloadSendData failed", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;

                        if (mDownloadState == DOWNLOADSTATE.DOWNLOAD_ERROR) {
                            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
                            return;
                        } else {
                            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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


                    LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "mDownLoadCondition block", "BluetoothCommManager");
                    // Each block must be confirmed with DOWNLOAD_SEND_OK within 10 seconds. A
                    // timeout reports -12; any other state reports -100.
                    mDownLoadCondition.block(10000L);
                    mDownLoadCondition.close();
                    BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

                    BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + mDownloadState);

                    if (mDownloadState != DOWNLOADSTATE.DOWNLOAD_SEND_OK) {
                        switch (mDownloadState) {
                            case DOWNLOAD_TIMEOUT:
                                LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                        "DOWNLOAD_TIMEOUT", "BluetoothCommManager");
                                downloadSendData.clear();
                                mDownLoading = false;
                                mSendingfile = false;
                                downLoadRcvLen = 0;
                                idle = true;
                                mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                                LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                        "DOWNLOAD_ERROR", "BluetoothCommManager");
                                downloadSendData.clear();
                                mDownLoading = false;
                                mSendingfile = false;
                                downLoadRcvLen = 0;
                                idle = true;
                                mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                                LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                        "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                                downloadSendData.clear();
                                mDownLoading = false;
                                mSendingfile = false;
                                downLoadRcvLen = 0;
                                idle = true;
                                mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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
                        LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "downLoad IOException", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
            for (int k = 0; k < downloadRcvData.length; k++) {
                downloadRcvData[k] = 0;
            }
            mSendingfile = false;
            idle = true;

            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "size=" + size + ",timeout="
                    + 60000L);
            // The final acknowledgement gets 60 seconds to send and 60005 ms to answer, the
            // longest waits in the method.
            if (downloadData(downloadSendData, 60000L) < 0) {
                LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                        "downloadSendData failed", "BluetoothCommManager");
                downloadSendData.clear();
                mDownLoading = false;
                mSendingfile = false;
                downLoadRcvLen = 0;
                idle = true;

                if (mDownloadState == DOWNLOADSTATE.DOWNLOAD_ERROR) {
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
                    return;
                } else {
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;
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

            LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())), "mDownLoadCondition block",
                    "BluetoothCommManager");

            mDownLoadCondition.block(60005L);
            mDownLoadCondition.close();
            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager", LogContext.getPrefix() + "mDownloadState=" + mDownloadState);


            if (mDownloadState == DOWNLOADSTATE.DOWNLOAD_RECEIVE) {
                // 0x60 0x05 is the only reply that counts as success.
                if (downloadRcvData[0] == 0x60 && downloadRcvData[1] == 0x05) {
                    LogHelper.logInfo(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "Download successful", "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;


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
                            + Integer.toHexString(downloadRcvData[0]) + ",downloadRcvData[1]=0x"
                            + Integer.toHexString(downloadRcvData[1]));
                    LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                            "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05",
                            "BluetoothCommManager");
                    downloadSendData.clear();
                    mDownLoading = false;
                    mSendingfile = false;
                    downLoadRcvLen = 0;
                    idle = true;
                    mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;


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
                switch (mDownloadState) {
                    case DOWNLOAD_TIMEOUT:
                        LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "DOWNLOAD_TIMEOUT", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
                        LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
                        LogHelper.logError(new StringBuilder(String.valueOf(LogContext.getPrefix())),
                                "default--DOWNLOAD_ERROR", "BluetoothCommManager");
                        downloadSendData.clear();
                        mDownLoading = false;
                        mSendingfile = false;
                        downLoadRcvLen = 0;
                        idle = true;
                        mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
            mDownLoading = false;
            mSendingfile = false;
            downLoadRcvLen = 0;
            idle = true;
            mDownloadState = DOWNLOADSTATE.DOWNLOAD_END;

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
}
