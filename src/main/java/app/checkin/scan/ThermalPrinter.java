/*
 * Sends raw byte commands to a Bluetooth printer over an RFCOMM socket. connectPrinter must run
 * before printing. It keeps a connected socket, or reconnects to a remembered address, or searches
 * bonded devices for a name match and remembers that address. Every print method goes through
 * write, which drops data while no socket exists and, on an IO failure, tries to reconnect without
 * resending.
 */
package app.checkin.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class ThermalPrinter{
    // The serial port profile id, used when the device has no service ids cached.
    static final UUID serialPortUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter adapter;
    public Context context;
    public BluetoothSocket socket;
    /**
     * Set as soon as a bonded device matches, even if connecting then fails, and reused by later
     * connectPrinter calls.
     */
    public String address;
    public BluetoothDevice device;
    public String tag;

    public ThermalPrinter(Context context){
        this.address = null;
        this.tag = "BT Thermal Printer";
        this.context = context;
    }

    public final byte[] initCommand  = {27, 64};
    public final byte[] emptyBytes = {};
    public final byte[] lineFeedBytes = {(byte) '\n'};

    /**
     * One newline per line requested; zero or negative counts write nothing.
     */
    public void feedLines(int lines) {
        Log.d(tag, "newLine: Started printing");
        for (int i = 0; i < lines; i++) {
            write(lineFeedBytes);
        }
    }

    /**
     * Uses the platform default charset; the declared IOException never arises here, because write
     * handles its own failures.
     */
    public void printText(String text) throws IOException {
        write(text.getBytes());
    }

    /**
     * Converts with ExtractBitmap.decodeBitmap and sends the bytes; a null bitmap or any
     * conversion failure is only logged.
     */
    public void printBitmap(Bitmap bitmap){
        Log.d(this.tag, "printImg: Printing Bitmap");
        try {
            if (bitmap != null) {
                byte[] command = ExtractBitmap.decodeBitmap(bitmap);
                write(emptyBytes);
                write(command);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
    }

    public void printQrCode(String data){
        Log.d("QR data", "QR data: "+data);
        // store length = data length in bytes + 3, split into low and high byte
        byte[] dataBytes = data.getBytes();
        // For example, 20 bytes gives 23, sent as low byte 23 and high byte 0; 300 bytes gives
        // 303, sent as 47 and 1.
        int storeLength = dataBytes.length + 3;
        byte[] cmdQrCode = new byte[]{0x1d, 0x28, 0x6b, (byte) (storeLength % 256), (byte) (storeLength / 256), 0x31, 0x50, 0x30};

        write(emptyBytes);
        // model 2
        write(new byte[] {0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
        // module size 8 dots
        write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x08});
        // error correction level M
        write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x31});
        write(cmdQrCode);
        write(dataBytes);
        // print the stored symbol
        write(new byte[] {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    /**
     * Same as printBitmap but decodes a drawable resource first; decodeResource gives null for
     * images it cannot decode, which is only logged.
     */
    public void printImageResource(int resourceId){
        Log.d(this.tag, "printImg: Printing image");
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(),resourceId);
            if (bitmap != null) {
                byte[] command = ExtractBitmap.decodeBitmap(bitmap);
                write(emptyBytes);
                write(command);
            } else {
                Log.e("Print Photo error", "the file isn't exists");
            }
        }catch (Exception e) {
            e.printStackTrace();
            Log.e("PrintTools", "the file isn't exists");
        }
    }

    public void initPrinter(){
        write(initCommand);
    }

    /**
     * Opens a socket using the device's first cached service id, or the serial port id when none
     * is cached. On an IOException it closes and clears whatever socket is held, so write sees no
     * connection, then rethrows.
     */
    public void connectDevice(String address) throws IOException {
        Log.d(this.tag, "Trying connect to a device with address: "+address);
        try {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
            this.device = this.adapter.getRemoteDevice(address);
            ParcelUuid[] uuids = device.getUuids();
            this.socket = device.createRfcommSocketToServiceRecord(uuids == null || uuids.length == 0 ? serialPortUuid : uuids[0].getUuid());
            this.socket.connect();
        } catch (IOException e) {
            Log.d(this.tag, "connectBT failure: "+e.toString());
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
            throw e;
        }
    }

    /**
     * Failures are not rethrown: the trace is printed and connectPrinter is tried, but the failed
     * bytes are not resent.
     */
    public final void write(byte[] data) {
        // No socket means no paired printer was found, or its connect failed and a toast said so.
        if (this.socket == null) {
            return;
        }
        OutputStream socketOutputStream = null;
        try {
            socketOutputStream = this.socket.getOutputStream();
            socketOutputStream.write(data);
        } catch (IOException e1) {
            e1.printStackTrace();
            this.connectPrinter();
        }
    }

    /**
     * Failures in this method only show a toast; nothing is thrown to the caller.
     */
    public void connectPrinter() {
        if (this.socket != null){
            if (this.socket.isConnected()) {
                Log.d(this.tag, "printOrder: Previous device connected");
                return;
            }
        }
        // Once an address is known, the bonded-device search is skipped, even if this reconnect
        // fails.
        if (this.address != null){
            try {
                this.connectDevice(this.address);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this.context, "Bluetooth Printer is unavailable. Please check your connection and try again.", Toast.LENGTH_SHORT).show();
            }
            Log.d(this.tag, "printer address: "+this.address);
            return;
        }
        Log.d(this.tag, "Trying to search for a paired printer");
        this.adapter = BluetoothAdapter.getDefaultAdapter();


        Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();
        String address = null;
        // The first bonded device whose name contains the fixed string wins; with no match,
        // address stays null, nothing connects and later writes are dropped.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String thermalPrinterName = "BlueTooth Printer";
                if (device.getName().contains(thermalPrinterName)) {
                    address = device.getAddress();
                    Log.d(this.tag, "Found device with address: "+address);
                    break;
                }
            }
        }

        if (address != null){
            // Remembered before connecting, so a failed attempt is retried against the same device
            // next time.
            this.address = address;

            try {
                this.connectDevice(address);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this.context, "Bluetooth Printer is unavailable. Please check your connection and try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
