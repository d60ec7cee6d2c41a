/*
 * Supplies Verifone card readers to the device layer as a process-wide single instance.
 * Construction fetches the search manager and starts USB broadcast registration on a background
 * coroutine. scan hands work to the search manager and keeps the returned stop callback in
 * stopSearch, which stopScan later runs. USB devices that already have permission are reported to
 * the scan subscriber as consented once registration finishes.
 */
package com.paypal.heresdk.verifone

import android.content.Context
import android.content.IntentFilter

import com.paypal.heresdk.device.providers.DeviceProvider
import com.paypal.heresdk.device.providers.model.ReaderConfiguration
import com.paypal.heresdk.verifone.broadcasters.VerifoneUsbBroadcastReceiver
import com.paypal.heresdk.verifone.common.VerifoneConstants
import com.paypal.heresdk.verifone.devices.UsbVipaDevice
import com.paypal.heresdk.verifone.searchers.SearchManager

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class VerifoneDeviceProvider private constructor() : DeviceProvider() {
    private val supJob: CompletableJob = SupervisorJob(null)
    /**
     * Registration coroutines run under btJob, a child of the supervisor job, on the Default
     * dispatcher.
     */
    private val btJob: CompletableJob = Job(supJob)
    private val scopeRegistry = CoroutineScope(Dispatchers.Default.plus(btJob))
    /**
     * Starts as a no-op, so stopScan before any scan does nothing.
     */
    private var stopSearch: () -> Unit = {}
    private lateinit var searchManager: SearchManager

    companion object {
        private var instance: VerifoneDeviceProvider? = null
        private val TAG = VerifoneDeviceProvider::class.java.simpleName

        /**
         * The instance is created on the first call only; contexts passed on later calls are
         * ignored.
         */
        fun getInstance(context: Context): VerifoneDeviceProvider {
            if (instance == null) {
                instance = VerifoneDeviceProvider(context)
            }
            return instance as VerifoneDeviceProvider
        }
    }

    private constructor(context: Context) : this() {
        searchManager = SearchManager.getInstance( context )
        registerUSBReceiver( context )
    }

    private fun registerUSBReceiver(context: Context) {
        // The constructor returns before the receivers are registered, because registration runs
        // asynchronously.
        scopeRegistry.launch {
            context.registerReceiver(VerifoneUsbBroadcastReceiver.RECEIVER, IntentFilter("Serial.USB_PERMISSION"))
            context.registerReceiver(VerifoneUsbBroadcastReceiver.RECEIVER, IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED"))
            context.registerReceiver(VerifoneUsbBroadcastReceiver.RECEIVER, IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED"))

            // Devices without a product name are reported as "VerifoneUSB"; if no scan subscriber
            // is set, nothing is reported.
            for (device in VerifoneUsbBroadcastReceiver.deviceAttachmentHandler.devicePermissionsGranted()) {
                scanEventSubscriber?.consented( UsbVipaDevice(
                        context,
                        device.productName ?: "VerifoneUSB",
                        device.deviceName,
                        device
                ))
            }
        }
    }

    override fun getIdentifier(): String {
        return "verifone"
    }

    override fun scan(readerConfiguration: ReaderConfiguration) {
        try {
            stopSearch = searchManager.search(readerConfiguration, scanEventSubscriber)
        } catch (e: Exception) {
            val searchErrorData = VerifoneConstants.searchErrorData
            scanEventSubscriber?.error( searchErrorData.copy(searchErrorData.component1(), searchErrorData.component2(), e).toDeviceError() )
        }
    }

    override fun stopScan() {
        stopSearch.invoke()
    }

    /**
     * The same receiver object was registered for three filters; Android's unregisterReceiver
     * removes all of them in one call.
     */
    fun unRegistryReceivers(context: Context) {
        context.unregisterReceiver(VerifoneUsbBroadcastReceiver.RECEIVER)
    }
}
