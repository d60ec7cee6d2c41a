package usb;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;

import com.valnetia.card.command.Rp45UsbDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import bluetooth.comm.UsbHidManager;
import bluetooth.comm.UsbTlvManager;
import device.callback.ReaderCallback;
import device.protocol.ConnectionType;
import device.protocol.EmvTag;
import device.protocol.ReaderModel;
import sim.reader.SimulatedReaderCommands;
import sim.reader.SimulatedUsbReader;
import usb.api.UsbManager2;
import usb.driver.UsbDriver;

/**
 * The USB reader tests' bench: an RP45 USB reader plugged into Robolectric's USB host, the
 * simulated reader on the far side of whatever connection the app has open, and waits that run
 * the main looper (where the library posts its answers).
 */
public class UsbReaderRig {
    public final Context app = RuntimeEnvironment.getApplication();
    public final SimulatedReaderCommands commands = new SimulatedReaderCommands();
    public final SimulatedUsbReader usbReader;
    public final Rp45UsbDevice reader = new Rp45UsbDevice();
    /** "connected" / "disconnected" as the status handler hears them. */
    public final List<String> status = new CopyOnWriteArrayList<>();
    public final List<String> progress = new CopyOnWriteArrayList<>();

    public UsbReaderRig() {
        // the library's singletons keep the previous test's context
        UsbHidManager.instance = null;
        UsbTlvManager.instance2 = null;
        UsbManager2.instance = null;
        UsbDriver.instance = null;
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(SimulatedUsbReader.device(), true);
        usbReader = new SimulatedUsbReader(UsbReaderRig::outgoing, UsbReaderRig::incoming, commands).start();
    }

    static UsbDeviceConnection link() {
        return UsbDriver.instance == null ? null : UsbDriver.instance.deviceConnection;
    }

    /** What the app writes to the reader: the shadow's pipe itself, which the reader wakes. */
    static InputStream outgoing() {
        UsbDeviceConnection link = link();
        return link == null ? null : ReflectionHelpers.getField(shadowOf(link), "outgoingDataPipedInputStream");
    }

    /**
     * A report to the app's pending request. The shadow's pipe wakes its reader only on flush (or
     * after a second), so it is flushed, as a USB host hands a transfer over at once.
     */
    static void incoming(byte[] report) {
        ShadowUsbDeviceConnection connection = shadowOf(link());
        connection.writeIncomingData(report);
        Object listener = ReflectionHelpers.getField(connection, "dataListener");
        UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
        try {
            ((OutputStream) ReflectionHelpers.getField(Shadow.extract(request), "incomingDataPipedOutputStream")).flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the device for the reader and opens it; returns once the reader reports connected. */
    public void connect(Device device) {
        reader.checkDevice(device);
        reader.initialize(app, new DeviceStatusHandler() {
            @Override public void onConnected() { status.add("connected"); }
            @Override public void onDisconnected() { status.add("disconnected"); }
            @Override public void onError(String message) { status.add("error"); }
        });
        await(() -> status.contains("connected") ? true : null);
    }

    public void connect() {
        connect(new Device(ReaderModel.RP45USB, ConnectionType.Usb, SimulatedUsbReader.DEVICE_NAME, "1002"));
    }

    /** A callback that keeps the progress it hears and the response. */
    public ReaderCallback callback(AtomicReference<Map<EmvTag, Object>> response) {
        return new ReaderCallback() {
            @Override public void onProgress(ProgressMessage message, String data) { progress.add(data); }
            @Override public void onResponse(Map<EmvTag, Object> values) { response.set(values); }
        };
    }

    /** Sends a command (null: switches the reader to firmware mode) and waits for the answer. */
    public Map<EmvTag, Object> send(String command) {
        AtomicReference<Map<EmvTag, Object>> response = new AtomicReference<>();
        if (command == null) {
            reader.enableFirmwareUpdateMode(callback(response));
        } else {
            reader.sendCommand(command, callback(response));
        }
        return await(response::get);
    }

    /** The reader is pulled out: the host forgets it and tells the apps. */
    public void unplug() {
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(SimulatedUsbReader.device());
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public interface Probe<T> {
        T get();
    }

    public static <T> T await(Probe<T> probe) {
        long end = System.currentTimeMillis() + 20000;
        while (probe.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertNotNull("no answer", probe.get());
        return probe.get();
    }
}
