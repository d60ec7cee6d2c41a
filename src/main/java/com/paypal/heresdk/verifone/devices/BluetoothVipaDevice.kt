/*
 * Wraps a BluetoothSocket as a VipaDevice: connect() opens the socket on a background coroutine
 * and reports the result through connectionEventSubscriber, after which read and write use the
 * socket's streams. Each read and write runs inside disconnectOnError with a fallback result, and
 * disconnect() closes any streams already opened before closing the socket itself.
 */
package com.paypal.heresdk.verifone.devices

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.paypal.heresdk.verifone.VipaDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.InputStream
import java.io.OutputStream

class BluetoothVipaDevice(
    private val bluetoothSocket: BluetoothSocket,
    name: String,
    address: String
) : VipaDevice(VipaDevice.ConnectionType.BT, name, address) {

    private val supJob = SupervisorJob()
    private val btJob = Job(supJob)
    /**
     * Launched work runs on Dispatchers.Default under btJob, which is itself a child of supJob.
     */
    private val scopeRegistry = CoroutineScope(Dispatchers.Default + btJob)

    /**
     * Assigned only by the coroutine launched in connect(), so read and write need that
     * coroutine to have finished first.
     */
    private lateinit var socketInputStream: InputStream
    private lateinit var socketOutputStream: OutputStream

    override fun getModel(): String = name

    override fun isConnected(): Boolean = bluetoothSocket.isConnected

    override suspend fun clearReaderBuffer() {
        disconnectOnError({}, Unit)
    }

    /**
     * Reads through readHelper from socketInputStream, and ByteArray(0) is the fallback value
     * handed to disconnectOnError.
     */
    override suspend fun read(scope: CoroutineScope, responseBuffer: ByteArray): ByteArray = disconnectOnError({
        readHelper(VipaDevice.readResponse(0), socketInputStream, scope)
    }, ByteArray(0))

    override fun write(bytes: ByteArray): Int = disconnectOnError({
        socketOutputStream.write(bytes)
        bytes.size
    }, 0)

    override fun connect() {
        // Discovery is cancelled first because an ongoing discovery slows down a Bluetooth socket
        // connection.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery()

        // connect() returns at once, and the result arrives only later, as onConnected or
        // onConnectionError from this coroutine.
        scopeRegistry.launch {
            try {
                if (!bluetoothSocket.isConnected) {
                    bluetoothSocket.connect()
                }
                Log.d(TAG, "Extracting streams")
                socketInputStream = bluetoothSocket.inputStream
                socketOutputStream = bluetoothSocket.outputStream
                socketOutputStream.flush()
                connectionEventSubscriber?.onConnected()
            } catch (e: Exception) {
                connectionEventSubscriber?.onConnectionError(
                    failedSocketConnectionError.copy(exception = e).toDeviceError()
                )
            }
        }
    }

    override fun disconnect() {
        // The isInitialized checks let disconnect run before connect has set the streams, or after
        // a failed connect, without the UninitializedPropertyAccessException that reading an unset
        // lateinit would throw.
        if (::socketOutputStream.isInitialized) socketOutputStream.close()
        if (::socketInputStream.isInitialized) socketInputStream.close()
        bluetoothSocket.close()
        connectionEventSubscriber?.onDisconnected()
    }

    companion object {
        val TAG: String = BluetoothVipaDevice::class.java.simpleName
    }
}
