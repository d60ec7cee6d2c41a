/*
 * Adapts a Verifone reader to the Device interface by turning JSON command strings into raw byte
 * writes, reads or buffer flushes, while subclasses supply the transport through write, read and
 * clearReaderBuffer. send decodes each command and cancels any read or flush job still running, so
 * at most one such job is active. Read results reach dataEventSubscriber from an IO coroutine.
 * Subclasses can build reads from cancellableRead, which retries a polled read under a timeout,
 * and readHelper, which gathers chunks while readResponse says to continue. disconnectOnError
 * turns any exception into a disconnect.
 */
package com.paypal.heresdk.verifone

import android.util.Base64
import android.util.Log
import com.paypal.heresdk.device.providers.model.Device
import com.paypal.heresdk.verifone.common.ReaderAction
import com.paypal.heresdk.verifone.common.VerifoneCommandData
import com.paypal.heresdk.verifone.common.VerifoneConstants
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

abstract class VipaDevice(connectionType: ConnectionType, name: String, address: String) : Device(name, address, connectionType.type) {
    companion object {
        val TAG = VipaDevice::class.java.simpleName

        val failedSocketConnectionError = VerifoneConstants.failedSocketConnectionErrorData.copy(
            message = "Failed to establish a Socket Connection with ${this}"
        )
    }

    override fun getManufacturer(): String = "verifone"

    abstract fun write(bytes: ByteArray): Int

    /**
     * The scope is passed through so an implementation can stop reading once send cancels the job.
     */
    abstract suspend fun read(scope: CoroutineScope, responseBuffer: ByteArray = ByteArray(4096)): ByteArray

    abstract suspend fun clearReaderBuffer();

    private var sendJob: Job? = null

    override fun send(stringCommand: String) {
        // Any new command cancels the pending read or flush, including a WRITE or RELAX command.
        if(sendJob?.isActive == true) {
            sendJob?.cancel()
        }

        val commandData = VerifoneCommandData.fromJson(stringCommand)

        // If no command data is provided, return
        commandData ?: return

        when (commandData.action){
            ReaderAction.WRITE -> {
                Log.i(TAG, "Writing Stuff to the reader: $commandData")
                // The request carries Base64 without line breaks. The decoded bytes are written
                // synchronously on the caller's thread, and the returned count is ignored.
                val data = Base64.decode(commandData.request, Base64.NO_WRAP)
                write(data)
            }
            ReaderAction.READ -> {
                Log.d(TAG, "Response Subscriber reading: $commandData")
                sendJob = CoroutineScope(Dispatchers.IO).launch {
                    if (!commandData.timeoutRead) {
                        val response = read(this)
                        // An empty untimed read sends nothing, so the subscriber gets no reply in
                        // that case.
                        if(response.isNotEmpty()){
                            dataEventSubscriber.onDataReceived(response)
                        }
                    } else {
                        // After 500 ms the read gives up and the block yields null. A null or
                        // empty result is replaced by a single byte, so a timed read always
                        // answers the subscriber.
                        val response = withTimeoutOrNull(500L) {
                            read(this)
                        }
                        Log.i(TAG, "Got response from timeout read")
                        val sendResponse = if (response != null && response.isNotEmpty()) {
                            response
                        } else {
                            byteArrayOf(24) // Send a Cancel response code
                        }
                        dataEventSubscriber.onDataReceived(sendResponse)
                    }
                }
            }
            ReaderAction.RELAX -> {
                Log.i(TAG, "Response JSON Subscriber reading: $commandData")
            }
            ReaderAction.FLUSH -> {
                Log.d(TAG, "Clearing reader buffer")
                sendJob = CoroutineScope(Dispatchers.IO).launch {
                    clearReaderBuffer();
                }
            }
            else -> {
                Log.i(TAG, "No action to be taken")
            }
        }
    }

    override fun toString(): String {
        // For example, a Bluetooth device gives "[name: X, address: Y, type: 2]".
        return "[${toStringMap().entries.joinToString { (key, value) -> "$key: $value" }}]"
    }

