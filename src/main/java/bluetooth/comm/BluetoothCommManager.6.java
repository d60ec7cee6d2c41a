package bluetooth.comm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;

import com.support.lang.text.LogHelper;
import app.device.control.download.DeviceController;
import app.log.LogContext;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class BluetoothCommManager extends CommunicationManagerBase {
    private static final String TAG = "BluetoothCommManager";
    /**
     * Static, so setAppContext on any instance replaces the context for all instances.
     */
    public static Context appContext;
    public int mode;
    public boolean ready = true;
    //连接标志
    public boolean connected = false;
    // 回调函数实现类对象
    public CommCallback callback = null;
    public short errorCode = (short) 0x8000;
    // 连接的线程
    public ConnectThread connectThread = null;
    // 完成标识
    public boolean idle = true;
    // 用户主动中断
    public boolean userBreak = false;

    // 缓冲区
    public List<Byte> sendBuffer = new ArrayList<Byte>();
    // 超时条件
    public ConditionVariable downloadCondition = null;
    public byte[] receiveBuffer = new byte[512];

    public int receiveCount = 0;
    public boolean downloading = false;
    public boolean sending = false;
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

    public DownloadCallback downloadCallback = null;

    public int progressTotal = 0;
    public int frameOffset = 0;
    public boolean frameOffsetEnabled = false;
    public int currentFrame = 0;
    public int totalFrames = 0;
    public enum DownloadState {
        DOWNLOAD_START,
        DOWNLOAD_END,
        DOWNLOAD_SEND_OK,
        DOWNLOAD_RECEIVE,
        DOWNLOAD_TIMEOUT,
        DOWNLOAD_ERROR
    }
    public DownloadState downloadState = DownloadState.DOWNLOAD_START;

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
        LogHelper.info(new StringBuilder(String.valueOf(LogContext.getPrefix())), "begin,type=", type, TAG);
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
            LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "no surport type", TAG);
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
                        ((DeviceController.DownloadHandler) listener).onDownloadError(-1);
                    }
                }
            }.start();
            return -1;
        }

        idle = true;
        if (downloadSendData(sendBuffer,5000L) < 0) {
            LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "downloadSendData failed", TAG);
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
                        ((DeviceController.DownloadHandler) listener).onDownloadError(code);
                    }
                }
            }.start();
            return -1;
        }
        LogHelper.warn(new StringBuilder(String.valueOf(LogContext.getPrefix())), "mDownLoadCondition block", TAG);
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
                    LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_TIMEOUT", TAG);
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
                                ((DeviceController.DownloadHandler) listener)
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                case DOWNLOAD_ERROR:
                    LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_ERROR", TAG);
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
                                ((DeviceController.DownloadHandler) listener)
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                default:
                    LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "default--DOWNLOAD_ERROR", TAG);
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
                                ((DeviceController.DownloadHandler) listener)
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
            StringBuilder builder = new StringBuilder(String.valueOf(LogContext.getPrefix()));
            LogHelper.append(builder, "rcv_CRC16_hi = ", b1, ",rcv_CRC16_low=", b2);
            LogHelper.info(builder, ",rcvFrameno=", rcvFrameno, TAG);
        }else{
            LogHelper.warn(new StringBuilder(String.valueOf(LogContext.getPrefix())), "hand shake failed,tmprcv!=0x50", TAG);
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
                        ((DeviceController.DownloadHandler) listener).onDownloadError(ERROR_CONNECT_TIMEOUT);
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
        LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())).append("data_CRC16 = ")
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
        StringBuilder sizeBuilder = new StringBuilder(String.valueOf(LogContext.getPrefix()));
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
        if (downloadSendData(sendBuffer, 5000L) < 0) {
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
                        ((DeviceController.DownloadHandler) listener).onDownloadError(code);
                    }
                }
            }.start();
            return -1;
        }

        LogHelper.warn(new StringBuilder(String.valueOf(LogContext.getPrefix())), "mDownLoadCondition block", TAG);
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
                    LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_TIMEOUT", TAG);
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
                                ((DeviceController.DownloadHandler) listener)
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                case DOWNLOAD_ERROR:
                    LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_ERROR", TAG);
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
                                ((DeviceController.DownloadHandler) listener)
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
                default:
                    LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "default--DOWNLOAD_ERROR", TAG);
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
                                ((DeviceController.DownloadHandler) listener)
                                        .onDownloadError(ERROR_CONNECT_TIMEOUT);
                            }
                        }
                    }.start();
                    return -1;
            }
        }

        if (receiveBuffer[0] != 0x6) {
            LogHelper.warn(new StringBuilder(String.valueOf(LogContext.getPrefix())),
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
                        ((DeviceController.DownloadHandler) listener)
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
            LogHelper.warn(new StringBuilder(String.valueOf(LogContext.getPrefix())), "downLoad IOException", TAG);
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
                        ((DeviceController.DownloadHandler) listener).onDownloadError(ERROR_DOWNLOAD_FAILED);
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
            StringBuilder frameBuilder = new StringBuilder(String.valueOf(LogContext.getPrefix()));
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
                StringBuilder packetBuilder = new StringBuilder(String.valueOf(LogContext.getPrefix()));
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
                    if (downloadSendData(sendBuffer, 1000L) < 0) {
                        LogHelper.warn(new StringBuilder(String.valueOf(LogContext.getPrefix())), "downloadSendData failed", TAG);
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
                                    ((DeviceController.DownloadHandler) listener).onDownloadError(code);
                                }
                            }
                        }.start();
                        return -1;
                    }
                    LogHelper.warn(new StringBuilder(String.valueOf(LogContext.getPrefix())), "mDownLoadCondition block", TAG);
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
                                LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_TIMEOUT", TAG);
                                sendBuffer.clear();
                                downloading = false;
                                sending = false;
                                receiveCount = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                return -1;
                            case DOWNLOAD_ERROR:
                                LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "DOWNLOAD_ERROR", TAG);
                                sendBuffer.clear();
                                downloading = false;
                                sending = false;
                                receiveCount = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                return -1;
                            default:
                                LogHelper.error(new StringBuilder(String.valueOf(LogContext.getPrefix())), "default--DOWNLOAD_ERROR", TAG);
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
                currentFrame = i;
                // With frameOffsetEnabled, progress is frameOffset + frame + 1 out of
                // progressTotal; otherwise it is frame + 1 out of this file's frame count.
                if (frameOffsetEnabled) {
                    totalFrames = frameOffset;
                    new Thread() {
                        @Override
                        public void run() {
                            DownloadCallback listener = downloadCallback;
                            if (listener != null) {
                                ((DeviceController.DownloadHandler) listener).onDownloadProgress(currentFrame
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
                                ((DeviceController.DownloadHandler) listener).onDownloadProgress(currentFrame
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

    @Override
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
}
