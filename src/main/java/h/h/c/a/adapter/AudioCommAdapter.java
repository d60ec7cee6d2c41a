/*
 * Receives a CommController's callbacks and logs each one. When data, a parameter reply or an
 * error arrives, it uses lock and the awaitingReply flag to wake a thread waiting for a reply. The
 * constructor requires a context and creates an AudioCommController when none is given. It also
 * fills test packets of 512, 256 and 128 bytes and records candidate sample rates, frame lengths,
 * delays, modes and gains.
 */
package h.h.c.a.adapter;

import android.content.Context;

import comm.control.AudioCommController;
import comm.control.CommController;
import audio.comm.setting.AudioCommParam;
import app.log.DebugLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class AudioCommAdapter extends AdapterBase<AudioCommParam> implements CommController.Listener {
    public CommController controller = null;
    public Context context = null;
    /**
     * Holds the three packets, largest first.
     */
    public List<byte[]> buffers = new ArrayList<byte[]>();
    public byte[] packet512 = new byte[512];
    public byte[] packet256 = new byte[256];
    public byte[] packet128 = new byte[128];
    public List<Integer> sampleRates = new ArrayList<Integer>();
    public List<Integer> frameLengths = new ArrayList<Integer>();
    public List<Integer> delays = new ArrayList<Integer>();
    public List<Integer> modes = new ArrayList<Integer>();
    public List<Float> gains = new ArrayList<Float>();
    /**
     * Set to 3 buffers × 22 = 66 during construction.
     */
    public int packetSize = 0;
    /**
     * Cleared by signal; onData and onParameter wake a waiter only while this is true.
     */
    public boolean awaitingReply = false;
    public Object lock = new Object();

    public AudioCommAdapter(CommController controller, Context context) {
        new AudioCommParam();
        new TreeMap<>();
        new ArrayList<>();
        this.controller = controller;
        this.context = context;
        // A null context throws IllegalArgumentException, whereas a null controller is replaced.
        if (null == this.context) {
            throw new IllegalArgumentException("AudioCommAdapter : constructor arguments are invalid ; context = " + context);
        }
        if (null == this.controller) {
            this.controller = new AudioCommController();
        }

        initPacket(packet512);
        initPacket(packet256);
        initPacket(packet128);

        buffers.clear();
        buffers.add(packet512);
        buffers.add(packet256);
        buffers.add(packet128);

        sampleRates.add(44100);
        sampleRates.add(48000);
        sampleRates.add(22050);
        sampleRates.add(96000);
        sampleRates.add(50000);
        sampleRates.add(32000);
        sampleRates.add(47250);
        sampleRates.add(50400);

        frameLengths.add(3675);
        frameLengths.add(1837);
        frameLengths.add(918);

        delays.add(1000);
        delays.add(3300);
        delays.add(250);
        delays.add(60);
        delays.add(15);

        modes.add(1);
        modes.add(6);

        gains.add(1.0f);
        gains.add(0.2f);

        packetSize = buffers.size() * 22;
        int setSize = frameLengths.size()
                + delays.size() + modes.size()
                + gains.size();
    }

    /**
     * 唤醒等待在锁上的线程
     */
    public void signal() {
        // Callers already hold lock, and Java monitors allow re-entry; notify wakes a single
        // waiter.
        synchronized (lock) {
            awaitingReply = false;
            lock.notify();
        }
    }

    /**
     * Only logs; onCancel, onMessage, onShutDown and both device callbacks likewise only log.
     */
    @Override
    public void onSend(byte cmd) {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onSend type = " + cmd);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onError");
        // Errors wake the waiter whatever the flag, unlike data and parameter replies.
        synchronized (lock) {
            //唤醒等待回复的线程
            signal();
            DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onError - code = " + errorCode + " " + errorMessage);
        }
    }

    @Override
    public void onCancel(byte[] buffer) {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onCancel");
    }

    public synchronized boolean registerListener(Listener<AudioCommParam> l) {
        // Returns true for every listener without storing it.
        return true;
    }

    @Override
    public void onParameter(byte[] buffer) {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onParameter");
        synchronized (lock) {
            // A reply that arrives while nothing is awaited is only logged.
            if (awaitingReply) {
                signal();
                DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onParameter len = " + buffer.length);
            }
        }
    }

    @Override
    public void onMessage(byte[] buffer) {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onMessage");
    }

    @Override
    public void onShutDown(byte[] buffer) {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onShutdown");
    }

    @Override
    public void onData(byte[] buffer) {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onData");
        synchronized (lock) {
            if (awaitingReply) {
                signal();
                DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onData len = " + buffer.length);
            }
        }
    }

    @Override
    public void onDevicePlugged() {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onDevicePlugged");
    }

    @Override
    public void onDeviceUnplugged() {
        DebugLogger.getInstance().log("W-AudioCommAdapter.txt", "onDeviceUnplugged");
    }

    /**
     * 填充发送的数据
     * @param buffer 需要填充的数据
     */
    public void initPacket(byte[] buffer) {
        if (null == buffer) {
            return;
        }

        // A time-seeded random fill covers the whole buffer; buffers shorter than six bytes keep
        // only that fill, with no header.
        Random random = new Random(System.currentTimeMillis());
        random.nextBytes(buffer);

        //如果缓存的长度太短
        if (buffer.length < 6 ) {
            return;
        }

        //填充buffer中的头部与长度
        buffer[0] = (byte)0xff;
        buffer[1] = (byte)0xff;
        buffer[2] = (byte)0xff;
        buffer[3] = (byte)0xff;
        // Bytes 0 to 3 are 0xFF. The length counts the bytes after the six-byte header and is
        // stored big-endian: 512 gives 506, written as 0x01 then 0xFA.
        short length = (short)(buffer.length - 6);
        buffer[4] = (byte)((length >> 8) & 0xff);
        buffer[5] = (byte)(length & 0xff);
    }

}
