/*
 * Talks to a VIPA reader over Android USB host bulk transfers. connect checks permission and, if
 * it is held, opens the device, picks a CDC data interface with a bulk IN and a bulk OUT endpoint,
 * reports the connection and starts a coroutine that watches device attachment. read, write and
 * clearReaderBuffer each claim the interface, run their transfers inside disconnectOnError with a
 * fallback value (empty array, 0 or Unit), then release it. isConnected depends only on
 * usbInterface, which connect sets and disconnect clears.
 */
package com.paypal.heresdk.verifone.devices

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

import com.paypal.heresdk.verifone.VipaDevice
import com.paypal.heresdk.verifone.broadcasters.VerifoneUsbBroadcastReceiver
import com.paypal.heresdk.verifone.common.VerifoneConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UsbVipaDevice(
    private val context: Context,
    name: String,
    address: String,
    private var usbDevice: UsbDevice
) : VipaDevice(VipaDevice.ConnectionType.USB, name, address) {

    /**
     * Looked up from the context's USB service on first use.
     */
    private val usbManager: UsbManager? by lazy {
        context.getSystemService(Context.USB_SERVICE) as UsbManager
    }
    /**
     * Non-null only between a successful connect and disconnect, so isConnected reports exactly
     * that span.
     */
    private var usbInterface: UsbInterface? = null
    private var broadcasterJob: Job? = null
    /**
     * These three are assigned only in connect, so connect must have opened the device before
     * read, write, clearReaderBuffer or disconnect touch them.
     */
    private lateinit var usbConnection: UsbDeviceConnection
    private lateinit var readEndpoint: UsbEndpoint
    private lateinit var writeEndpoint: UsbEndpoint

    override fun getModel(): String = name

    /**
     * Polls in 100 ms transfers until one returns a positive count or the scope stops being
     * active; 12 bytes into a 1024-byte buffer yields a 12-byte array.
     */
    override suspend fun read(scope: CoroutineScope, responseBuffer: ByteArray): ByteArray =
        activateUsbInterface {
            disconnectOnError({
                it.readHelper(readUntilResponse, responseBuffer, scope)
            }, ByteArray(0))
        }

    /**
     * A timeout of 0 makes the bulk transfer wait without limit; the result is the byte count sent
     * or a negative value.
     */
    override fun write(bytes: ByteArray): Int =
        activateUsbInterface {
            disconnectOnError({
                it.bulkTransfer(writeEndpoint, bytes, bytes.size, 0)
            }, 0)
        }

    override fun connect(): Unit {
        if (usbManager == null) {
            connectionEventSubscriber?.onConnectionError(
                VerifoneConstants.usbManagerUnavailableErrorData.copy(
                    exception = IllegalStateException()
                ).toDeviceError()
            )
            return
        }
        // Without permission only a request is sent, and this call opens no connection.
        when (hasPermission()) {
            true -> {
                usbConnection = usbManager!!.openDevice(usbDevice)
                // If no usable interface is found, the just-opened connection is closed and an
                // error is reported instead of onConnected.
                defineInterface()?.let {
                    usbInterface = it.first
                    readEndpoint = it.second
                    writeEndpoint = it.third
                    onConnected()
                } ?: run {
                    usbConnection.close()
                    connectionEventSubscriber?.onConnectionError(
                        VerifoneConstants.noReadWritePointsErrorData.copy(
                            exception = IllegalStateException()
                        ).toDeviceError()
                    )
                }
            }
            else -> requestUSBPermission()
        }
    }

    override fun disconnect(): Unit {
        // The attachment watcher is cancelled before the connection it would disconnect is closed.
        broadcasterJob?.cancel()
        usbConnection.close()
        usbInterface = null
        connectionEventSubscriber.onDisconnected()
    }

    override fun isConnected(): Boolean = usbInterface != null

    /**
     * Drains stale data: reads into a 4096-byte scratch buffer until a transfer returns 0 or less,
     * and discards the bytes.
     */
    override suspend fun clearReaderBuffer() {
        coroutineScope {
            activateUsbInterface {
                disconnectOnError({ it.readHelper(readUntilNoResponse, ByteArray(4096), this) }, Unit)
            }
        }
    }

    private fun defineInterface(): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
        // Only CDC data interfaces with subclass 0 qualify, and the first that has both endpoint
        // directions wins.
        return (0 until usbDevice.interfaceCount).map { usbDevice.getInterface(it) }
            .filter { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA && it.interfaceSubclass == 0 }
            .mapNotNull { findEndpoints(it) }
            .firstOrNull()
    }

    private fun findEndpoints(entry: UsbInterface): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
        val traversedEndpoints = (0 until entry.endpointCount).map { entry.getEndpoint(it) }
        // Only bulk endpoints count; the first IN becomes the read side and the first OUT the
        // write side, else null.
        val filteredEndpoints = traversedEndpoints.filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        val readPoint = filteredEndpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
        val writePoint = filteredEndpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
        return readPoint?.let { readEndPoint ->
            writePoint?.let {
               Triple(entry, readEndPoint, it)
            }
        }
    }

    // Keeps reading while the condition holds and the scope is active, then returns the bytes of the last read.
    private fun UsbDeviceConnection?.readHelper(
        breakCondition: (Int) -> Boolean,
        rxBuffer: ByteArray,
        rxScope: CoroutineScope
    ): ByteArray {
        var readData: Int
        do {
            // A null connection counts as 0 bytes read.
            readData = this?.bulkTransfer(readEndpoint, rxBuffer, rxBuffer.size, 100) ?: 0
        } while (breakCondition(readData) && rxScope.isActive)
        // A negative transfer result becomes an empty array rather than a bad range.
        return rxBuffer.copyOfRange(0, if (readData < 0) 0 else readData)
    }

    // Disconnects as soon as the attachment channel delivers no device.
    private fun registerBroadcaster() {
        broadcasterJob = CoroutineScope(Dispatchers.IO).launch {
            // Non-null attachment events are ignored; the first null one disconnects and ends the
            // coroutine.
            for (usbDevice in VerifoneUsbBroadcastReceiver.deviceAttachmentHandler.deviceAttachment()) {
                if (usbDevice == null) {
                    disconnect()
                    return@launch
                }
            }
        }
    }

    private fun hasPermission(): Boolean =
        usbManager?.hasPermission(usbDevice) ?: false

    private fun requestUSBPermission() {
        val permissionIntent = Intent("Serial.USB_PERMISSION").setPackage(context.packageName)
        val broadcast = PendingIntent.getBroadcast(context, 0, permissionIntent, 0)
        usbManager?.requestPermission(usbDevice, broadcast)
    }

    private fun onConnected() {
        connectionEventSubscriber.onConnected()
        registerBroadcaster()
    }

    /**
     * Continue while nothing arrived, for example after repeated 0 or -1 results.
     */
    private val readUntilResponse: (Int) -> Boolean = { it <= 0 }
    /**
     * Continue while data keeps arriving; the first result of 0 or less stops the drain.
     */
    private val readUntilNoResponse: (Int) -> Boolean = { it > 0 }

    private fun <T> activateUsbInterface(function: (UsbDeviceConnection) -> T): T {
        // Forcing the claim detaches any kernel driver bound to the interface.
        usbConnection.claimInterface(usbInterface, true)
        return function(usbConnection).also {
            usbConnection.releaseInterface(usbInterface)
        }
    }
}
