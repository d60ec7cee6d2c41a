/*
 * Drives DeviceConnectionActivity from its start through Robolectric, with the retail SDK
 * initialised and Bluetooth enabled and permitted. Each test first sets up the Bluetooth state it
 * needs: one paired reader, Bluetooth off, no bonded devices, or BLUETOOTH_CONNECT refused. It
 * then opens the scan screen and runs the main looper until the expected fragment or list content
 * appears. What the screen reports back is collected as strings through the callback handed to
 * setScanJsInterfaces.
 */
package com.paypal.paypalretailsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.paypal.paypalretailsdk.AppInfo;
import com.paypal.paypalretailsdk.CardReaderScanAndDiscoverOptions;
import com.paypal.paypalretailsdk.R;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.ui.errors.bluetooth.BluetoothErrorPresenter;
import com.paypal.paypalretailsdk.ui.errors.scan.ScanErrorPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The reader-connection screen from its start (DeviceConnectionActivity opened on "SCAN"): the
 * scan finds the paired "PayPal Simulated Miura" over Robolectric's Bluetooth and connects it, or
 * shows the error screen of each failure the presenters handle.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionTest {
    /**
     * Synchronized because the SDK can report results from its own threads while the test thread
     * reads the list.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private BluetoothAdapter adapter;
    private CardReaderScanAndDiscoverOptions options;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app state reports no current activity and phone (non-tablet) mode.
        RetailSDK.initialize(app, new RetailSDK.AppState() {
            public Activity getCurrentActivity() { return null; }
            public boolean getIsTabletMode() { return false; }
        }, new AppInfo("check-in", "1.0", "1"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        options = new CardReaderScanAndDiscoverOptions();
    }

    private void pairReader(String name, String address) {
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance(address);
        shadowOf(reader).setName(name);
        // Replaces the adapter's bonded set, so this reader is the only paired device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
    }

    private DeviceConnectionActivity openScan() {
        // Static configuration, so it is set before the activity is built so that the scan screen
        // picks up these options and reports into results.
        DeviceConnectionActivity.setScanJsInterfaces(options, results::add);
        Intent intent = new Intent(app, DeviceConnectionActivity.class).putExtra("PRESENTER_TO_OPEN", "SCAN");
        ActivityController<DeviceConnectionActivity> controller = Robolectric.buildActivity(DeviceConnectionActivity.class, intent);
        // setup() takes the activity through create, start and resume, so the scan presenter is
        // already running when this returns.
        return controller.setup().get();
    }

    /** Runs the main looper until the condition holds (the SDK answers on its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 500 times with a 10 ms sleep each, so the wait is about five seconds plus
        // the looper's idle time; the condition is checked once more for the assertion message.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static Fragment shown(DeviceConnectionActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void scansAndConnectsThePairedReader() throws Exception {
        pairReader("PayPal Simulated Miura", "00:11:22:33:44:55");
        DeviceConnectionActivity activity = openScan();
        ListView readers = activity.findViewById(R.id.listview_card_readers);
        // Waits for exactly one row: the single reader paired above.
        await(() -> readers.getAdapter() != null && readers.getAdapter().getCount() == 1);

        // Clicking row 0 starts the connection; "done" arrives in results once the reader is
        // connected.
        readers.performItemClick(readers.getChildAt(0), 0, 0);
        await(() -> results.contains("done"));

        assertTrue(activity.isFinishing());
        assertEquals("PayPal Simulated Miura", options.getConnectedReader().device.getName());
        assertTrue(options.getConnectedReader().isConnected());
    }

    @Test
    public void bluetoothOffShowsTheBluetoothScreen() throws Exception {
        shadowOf(adapter).setEnabled(false);
        DeviceConnectionActivity activity = openScan();
        await(() -> shown(activity) instanceof BluetoothErrorPresenter);

        // Exactly one result is expected, so nothing else is reported before the Bluetooth error
        // screen shows.
        assertEquals(Collections.singletonList("bluetoothDisabled"), results);
    }

    @Test
    public void noReaderFoundShowsTheScanErrorScreen() throws Exception {
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        DeviceConnectionActivity activity = openScan();
        await(() -> shown(activity) instanceof ScanErrorPresenter);

        // An empty scan reports nothing through the callback; only the error screen changes.
        assertTrue(results.isEmpty());
    }

    @Test
    public void refusedBluetoothPermissionShowsTheScanErrorScreen() throws Exception {
        pairReader("PayPal Simulated Miura", "00:11:22:33:44:55");
        // Permission is denied after pairing, so the reader is bonded but must not be listed.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        DeviceConnectionActivity activity = openScan();
        await(() -> shown(activity) instanceof ScanErrorPresenter);

        ListView readers = activity.findViewById(R.id.listview_card_readers);
        // Each of the three cases passes: the list view may be gone once the error fragment
        // replaces it, or present but never given an adapter, or present with no rows.
        assertTrue(readers == null || readers.getAdapter() == null || readers.getAdapter().getCount() == 0);
    }
}
