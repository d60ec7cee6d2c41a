/*
 * Finds a USB device with a bulk OUT endpoint, opens it once permission is held, and sends raw
 * ESC/POS bytes to it by bulk transfer. Every print method goes through write, which connects on
 * first use. Without permission, connectUsb only registers a receiver and asks, so that call's
 * bytes are dropped; later writes work once the broadcast has run openDevice. close unregisters
 * the receiver, releases the interface and forgets the device, so the next write searches the bus
 * again.
 */
package app.checkin.scan;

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
import android.os.Build;
import android.util.Log;

/**
 * ESC/POS thermal printer on the USB host port: the first attached device with a bulk OUT
 * endpoint, driven with the same byte commands as ThermalPrinter. Without USB permission the
 * first connect asks for it and the device is opened once the user grants it.
 */
public class UsbPrinter {
    /**
     * This action is both the receiver's filter and the PendingIntent's action, so the two must
     * match; setPackage keeps the broadcast inside this app.
     */
    public static final String ACTION_USB_PERMISSION = "app.checkin.scan.USB_PERMISSION";
    /**
     * Passed to claimInterface; true lets the system detach a kernel driver bound to the
     * interface.
     */
    public static boolean forceClaim = true;

    public Context context;
    public String tag;
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    public UsbEndpoint usbEndpoint;
    public UsbDeviceConnection usbConnection;
    public BroadcastReceiver permissionReceiver;

    /**
     * ESC @, which resets the printer's settings.
     */
    public final byte[] initCommand = {27, 64};
    public final byte[] lineFeedBytes = {(byte) '\n'};

    public UsbPrinter(Context context) {
        this.context = context;
        this.tag = "USB Thermal Printer";
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void connectUsb() {
        // An open connection returns early, so repeated writes don't rescan the bus; without the
        // USB service the printer stays unconnected.
        if (usbConnection != null || usbManager == null) {
            return;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // The loop condition stops at the first match; the break only leaves the endpoint
            // loop, and the check below leaves the device loop. Devices come from a map's values,
            // so with several candidates which one wins is not fixed.
            for (int i = 0; i < device.getInterfaceCount() && usbDevice == null; i++) {
                UsbInterface intf = device.getInterface(i);
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = intf.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbDevice = device;
                        usbInterface = intf;
                        usbEndpoint = endpoint;
                        break;
                    }
                }
            }
            if (usbDevice != null) {
                break;
            }
        }
        if (usbDevice == null) {
            Log.d(tag, "connectUsb: no USB printer attached");
            return;
        }
        // A registered receiver means a request was already made, so further calls neither ask
        // again nor register a second receiver until unregisterReceiver clears it.
        if (usbManager.hasPermission(usbDevice)) {
            openDevice();
        } else if (permissionReceiver == null) {
            permissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // A denial leaves the connection null and the receiver registered, so no new
                    // request is made until close or unregisterReceiver.
                    if (ACTION_USB_PERMISSION.equals(intent.getAction())
                            && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        openDevice();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The flag argument exists from API 33; RECEIVER_NOT_EXPORTED limits the receiver to
            // broadcasts from this app.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(permissionReceiver, filter);
            }
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED and the device to the
            // intent before delivering it.
            usbManager.requestPermission(usbDevice,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    public void openDevice() {
        if (usbConnection != null || usbDevice == null) {
            return;
        }
        // A null result leaves usbDevice set, so the next connectUsb skips the scan and tries this
        // device again.
        usbConnection = usbManager.openDevice(usbDevice);
        if (usbConnection != null) {
            // The interface holding the OUT endpoint must be claimed before bulk transfers go
            // through it.
            usbConnection.claimInterface(usbInterface, forceClaim);
            Log.d(tag, "openDevice: connected to " + usbDevice.getDeviceName());
        }
    }

    public void write(byte[] data) {
        if (usbConnection == null) {
            connectUsb();
        }
        if (usbConnection != null && usbEndpoint != null) {
            // One transfer per call, waiting up to 2000 ms.
            usbConnection.bulkTransfer(usbEndpoint, data, data.length, 2000);
        } else {
            Log.d(tag, "write: USB printer is not connected");
        }
    }

    public void initPrinter() {
        write(initCommand);
    }

    public void printText(String text) {
        // getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII text reaches
        // the printer as multibyte sequences.
        write(text.getBytes());
    }

    /**
     * One transfer per line feed; zero or a negative count sends nothing.
     */
    public void feedLines(int lines) {
        for (int i = 0; i < lines; i++) {
            write(lineFeedBytes);
        }
    }

    public void printQrCode(String data) {
        Log.d("QR data", "QR data: " + data);
        byte[] dataBytes = data.getBytes();
        // The store command's length field counts the data plus its 3 bytes 0x31 0x50 0x30; for
        // 300 data bytes storeLength is 303, sent as pL 47 and pH 1. The header and the data go as
        // separate writes and the printer joins them.
        int storeLength = dataBytes.length + 3;
        // model 2, module size 8 dots, error correction M, store, then print (GS ( k)
        write(new byte[] {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
        write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08});
        write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31});
        write(new byte[] {0x1d, 0x28, 0x6b, (byte) (storeLength % 256), (byte) (storeLength / 256), 0x31, 0x50, 0x30});
        write(dataBytes);
        write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * only logged; the field is cleared either way so a later connectUsb can ask again.
     */
    public void unregisterReceiver() {
        if (permissionReceiver != null) {
            try {
                context.unregisterReceiver(permissionReceiver);
            } catch (IllegalArgumentException e) {
                Log.d(tag, "unregisterReceiver: " + e);
            }
            permissionReceiver = null;
        }
    }

    public void close() {
        // Unregistering first means a late permission broadcast can no longer call openDevice on a
        // device being closed.
        unregisterReceiver();
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
        // With the device forgotten, the next connectUsb scans the bus from scratch.
        usbDevice = null;
        usbInterface = null;
        usbEndpoint = null;
    }
}
