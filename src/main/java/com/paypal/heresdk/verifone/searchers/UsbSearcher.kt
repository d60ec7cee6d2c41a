package com.paypal.heresdk.verifone.searchers

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.paypal.heresdk.device.providers.events.DeviceSubscriber
import com.paypal.heresdk.device.providers.model.ReaderConfiguration
import com.paypal.heresdk.verifone.VipaDevice
import com.paypal.heresdk.verifone.devices.UsbVipaDevice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Searcher that returns available USB Verifone Card Readers.
 */
class UsbSearcher(private val context: Context) : Searcher {
    companion object {
        /**
         * Helper method to create a USB Searcher instance.
         */
        fun init(context: Context): Searcher {
            return UsbSearcher(context)
        }
    }

    /**
     * Perform an async discovery of available USB Verifone Card Readers.
     *
     * @param subscriber The subscriber to receive devices following the discovery.
     */
    override fun search(subscriber: DeviceSubscriber?): Job {
        // Each call builds its own scope, so the returned Job is the only handle for cancelling
        // this discovery.
        val searcher = CoroutineScope(Dispatchers.IO)

        return searcher.launch {
            val devicesFound = mutableListOf<VipaDevice>()
            searchUsbDevices().forEach {
                devicesFound.add(buildVipaDevice(it))
            }

            // Devices are reported only after every one has been built, never one at a time during
            // the scan.
            devicesFound.forEach {
                // With a null subscriber the scan still runs, but its results are dropped.
                subscriber?.discovered(it)
            }
        }
    }

    /**
     * Perform an async discovery of available USB Verifone Card Readers.
     *
     * @param readerConfiguration Configuration containing the list of desired reader names.
     * @param subscriber The subscriber to receive devices following the discovery.
     */
    override fun search(readerConfiguration: ReaderConfiguration, subscriber: DeviceSubscriber?): Job {
        val searcher = CoroutineScope(Dispatchers.IO)

        return searcher.launch {
            val discoveredDevices = mutableListOf<VipaDevice>()
            searchUsbDevices().forEach {
                discoveredDevices.add(buildVipaDevice(it))
            }

            val filteredDevices = mutableListOf<VipaDevice>()
            discoveredDevices.forEach {
                // Returns all devices when the reader names field is empty,
                // otherwise only those whose name is listed.
                if (readerConfiguration.name.isEmpty() || readerConfiguration.name.contains(it.name)) {
                    filteredDevices.add(it)
                }
            }

            filteredDevices.forEach {
                subscriber?.discovered(it)
            }
        }
    }

    /**
     * Helper method to build a VipaDevice from a USB device.
     */
    private fun buildVipaDevice(device: UsbDevice): VipaDevice {
        // A device with no product name is reported under the fixed fallback name, so a configured
        // name filter must list that fallback for such a device to match.
        return UsbVipaDevice(
            context,
            device.productName ?: "VerifoneUSB",
            device.deviceName,
            device
        )
    }

    /**
     * Helper method to get all USB devices connected.
     */
    private fun searchUsbDevices(): List<UsbDevice> {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // The device map's values hold every attached USB device. An empty map means the
        // subscriber gets no callbacks.
        return manager.deviceList.values.toList()
    }

    override val type: VipaDevice.ConnectionType
        get() = VipaDevice.ConnectionType.USB

    override val name: String
        get() = "usb"
}
