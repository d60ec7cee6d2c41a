/*
 * Stand-in for the PayPal Retail SDK's CardReaderScanAndDiscoverOptions (the SDK core and its
 * script are not served): what the reader-scan screen watches. When the screen has added its
 * observers (onAddedObserver) it scans the phone's Bluetooth for paired PayPal (Miura) readers, e.g.
 * "PayPal Simulated Miura"; connectToCardReader connects one through MiuraBluetoothDeviceAdaptor,
 * as the SDK's script does through the adaptor's JS "connect". Observers are told on a background
 * thread, as the SDK's engine thread tells them.
 */
package com.paypal.paypalretailsdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.paypal.paypalretailsdk.ui.permissions.RunTimePermissionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardReaderScanAndDiscoverOptions extends PayPalRetailObject {
    public interface OnCardReaderDiscoveredObserver {
        void onCardReaderDiscovered(DiscoveredCardReader discoveredCardReader);
    }

    public interface OnScanCompleteObserver {
        void onScanComplete(RetailSDKException error);
    }

    public interface OnConnectionStatusObserver {
        void onConnectionStatus(RetailSDKException error, DiscoveredCardReader discoveredCardReader);
    }

    /** Readers are told apart from other paired devices by this name prefix. */
    public static final String READER_NAME_PREFIX = "PayPal";

    private final List<OnCardReaderDiscoveredObserver> discoveredObservers = new CopyOnWriteArrayList<>();
    private final List<OnScanCompleteObserver> scanCompleteObservers = new CopyOnWriteArrayList<>();
    private final List<OnConnectionStatusObserver> connectionObservers = new CopyOnWriteArrayList<>();
    /** The readers found by the last scan, by reader id (their name), with their address. */
    private final Map<String, String> found = new LinkedHashMap<>();
    private final Map<String, DiscoveredCardReader> readers = new LinkedHashMap<>();
    private MiuraBluetoothDeviceAdaptor connected;

    public void addOnCardReaderDiscoveredObserver(OnCardReaderDiscoveredObserver observer) {
        discoveredObservers.add(observer);
    }

    public void removeOnCardReaderDiscoveredObserver(OnCardReaderDiscoveredObserver observer) {
        discoveredObservers.remove(observer);
    }

    public void addOnScanCompleteObserver(OnScanCompleteObserver observer) {
        scanCompleteObservers.add(observer);
    }

    public void removeOnScanCompleteObserver(OnScanCompleteObserver observer) {
        scanCompleteObservers.remove(observer);
    }

    public void addOnConnectionStatusObserver(OnConnectionStatusObserver observer) {
        connectionObservers.add(observer);
    }

    public void removeOnConnectionStatusObserver(OnConnectionStatusObserver observer) {
        connectionObservers.remove(observer);
    }

    /** The screen has its observers in place: the scan starts. */
    public void onAddedObserver() {
        new Thread(this::scan, "CardReaderScan").start();
    }

    /** The reader a connection was made to, once connected. */
    public MiuraBluetoothDeviceAdaptor getConnectedReader() {
        return connected;
    }

    private void scan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            scanComplete(error(SdkError.bluetoothDisabled, "Bluetooth is off"));
            return;
        }
        if (RunTimePermissionUtil.shouldAskPermission(RetailSDK.getAppContext(), Manifest.permission.BLUETOOTH_CONNECT)) {
            scanComplete(error(SdkError.permissionDenied, "Bluetooth permission refused"));
            return;
        }
        List<DiscoveredCardReader> discovered = new ArrayList<>();
        synchronized (found) {
            found.clear();
            for (android.bluetooth.BluetoothDevice device : adapter.getBondedDevices()) {
                String name = device.getName();
                if (name != null && name.startsWith(READER_NAME_PREFIX)) {
                    found.put(name, device.getAddress());
                    DiscoveredCardReader reader = reader(name, device.getAddress());
                    readers.put(name, reader);
                    discovered.add(reader);
                }
            }
        }
        for (DiscoveredCardReader reader : discovered) {
            for (OnCardReaderDiscoveredObserver observer : discoveredObservers) {
                observer.onCardReaderDiscovered(reader);
            }
        }
        scanComplete(discovered.isEmpty() ? error(SdkError.noReaderFound, "No card reader found") : null);
    }

    /** Connects the reader of this id (found by the last scan); the outcome goes to the observers. */
    public void connectToCardReader(final String readerId) {
        new Thread(() -> {
            String address;
            synchronized (found) {
                address = found.get(readerId);
            }
            final MiuraBluetoothDeviceAdaptor adaptor = address == null ? null
                    : MiuraBluetoothDeviceAdaptor.create(readerId, address);
            if (adaptor == null) {
                connectionStatus(new RetailSDKException(Integer.toString(DeviceError.cardReaderNotAvailable.getValue()),
                        readerId + " is not a paired card reader", null), readerId);
                return;
            }
            V8Function callback = getEngine().getExecutor().run(() -> new V8Function(getEngine().createJsObject().getRuntime(),
                    (JavaCallback) (receiver, parameters) -> {
                        Object error = parameters.length() > 0 ? parameters.get(0) : null;
                        boolean failed = error instanceof V8Object && !((V8Object) error).isUndefined();
                        if (!failed) {
                            connected = adaptor;
                        }
                        connectionStatus(failed ? RetailSDKException.nativeInstanceForObject((V8Object) error) : null, readerId);
                        return null;
                    }));
            adaptor.jsConnect(callback);
        }, "CardReaderConnect").start();
    }

    private void scanComplete(RetailSDKException error) {
        for (OnScanCompleteObserver observer : scanCompleteObservers) {
            observer.onScanComplete(error);
        }
    }

    private void connectionStatus(RetailSDKException error, String readerId) {
        DiscoveredCardReader reader;
        synchronized (found) {
            reader = readers.get(readerId);
        }
        for (OnConnectionStatusObserver observer : connectionObservers) {
            observer.onConnectionStatus(error, reader);
        }
    }

    private static RetailSDKException error(SdkError error, String message) {
        return new RetailSDKException(Integer.toString(error.getValue()), message, null);
    }

    private static DiscoveredCardReader reader(final String name, final String address) {
        return getEngine().getExecutor().run(() -> {
            V8Object jsReader = getEngine().createJsObject();
            jsReader.add("readerId", name);
            jsReader.add("readerDescription", address);
            jsReader.add("readerImgId", "logo");
            jsReader.add("isConnected", false);
            return new DiscoveredCardReader(jsReader);
        });
    }
}
