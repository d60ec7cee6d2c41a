/*
 * Finds one attached USB device whose vendor and product ids match one of four fixed pairs, gets
 * permission for it, claims one interface with its IN and OUT endpoints, and then starts a
 * UsbReadThread that feeds incoming packets to a ParserThread. openDevice drives the whole
 * sequence. It registers a detach receiver and a permission receiver, each on its own
 * HandlerThread, then blocks on openCondition until InitThread has run initInterfaceAndEndpoint;
 * InitThread is started either directly or from the permission receiver. sendData writes through
 * the OUT endpoint and closeDevice tears everything down. lock serializes open, send and close,
 * and deviceOpen marks a completed open.
 */
package usb.driver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import bluetooth.comm.UsbHidManager;
import usb.api.DataCallback;
import usb.protocol.ParserThread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UsbDriver {

    private static final String TAG = "UsbManager_usbDeviceDriver";

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Static, so every UsbDriver shares one context; each constructor call and each setContext
     * call replaces it for all instances.
     */
    public static Context appContext = null;

    public static UsbDriver instance = null;
    public UsbDriver(Context context)
    {
        appContext = context;
    }

    public final Context getContext() {
        return appContext;
    }

    public final void setContext(Context context) {
        appContext = context;
    }

    public UsbManager usbManager = null;

    public UsbInterface usbInterface = null;

    public UsbEndpoint outEndpoint = null;

    public UsbEndpoint inEndpoint = null;

    /**
     * Stays 64 until initInterfaceAndEndpoint reads the real size from the IN endpoint;
     * outMaxPacketSize below works the same way for the OUT endpoint.
     */
    public int inMaxPacketSize = 64;

    public int outMaxPacketSize = 64;

    public UsbDevice usbDevice = null;
    /**
     * Copied from the matched device in openDevice; initInterfaceAndEndpoint checks this pair to
     * decide whether to stop at interface 0.
     */
    public int vendorId = 0;
    public int productId = 0;

    public UsbDeviceConnection deviceConnection = null;
    public PendingIntent permissionIntent;

    /**
     * Replaced with a fresh, closed ConditionVariable on each openDevice call; InitThread opens it
     * to release the waiting openDevice.
     */
    public ConditionVariable openCondition = null;

    /**
     * Held for the whole of openDevice, including its wait of up to 30 seconds, and for
     * closeDevice and sendData, so a send or close started during an open waits for the open to
     * finish.
     */
    public Lock lock = new ReentrantLock();
    public HandlerThread broadcastThread = null;
    public HandlerThread permissionThread = null;
    public Handler broadcastHandler = null;
    public Handler permissionHandler = null;

    /**
     * Written by InitThread and read by openDevice after its wait; deviceOpen is set only when
     * initOk was true at that point.
     */
    public boolean initOk = false;
    public boolean deviceOpen = false;

    public DataCallback callback = null;

    public UsbReadThread readThread = null;

    public ParserThread parserHandle = null;


    /**
     * Picks an interface, opens the device, claims the interface and records its endpoints.
     * Returns 0 on success, -1 for a null device, -2 when the device has no interfaces, -3 when
     * the claim fails and -4 when the connection cannot be opened. Needs usbManager already set by
     * openDevice; it runs on InitThread.
     */
    public final int initInterfaceAndEndpoint(UsbDevice device) {
        if (device == null) {
            Log.d(TAG,"initInterfaceAndEndpoint--usbDevice==null");
            return -1;
        }
        Log.d(TAG,"InterfaceCount:" + device.getInterfaceCount());
        // Without the early break, usbInterface ends as the last interface: a device with
        // interfaces 0 and 1 and any other id pair gets interface 1. Only for the pair checked
        // below does the loop stop at interface 0.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface Interface = device.getInterface(i);
            Log.d(TAG,"interface:" + i + ",EndpointCount:" + Interface.getEndpointCount() + ",Interface:" + Interface.toString());
            usbInterface = Interface;
            if (vendorId == 0x26f1 && productId == 0x56b0 && i == 0) {//该设备使用第0个接口作为CDC接口
                Log.d(TAG,"find rp cdc interface");
                break;
            }
        }
        // Still null only when the device reports zero interfaces, since the loop assigns every
        // interface it visits.
        if (usbInterface != null) {
            UsbDeviceConnection conn = null;
            conn = usbManager.openDevice(device);

            if (conn == null) {
                Log.d(TAG,"mUsbManager.openDevice failed");
                return -4;
            }

            // The true argument forces the claim, disconnecting a kernel driver from the interface
            // if one is bound.
            if (conn.claimInterface(usbInterface, true)) {
                Log.d(TAG,"find interface");
                deviceConnection = conn;
                UsbInterface intf = usbInterface;

                // Each endpoint is sorted by direction only. If several share a direction the last
                // one wins, and an endpoint of neither direction is skipped.
                for (int index = 0; index < intf.getEndpointCount(); index++) {
                    if (intf.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_IN) { //输入endpoint从USB设备读数据和查询
                        inEndpoint = intf.getEndpoint(index);
                        inMaxPacketSize = inEndpoint.getMaxPacketSize();
                        Log.d(TAG,"find inEndpoint=" + inEndpoint + "index=" + index);
                        Log.d(TAG,"mInEndpointMaxPacketSize=" + inMaxPacketSize);
                    } else if (intf.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_OUT) { //输出endpoint向USB设备写数据
                        outEndpoint = intf.getEndpoint(index);
                        outMaxPacketSize = outEndpoint.getMaxPacketSize();
                        Log.d(TAG,"find outEndpoint=" + outEndpoint + "index=" + index);
                        Log.d(TAG,"mOutEndpointMaxPacketSize=" + outMaxPacketSize);
                    }
                    else
                    {
                        continue;
                    }

                }
            } else {
                // Closed here because on this path the connection was never stored in
                // deviceConnection, so nothing else would close it.
                conn.close();
                return -3;
            }

        } else {
            Log.d(TAG,"not find interface");
            return -2;
        }
        return 0;
    }

    /**
     * Runs on broadcastThread. Attach is only logged; detach of the opened device (or of one not
     * named) reports -10 to the callback when it is a UsbHidManager.
     */
    public final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG,"receive attach or detach broadcast");

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(TAG,"usb device attach");

            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(TAG,"usb device detach");

                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if ((device == null || device.equals(usbDevice)) && callback instanceof UsbHidManager) {
                    ((UsbHidManager) callback).onError(-10);
                }
            }
        }
    };

    /**
     * Runs on permissionThread after openDevice calls requestPermission, and ignores broadcasts
     * for other devices. On a grant it starts InitThread, which opens openCondition. On a denial
     * nothing opens the condition, so openDevice waits out its full 30 seconds and returns -3.
     */
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG,"receive UsbPermission broadcast,action=" + action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Uses the receiver's own monitor, not lock, which openDevice is holding while it
                // waits for this broadcast.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device == null) {
                        Log.d(TAG,"usbDevice == null, return");
                        return;
                    }

                    if (!usbDevice.equals(device)) {
                        Log.d(TAG,"mUsbDevice not equal  usbDevice, return");
                        return;
                    }
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        Log.d(TAG,"PERMISSION_GRANTED");
                        InitThread initThread = new InitThread();
                        initThread.start();
                    } else {
                        Log.d(TAG,"permission denied for device " + device);

                    }
                }

            }

        }
    };


    /**
     * Sends the first len bytes of SendData to the OUT endpoint as one bulk transfer, with timeout
     * in milliseconds. Returns whatever bulkTransfer returns: the count sent, or a negative value
     * on failure. Returns -1 without sending when the device is not open, and -2 when SendData is
     * null or shorter than len; for example a 10-byte array with len 12 gives -2.
     */
    public int sendData(byte[] SendData, int len, int timeout) {
        int ret = -1;
        // Waits here while openDevice or closeDevice holds the lock, so a transfer never runs
        // against a connection that is being set up or closed.
        lock.lock();
        if (!deviceOpen) {
            Log.d(TAG,"writeDevice-usb device not open");

        } else {
            if (SendData == null || SendData.length < len) {
                Log.d(TAG,"writeDevice-ArrayOfByte==null||ArrayOfByte.length<len");
                lock.unlock();
                return -2;
            }
            Log.d(TAG,"sendData-begin");
            if (!deviceOpen) {
                Log.d(TAG,"sendData-usb device not open");
            } else {

                ret = deviceConnection.bulkTransfer(outEndpoint, SendData, len, timeout);
                Log.d(TAG,"sendData ret:" + String.valueOf(ret));
            }
        }
        lock.unlock();
        return ret;
    }

    /**
     * A null argument is ignored and the previous callback stays in place, so this method cannot
     * clear it.
     */
    public void setCallback(DataCallback callback)
    {
        if (callback != null)
        {
            this.callback = callback;
        }
    }

    /**
     * Must be given a non-null ParserThread before openDevice can succeed. openDevice hands the
     * new read thread to it, and UsbReadThread posts every packet to it.
     */
    public void setParserThread(ParserThread parserHandle)
    {
        Log.d(TAG,"setParserThread");

        this.parserHandle = parserHandle;
    }

    /**
     * Under lock, stops the read thread, releases and closes the connection, unregisters both
     * receivers, quits both handler threads and clears the device state so openDevice can start
     * afresh. When the device is not open it does nothing; it returns 0 in every case.
     */
    public int closeDevice() {
        lock.lock();
        if (!deviceOpen) {
            Log.d(TAG,"usb device not open");
        } else {
            Log.d(TAG,"closeDeviceUSB begin");

            if (readThread != null) {
                // Cancelling first clears the read loop's running flag and cancels its pending
                // request, so the loop stops waiting on the connection before the connection is
                // closed below.
                readThread.cancel();

                readThread = null;
            }
            if (deviceConnection != null) {

                deviceConnection.releaseInterface(usbInterface);
                try {
                    // The 300 ms pause after releasing and the 500 ms pause after closing are both
                    // slept while lock is held, so a sendData caller waits at least 0.8 s behind a
                    // close.
                    Thread.sleep(300);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
                deviceConnection.close();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
                deviceConnection = null;
            }

            //试着解注册
            try {
                // Same best-effort unregistering as in openDevice: a receiver that was not
                // registered only produces a log line.
                appContext.unregisterReceiver(detachReceiver);
            } catch (IllegalArgumentException iae) {

                Log.d(TAG,"Receiver not registered--3--");
            } catch (Exception e1) {

                Log.d(TAG,"--unknown Exception catched--3--");
            }
            //线程非空则清理！防止很多个线程都存在！

            if (broadcastThread != null) {
                broadcastThread.quit();
                broadcastThread = null;
            } else {
                Log.d(TAG,"broadcastThread=null--3--");
            }
            try {
                appContext.unregisterReceiver(permissionReceiver);
            } catch (IllegalArgumentException iae) {
                Log.d(TAG,"Receiver not registered--4--");
            } catch (Exception e1) {
                Log.d(TAG,"--unknown Exception catched--4--");
            }
            //线程非空则清理！防止很多个线程都存在！

            if (permissionThread != null) {
                permissionThread.quit();
                permissionThread = null;
            } else {
                Log.d(TAG,"broadcastUsbPermissionThread=null--4--");
            }

            //释放干净，等待下次重新使用
            usbManager = null;
            // Together with usbManager above, these fields go back to null, so the next openDevice
            // or searchDevices fetches the manager again from the context.
            usbInterface = null;
            outEndpoint = null;
            inEndpoint = null;
            usbDevice = null;
            deviceConnection = null;
            // With initOk and deviceOpen false, a later sendData returns -1 and openDevice runs
            // its full sequence again.
            initOk = false;
            deviceOpen = false;
            readThread = null;
            Log.d(TAG,"closeDeviceUSB end");
        }

        lock.unlock();
        return 0;

    }

    /**
     * Started once the device has permission, either directly from openDevice or from
     * permissionReceiver. It runs initInterfaceAndEndpoint on its own thread, stores the outcome
     * in initOk and then opens openCondition.
     */
    public class InitThread extends Thread {
        @Override
        public void run() {

            super.run();
            int ret = -1;

            ret = initInterfaceAndEndpoint(usbDevice);
            if (ret != 0) {
                Log.d(TAG,"initInterfaceAndEndpoint failed,ret=" + ret);
                initOk = false;
            } else {
                initOk = true;
            }
            // Opened on success and on failure alike, so openDevice wakes as soon as the attempt
            // ends rather than at its timeout. initOk is written before this line, so the woken
            // thread reads the result.
            openCondition.open();
        }
    }


    /**
     * Returns 0 on success or when already open, -1 when no UsbManager is available, and -2 when
     * no device matches. Returns -3 when permission is denied, init fails or init takes over 30 s,
     * and -4 when a receiver cannot be registered. Holds lock throughout, including the wait, and
     * every failure path quits the handler threads it started and unregisters the receivers it
     * registered.
     */
    public int openDevice() {
        lock.lock();
        if (deviceOpen) {
            Log.d(TAG,"usb device has opened");
            lock.unlock();
            return 0;
        }
        // Clears any state left by an earlier failed open before searching again.
        usbManager = null;
        usbInterface = null;
        outEndpoint = null;
        inEndpoint = null;
        usbDevice = null;
        deviceConnection = null;
        initOk = false;
        deviceOpen = false;
        readThread = null;
        // A new, closed condition for each attempt, so a condition opened by an earlier attempt
        // cannot release this wait early.
        openCondition = new ConditionVariable();

        //试着解注册
        try {

            // Unregistering first stops the receiver from being registered twice if an earlier
            // open left it in place. When it was not registered, the IllegalArgumentException is
            // expected and only logged.
            appContext.unregisterReceiver(detachReceiver);
        } catch (IllegalArgumentException iae) {

            Log.d(TAG,"Receiver not registered--1--");
        } catch (Exception e1) {

            Log.d(TAG,"--unknown Exception catched--1--");
        }

        // Broadcasts for detachReceiver are delivered on this thread's looper rather than the main
        // thread, through the handler passed to registerReceiver below.
        broadcastThread = new HandlerThread("demoUsbReceiver");

        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        try {
            appContext.registerReceiver(detachReceiver, filter, null, broadcastHandler);
        } catch (IllegalStateException ise) {

            ise.printStackTrace();
            Log.e(TAG,"IllegalStateException--1-1-");
            broadcastThread.quit();
            broadcastThread = null;
            lock.unlock();
            return -4;
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG,"registerReceiver-unknow Exception catched--1--");
            broadcastThread.quit();
            broadcastThread = null;
            lock.unlock();
            return -4;
        }

        // Fetched only after the detach receiver is registered, so the -1 path below must undo
        // that registration and quit broadcastThread.
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            //试着解注册
            try {
                appContext.unregisterReceiver(detachReceiver);
            } catch (IllegalArgumentException iae) {
                Log.d(TAG,"Receiver not registered--3--");
            } catch (Exception e1) {
                Log.d(TAG,"--unknown Exception catched--3--");
            }
            //线程非空则清理！防止很多个线程都存在！

            if (broadcastThread != null) {
                broadcastThread.quit();
                broadcastThread = null;
            } else {
                Log.d(TAG,"broadcastThread=null--3--");
            }

            lock.unlock();
            return -1;
        } else {
            Log.d(TAG,"UsbManager:" + usbManager.toString());
        }

        //查找可使用设备
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();

        Log.d(TAG,"device counts:" + deviceMap.size());

        // Takes the first device that matches one of the four id pairs and only logs the others.
        // HashMap iteration order decides which device wins when several match.
        for (UsbDevice device : deviceMap.values()) {
            Log.d(TAG,"usb info:"
                            + String.valueOf(device.getDeviceId()) + ";"
                            + Integer.toHexString(device.getVendorId()) + ";"
                            + Integer.toHexString(device.getProductId()) + ";"
                            + String.valueOf(device.getDeviceClass()) + ";"
                            + String.valueOf(device.getDeviceSubclass()) + ";"
                            + String.valueOf(device.getDeviceProtocol())
            );
            //支持的设备(VID/PID)
            if ((device.getVendorId() == 0x0525 && device.getProductId() == 0xA4A7)
                    || (device.getVendorId() == 0x26F1 && device.getProductId() == 0x5659)
                    || (device.getVendorId() == 0x26F1 && device.getProductId() == 0x5650)
                    || (device.getVendorId() == 0x26F1 && device.getProductId() == 0x56B0)) {
                vendorId = device.getVendorId();
                productId = device.getProductId();
                usbDevice = device;
                Log.d(TAG,"find correct device:" + usbDevice);
                break;
            }


        }

        // usbDevice was cleared at the start, so it is still null exactly when the loop found no
        // match.
        if (usbDevice == null) {
            Log.d(TAG,"not find correct device");

            //试着解注册
            try {
                appContext.unregisterReceiver(detachReceiver);
            } catch (IllegalArgumentException iae) {

                Log.d(TAG,"Receiver not registered--4--");
            } catch (Exception e1) {

                Log.d(TAG,"--unknown Exception catched--4--");
            }
            //线程非空则清理！防止很多个线程都存在！

            if (broadcastThread != null) {
                broadcastThread.quit();
                broadcastThread = null;
            } else {

                Log.d(TAG,"broadcastThread=null--4--");
            }
            lock.unlock();
            return -2;
        }

        try {

            appContext.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException iae) {
            Log.d(TAG,"Receiver not registered--2--");
        } catch (Exception e1) {
            Log.d(TAG,"--unknown Exception catched--2--");
        }


        // A second handler thread, separate from broadcastThread, on which permissionReceiver
        // runs.
        permissionThread = new HandlerThread("demoUsbPermissionReceiver");
        permissionThread.start();
        permissionHandler = new Handler(permissionThread.getLooper());


        // The system fires this broadcast with the grant result after requestPermission;
        // permissionReceiver is registered for the same action.
        permissionIntent = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);

        try {
            appContext.registerReceiver(permissionReceiver, permissionFilter, null, permissionHandler);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            Log.e(TAG,"IllegalStateException--2-1-");
            permissionThread.quit();
            permissionThread = null;
            //试着解注册
            //因为刚刚注册了第一个，所以要解注册
            try {
                appContext.unregisterReceiver(detachReceiver);
            } catch (IllegalArgumentException iae) {
                Log.d(TAG,"Receiver not registered--5--");
            } catch (Exception e1) {
                Log.d(TAG,"--unknown Exception catched--5--");
            }

            if (broadcastThread != null) {
                broadcastThread.quit();
                broadcastThread = null;
            } else {

                Log.d(TAG,"broadcastThread=null--5--");
            }

            lock.unlock();
            return -4;
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG,"registerReceiver-unknow Exception catched--2--");
            permissionThread.quit();
            permissionThread = null;
            //试着解注册
            //因为刚刚注册了第一个，所以要解注册
            try {
                appContext.unregisterReceiver(detachReceiver);
            } catch (IllegalArgumentException iae) {

                Log.d(TAG,"Receiver not registered--6--");
            } catch (Exception e1) {

                Log.d(TAG,"--unknown Exception catched--6--");
            }

            if (broadcastThread != null) {
                broadcastThread.quit();
                broadcastThread = null;

            } else {

                Log.d(TAG,"broadcastThread=null--6--");
            }

            lock.unlock();
            return -4;
        }


        // With permission already held, InitThread starts at once. Otherwise the system asks the
        // user, and InitThread starts only from permissionReceiver after a grant.
        if (usbManager.hasPermission(usbDevice)) {
            Log.d(TAG,"hasPermission");
            InitThread initThread = new InitThread();
            initThread.start();
        } else {
            Log.d(TAG,"not hasPermission");
            usbManager.requestPermission(usbDevice, permissionIntent);//向Android查询权限认证
        }
        // Blocks up to 30000 ms and returns early once InitThread opens the condition. If the wait
        // times out, initOk is still false and the open fails with -3, even if InitThread finishes
        // later.
        openCondition.block(30000);
        openCondition.close();
        if (initOk) {
            deviceOpen = true;
            // The read thread queues requests on inEndpoint of the claimed connection and posts
            // each packet to parserHandle; parserHandle is also given a reference back to the
            // thread.
            readThread = new UsbReadThread(deviceConnection, inEndpoint,parserHandle);
            parserHandle.setReadThread(readThread);
            readThread.start();

            try {
                // Slept before the lock is released, so a sendData issued right after open waits
                // at least 100 ms after the read thread starts.
                Thread.sleep(100);
            } catch (InterruptedException e2) {

                e2.printStackTrace();
            }


            lock.unlock();

            Log.d(TAG,"open successful");
            return 0;
        }

        //试着解注册
        try {
            // Reached when the wait timed out or InitThread reported failure. Unregisters both
            // receivers and quits both handler threads before returning -3.
            appContext.unregisterReceiver(detachReceiver);

        } catch (IllegalArgumentException iae) {

            Log.d(TAG,"Receiver not registered--3--");
        } catch (Exception e1) {

            Log.d(TAG,"--unknown Exception catched--3--");
        }
        //线程非空则清理！防止很多个线程都存在！

        if (broadcastThread != null) {
            broadcastThread.quit();
            broadcastThread = null;
        } else {

            Log.d(TAG,"broadcastThread=null--3--");
        }
        try {
            appContext.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException iae) {

            Log.d(TAG,"Receiver not registered--4--");
        } catch (Exception e1) {

            Log.d(TAG,"--unknown Exception catched--4--");
        }

        if (permissionThread != null) {
            permissionThread.quit();
            permissionThread = null;

        } else {
            Log.d(TAG,"broadcastUsbPermissionThread=null--4--");
        }


        Log.d(TAG,"open failed");

        lock.unlock();


        return -3;
    }


    /**
     * Lists every attached device matching one of the four id pairs, mapping its device id as a
     * decimal string to its device name; a device with id 1003 gives the key "1003". Runs without
     * lock and leaves usbDevice and the open state untouched. An empty map means nothing matched.
     */
    public Map<String, String> searchDevices() {
        //查找可使用设备
        if (usbManager == null) {
            // Fetched lazily because closeDevice clears it and this method may run before any
            // open.
            usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        }
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();

        Log.d(TAG,"device counts:" + deviceMap.size());
        Map<String, String> devices = new HashMap<String, String>();
        for (UsbDevice device : deviceMap.values()) {
            Log.d(TAG,"usb info:"
                            + String.valueOf(device.getDeviceId()) + ";"
                            + Integer.toHexString(device.getVendorId()) + ";"
                            + Integer.toHexString(device.getProductId()) + ";"
                            + String.valueOf(device.getDeviceClass()) + ";"
                            + String.valueOf(device.getDeviceSubclass()) + ";"
                            + String.valueOf(device.getDeviceProtocol())
            );
            if ((device.getVendorId() == 0x0525 && device.getProductId() == 0xA4A7)
                    || (device.getVendorId() == 0x26F1 && device.getProductId() == 0x5659)
                    || (device.getVendorId() == 0x26F1 && device.getProductId() == 0x5650)
                    || (device.getVendorId() == 0x26F1 && device.getProductId() == 0x56B0)) {
                Log.i(TAG,"search correct device:" + device.getDeviceName() + ", id:" + device.getDeviceId());
                devices.put(Integer.toString(device.getDeviceId()), device.getDeviceName());

            }
        }

        return devices;
    }
}
