package app.log;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.common.util.data.text.hex.HexUtil;

import java.io.File;
import java.util.Date;

/**
 * sdcard/CommDebug_Manufacturer_Model
 */
public class DebugLogger implements Logger {

    public static DebugLogger instance = null;

    /**
     * Bit 1 writes text lines to files, bit 2 sends to logcat and bit 4 enables byte dumps; 0
     * disables all output.
     */
    public int flags = 0;

    public File logFile = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static DebugLogger getInstance() {
        if (instance == null) {
            instance = new DebugLogger();
        }

        return instance;
    }

    public DebugLogger() {
        String fileName = "CommDebug_" + Build.MANUFACTURER + "_" +
                Build.MODEL;

        File root = Environment.getExternalStorageDirectory();
        logFile = new File(root.getPath() + File.separator + fileName);

        // Makes the CommDebug_manufacturer_model path a directory, because every writer uses it as
        // the folder that holds the files.
        FileLogWriter.ensureDirectory(logFile);
    }

    /**
     * @return 取得目前的 log flag
     */
    public synchronized int getFlags() {
        return flags;
    }

    /**
     * 開始輸出 Log
     * @param tag 識別字或是 Filename
     * @param message 要輸出的訊息
     */
    public synchronized void log(String tag, String message) {
        String timestamp = new Date().toLocaleString();
        if ((flags & 1) != 0) {
            // The tag becomes the file name, and the timestamp fills the bracketed field of each
            // line.
            FileLogWriter.writeLine(logFile.getAbsolutePath(), tag, timestamp, message);
        }

        if ((this.flags & 2) != 0) {
            // With no tag, the timestamp serves as the logcat tag and the debug level is used.
            if (tag == null) {
                Log.d(timestamp, message);
            } else {
                // the first letter of the tag selects the log level
                switch (tag.getBytes()[0]) {
                    case 101:
                    case 69:
                        Log.e(tag, message);
                        break;
                    case 105:
                    case 73:
                        Log.i(tag, message);
                        break;
                    case 119:
                    case 87:
                        Log.w(tag, message);
                        break;
                    default:
                        Log.d(tag, message);
                }
            }
        }

    }

    /**
     * 開始輸出 byte array 的 log to file
     * @param tag file name string
     * @param source The output byte array data
     * @param debugging append to the existing file
     */
    public synchronized void logBytes(String tag, byte[] source, boolean debugging) {
        // tag names the file inside logFile; the same bit also gates logShorts.
        if ((this.flags & 4) != 0) {
            FileLogWriter.writeBytes(logFile.getAbsolutePath(), tag, source, debugging);
        }

    }

    /**
     * 開始輸出 short array 的 log to file
     * @param tag file name string
     * @param source The output short array data
     * @param debugging append to the existing file
     */
    public synchronized void logShorts(String tag, short[] source, boolean debugging) {
        if ((this.flags & 4) != 0) {
            FileLogWriter.writeBytes(logFile.getAbsolutePath(), tag, HexUtil.toBytes(source), debugging);
        }

    }

}
