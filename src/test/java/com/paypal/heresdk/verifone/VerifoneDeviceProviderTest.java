/*
 * Tests the device-provider registry with the Verifone provider registered, using a USB reader and
 * a bonded Bluetooth reader set up beforehand on Robolectric's shadows. One scan must report both
 * through the subscriber's discovered callback. A latch counts the two discoveries, and the found
 * devices are kept by name and then checked for type, address, connection state and manufacturer.
 */
package com.paypal.heresdk.verifone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;

import com.paypal.heresdk.device.providers.DeviceProvider;
import com.paypal.heresdk.device.providers.DeviceProviders;
import com.paypal.heresdk.device.providers.events.DeviceSubscriber;
import com.paypal.heresdk.device.providers.model.Device;
import com.paypal.heresdk.device.providers.model.DeviceError;
import com.paypal.heresdk.device.providers.model.ReaderConfiguration;
import com.paypal.heresdk.verifone.common.VerifoneConstants;
import com.paypal.heresdk.verifone.devices.BluetoothVipaDevice;
import com.paypal.heresdk.verifone.devices.UsbVipaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device-provider registry with the Verifone provider registered: a scan finds the Verifone
 * reader plugged in over USB and the bonded one over Bluetooth (Robolectric's USB and Bluetooth).
 */
@RunWith(RobolectricTestRunner.class)
public class VerifoneDeviceProviderTest {

    @Test
    public void registeredProviderFindsUsbAndBluetoothReaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Shadow.newInstanceOf builds the UsbDevice without running a constructor, so the device
        // name and product name are written into its fields by reflection.
        UsbDevice usbReader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(usbReader, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(usbReader, "mProductName", "Verifone e285");
        // The second argument grants USB permission for the device, so the provider can see it
        // without asking.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbReader, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice btReader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(btReader).setName("Verifone e355");
        // The bonded device advertises the Verifone UUID, and the test expects it to be discovered
        // as a BluetoothVipaDevice.
        shadowOf(btReader).setUuids(new ParcelUuid[]{new ParcelUuid(VerifoneConstants.BT_SAMSUNG_UUID)});
        shadowOf(adapter).setBondedDevices(Collections.singleton(btReader));

        DeviceProviders.register(VerifoneDeviceProvider.Companion.getInstance(context));
        Map<String, Device> found = new TreeMap<>();
        // Counts down once for each discovery, one for the USB reader and one for the Bluetooth
        // reader; a third discovery would only add to the map.
        CountDownLatch twoFound = new CountDownLatch(2);
        DeviceProvider provider = DeviceProviders.get("verifone");
        provider.subscribe(new DeviceSubscriber() {
            public void discovered(Device device) {
                found.put(device.getName(), device);
                twoFound.countDown();
            }

            public void consented(Device device) {
            }

            // Any error reported during the scan becomes an assertion failure thrown from the
            // callback.
            public void error(DeviceError deviceError) {
                throw new AssertionError(deviceError.getMessage(), deviceError.getException());
            }
        });
        provider.scan(new ReaderConfiguration(new String[0], new String[0], new String[0], new String[0]));

        assertTrue(twoFound.await(5, TimeUnit.SECONDS));
        // The USB device's path, set above as its name field, comes back as the device address.
        assertEquals("/dev/bus/usb/001/002", ((UsbVipaDevice) found.get("Verifone e285")).getAddress());
        assertTrue(found.get("Verifone e355") instanceof BluetoothVipaDevice);
        // The bonded reader is expected to count as connected straight after discovery, without
        // any connect call.
        assertTrue(found.get("Verifone e355").isConnected());
        assertEquals("verifone", found.get("Verifone e355").getManufacturer());
    }
}
