/*
 * Adapts a UsbManager2 transport to the CommunicationManagerBase contract for a USB HID reader.
 * openDevice3 fetches the transport, and openTransport registers this object as its DataCallback
 * in HID parser mode and sets the opened and connected flags. exchangeData2 then copies a byte
 * list into an array, and exchangeFrame writes it. Replies come back through onData and failures
 * through onError, and both go to the stored CommCallback. An unplug error also closes the device.
 */
package bluetooth.comm;

import android.content.Context;
import android.util.Log;

import usb.api.DataCallback;
import usb.api.UsbManager2;
import usb.protocol.ParserThread;

import java.util.List;
import java.util.Map;

public class UsbHidManager extends CommunicationManagerBase implements
        DataCallback {

    /**
     * Set by the first getInstance call that has a non-null context; UsbTlvManager keeps its own
     * instance2 instead.
     */
    public static UsbHidManager instance = null;
    /**
     * Null until openDevice3 or discoverDevices fetches it, so openTransport and exchangeFrame
     * need one of those to run first.
     */
    public UsbManager2 m_hidtransport = null;
    /**
     * Static, so every construction, including a UsbTlvManager, overwrites the context that the
     * transport is fetched with.
     */
    public static Context appContext = null;
    public CommunicationMode communicationMode = CommunicationMode.MODE_DUPLEX;
    /**
     * Receives replies, progress and errors; replaced by every exchangeData2 call and by
     * setCallback.
     */
    public CommCallback callBack = null;
    /**
     * Set true together with connected in openTransport and cleared together in closeDevice.
     */
    public boolean opened = false;
    public boolean connected = false;

    public UsbHidManager(Context ctx) {
        appContext = ctx;
    }


    /**
     * Returns the stored instance whenever one exists, ignoring ctx; builds one only when ctx is
     * non-null, and otherwise returns null.
     */
    static public synchronized UsbHidManager getInstance(Context ctx) {
        Log.d("UsbManager_HID", "UsbManager_HID version="
                + "1.1.7.0815");

        if (instance != null) {
            return instance;
        }

        if (ctx != null) {
            instance = new UsbHidManager(ctx);
            return instance;
        }

        return null;
    }

    /**
     * Records the callback and mode only when the transport returns 0; on failure its nonzero code
     * is returned and both flags stay false.
     */
    public int openTransport(CommCallback callback, CommunicationMode mode) {
        int ret = m_hidtransport.openDevice(this, ParserThread.ParserMode.MODE_HID);
        if (ret == 0) {
            opened = true;
            callBack = callback;
            communicationMode = mode;
            Log.d("UsbManager_HID", "HID OpenDevice: success");
            connected = true;
            return 0;
        }

        Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + ret);
        return ret;

    }

    public int openDevice3(String btdevice, CommRequest ats_atr,
                          CommCallback callback, CommunicationMode mode) {

        Log.d("UsbManager_HID", "OpenDevice");

        // An already open device returns 0 without replacing its callback or mode.
        if (opened) {
            Log.e("UsbManager_HID", "OpenDevice: already open");
            return 0;
        }

        // Rejects MODE_MASTERSLAVE with -5 before any transport is fetched.
        if (mode != CommunicationMode.MODE_DUPLEX) {
            Log.e("UsbManager_HID",
                    "OpenDevice: fail, the communication mode is not duplex");
            return -5;
        }

        m_hidtransport = UsbManager2.getInstance3(appContext);
        return openTransport(callback, mode);

    }

    public int openDevice2(String btdevice, CommCallback callback,
                          CommunicationMode mode) {
        return openDevice3(btdevice, null, callback, mode);
    }

    public synchronized int exchangeData3(List<Byte> sendData, long timeout) {
        // Uses the callback stored at open time or by setCallback; if that is null, exchangeData2
        // returns -2.
        return exchangeData2(sendData, timeout, callBack);
    }

    public synchronized int exchangeData2(List<Byte> sendData, long timeout, CommCallback callBack) {

        Log.d("UsbManager_HID", "exchangeData data:" + sendData
                + ", timeout:" + timeout);

        // The order of the checks decides the code: not connected or not open gives -1, then a
        // wrong mode or a null callback gives -2.
        if (!connected) {
            Log.e("UsbManager_HID",
                    "usb device is not connected!");
            return -1;
        }

        if (opened == false) {
            Log.e("UsbManager_HID", "exchangeData: fail, is not open");
            return -1;
        }

        if (CommunicationMode.MODE_DUPLEX != communicationMode || null == callBack) {
            Log.e("UsbManager_HID",
                    "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
            return -2;
        }

        // The given callback replaces the stored one, so later onData and onError calls go to it.
        this.callBack = callBack;
        // Unboxes each Byte in order, e.g. a list [0x01, 0x02] becomes a 2-byte array; a null
        // element would throw NullPointerException.
        byte[] postaldata = new byte[sendData.size()];
        for (int i = 0; i < postaldata.length; i++) {
            postaldata[i] = sendData.get(i).byteValue();
        }

        // Dispatched dynamically, so a UsbTlvManager sends a TLV command here instead of raw HID
        // data.
        return exchangeFrame(postaldata);
    }

    public int exchangeFrame(byte[] postaldata) {
        // Waits with a fixed 3000 rather than the exchange's timeout argument; any negative result
        // is returned unchanged.
        int ret = m_hidtransport.writeHidData(postaldata, 3000);

        if (ret < 0) {
            Log.e("UsbManager_HID",
                    "HID exchangeData: fail, ret=" + ret);
            return ret;
        }

        Log.d("UsbManager_HID", "HID exchangeData: success");

        // Reports only that the write finished; the device's reply arrives separately through
        // onData.
        callBack.onComplete();
        return 0;
    }

    public DeviceType getDeviceType() {
        return DeviceType.USB_HID;
    }

    public void cancel2() {

    }

    /**
     * Called by the transport to turn its codes into messages for the callback; codes not listed
     * in the switch never reach the callback.
     */
    public void onError(int errCode) {
        Log.d("UsbManager_HID", "onError! " + errCode);
        if (callBack == null) {
            Log.e("UsbManager_HID", "onError: fail, CallBack is null");
            return;
        }

        switch (errCode) {

            case -1:
                callBack.onError(errCode, "protocol stx error");
                Log.d("UsbManager_HID", "onError: code[" + errCode + "] protocol stx error");
                break;

            case -2:
                callBack.onError(errCode, "protocol version error");
                Log.d("UsbManager_HID", "onError: code[" + errCode + "] protocol version error");
                break;

            case -3:
                callBack.onError(errCode, "protocol length error");
                Log.d("UsbManager_HID", "onError: code[" + errCode + "] protocol length error");
                break;

            case -4:
                callBack.onError(errCode, "protocol lrc error");
                Log.d("UsbManager_HID", "onError: code[" + errCode + "] protocol lrc error");
                break;

            case -5:
                callBack.onError(errCode, "protocol etx error");
                Log.d("UsbManager_HID", "onError: code[" + errCode + "] protocol etx error");
                break;

            case -11:
                callBack.onError(errCode, "package lost");
                Log.d("UsbManager_HID", "onError: code[" + errCode + "] package lost");
                break;

            case -10:
                // Closes first, so isConnected is already false when the callback hears of the
                // unplug.
                closeDevice();
                callBack.onError(errCode, "usb device unpluged");
                Log.d("UsbManager_HID", "onError: code[" + errCode + "] usb device unpluged");
                break;

            default:
                break;
        }

    }

    public void setCallback(CommCallback callback) {
        callBack = callback;
    }

    public void setParameter(String fileName, DownloadCallback callback) {

    }

    /**
     * Does nothing unless opened; clearing both flags makes later exchanges fail with -1 until the
     * device is opened again.
     */
    public synchronized void closeDevice() {
        if (opened) {
            m_hidtransport.closeDevice();
            opened = false;
            Log.d("UsbManager_HID", "closeDevice: success");
            connected = false;
        }
    }

    public synchronized void release() {
    }

    public CommCallback getCallback() {
        return callBack;
    }


    /**
     * Returns 1 for duplex and 0 otherwise, as the base class documents.
     */
    public int getCommunicationMode() {
        if (communicationMode == CommunicationMode.MODE_DUPLEX) {
            return 1;
        }

        Log.e("UsbManager_HID",
                "getCommunicationMode: the communication mode is not duplex");
        return 0;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Creates the transport if needed, so discovery works before any open; searchDevices reads the
     * returned map's keys and values as Strings.
     */
    public synchronized Map discoverDevices() {
        Log.d("UsbManager_HID", "USB startDiscovery...");
        if (null == m_hidtransport) {
            m_hidtransport = UsbManager2
                    .getInstance3(appContext);
        }
        return m_hidtransport.getDeviceInfo();
    }

    /**
     * Passes the received array whole to the callback, ignoring type and dataLen; the data is
     * dropped when no callback is set.
     */
    @Override
    public void onData(byte type, int dataLen, byte[] data) {
        Log.i("UsbManager_HID", "HID onReceive: suceess! " + "type:[" + type
                + "]" + "len:[" + dataLen + "]" + "data:[" + data + "]");

        if (callBack == null) {
            Log.e("UsbManager_HID", "HID onReceive: fail, CallBack is null");
            return;
        }

        callBack.onReceive(data);
        Log.i("UsbManager_HID", "HID onReceive recvData=" + data);

    }


}