    protected fun toStringMap(): Map<String, String> {
        return mapOf(
            "name" to name,
            "address" to address,
            "type" to type.toString()
        )
    }

    /**
     * The number is the type code passed to Device.
     */
    enum class ConnectionType(val type: Int) {
        BT(2),
        USB(4),
        IP(5);
    }

    protected fun cancellableRead(readF: () -> Int, scope: CoroutineScope, timeout: Long): Int {
        val maxTries = 3
        var count = 0
        var iter = 0
        // The loop stops on the first positive count, after three tries, or when the scope is
        // cancelled. If every try reads 0, it returns 0 after about three timeout waits.
        while (count <= 0 && iter != maxTries && scope.isActive) {
            count = runBlocking {
                val readAsync = async { readF() }
                // A timed-out try counts as 0 bytes and uses up one of the three tries.
                withTimeoutOrNull(timeout) {
                    return@withTimeoutOrNull readAsync.await().also {
                        // Nothing read yet: wait before the next try
                        if (it == 0) {
                            if (timeout > 0) {
                                delay(timeout)
                            }
                        }
                    }
                } ?: 0
            }
            Log.i(TAG, "Finished reading $count bytes")
            iter += 1
        }
        return count
    }

    /**
     * Any exception from f disconnects and notifies the subscriber before valueOnError is
     * returned.
     */
    protected fun <T> disconnectOnError(f: () -> T, valueOnError: T): T {
        try {
            return f()
        } catch (e: Exception) {
            disconnect()
            connectionEventSubscriber.onDisconnected()
            return valueOnError
        }
    }

    /**
     * Each invoke returns whether to keep reading, together with the state for the next chunk,
     * keyed on the last chunk's byte count. Starting from 0, the reads 0, 20, 0 give continue,
     * continue, stop. A state of -1 or a negative count always stops.
     */
    protected class readResponse(private val lastByteCount: Int){
        /**
         * The no-argument form is the terminal result: stop, with state -1.
         */
        operator fun invoke(): Pair<Boolean, readResponse> {
            return Pair(false, readResponse(-1))
        }

        operator fun invoke(currentByteCount: Int): Pair<Boolean, readResponse> {
            return when {
                lastByteCount == 0 && currentByteCount == 0 -> {
                    Pair(true, readResponse(currentByteCount))
                }

                // This is checked before the general positive case, so a one-byte first chunk
                // after an empty read ends the response.
                lastByteCount == 0 && currentByteCount == 1 -> {
                    readResponse(-1)()
                }

                lastByteCount > 0 && currentByteCount == 0 -> {
                    readResponse(-1)()
                }

                lastByteCount >= 0 && currentByteCount > 0 -> {
                    Pair(true, readResponse(currentByteCount))
                }
                else -> readResponse(-1)()
            }

        }
    }

    /**
     * Tail recursion lets long responses be read without deepening the stack, and sharedBuffer is
     * reused for every chunk.
     */
    protected tailrec fun readHelper(
        rFunction: readResponse,
        inputStream: InputStream,
        scope: CoroutineScope,
        sharedBuffer: ByteArray = ByteArray(1024),
        acc: ByteArray = byteArrayOf()
    ): ByteArray {
        // The stream is polled through available(), so an empty stream yields 0 instead of
        // blocking in read.
        val bytesRead = cancellableRead({ if(inputStream.available() > 0) inputStream.read(sharedBuffer, 0, sharedBuffer.size) else 0}, scope, 100)
        val result = sharedBuffer.copyOfRange(0, bytesRead)
        val newAcc = acc + result
        val response = rFunction(bytesRead)
        // First value tells whether to keep reading
        val (done, receive) = response
        // The final chunk is already in newAcc when reading stops, so it is never lost.
        return if (done && scope.isActive) {
            readHelper(receive, inputStream, scope, sharedBuffer, newAcc)
        } else {
            newAcc
        }
    }
}
