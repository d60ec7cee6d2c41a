package com.paypal.heresdk.verifone.devices

import com.paypal.heresdk.verifone.VipaDevice
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A [VipaDevice] that communicates over IP.
 *
 * @property name The custom name given to the device.
 * @property address The IP address of the device.
 * @property port The IP port of the device.
 *
 */
public class IPVipaDevice internal constructor(
    name: String,
    address: String,
    public val port: Int
) : VipaDevice(
    ConnectionType.IP,
    name,
    address
) {

    /**
     * These are assigned only after a connect succeeds. Until then, disconnect, write, read and
     * isConnected throw UninitializedPropertyAccessException.
     */
    private lateinit var socket: Socket
    private lateinit var socketInputStream: InputStream
    private lateinit var socketOutputStream: OutputStream

    /**
     * Tries to connect to the currently assigned [address] and [port].
     *
     */
    public override fun connect() {
        // Returns at once. The outcome arrives only through onConnected or onConnectionError on
        // the subscriber.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val socketAddress = InetSocketAddress(address, port)
                    socket = Socket()
                    // Times out after 10,000 ms (10 s). The timeout, an unresolvable host or a
                    // refused connection all reach the catch below.
                    socket.connect(socketAddress, 10000)
                    socketInputStream = socket.getInputStream()
                    socketOutputStream = socket.getOutputStream()
                    connectionEventSubscriber?.onConnected()
                } catch (ex: Exception) {
                    val error = failedSocketConnectionError.copy(exception = ex).toDeviceError()
                    connectionEventSubscriber?.onConnectionError(error)
                }
            }
        }
    }

    /**
     * Disconnects from [IPVipaDevice] by closing the socket.
     *
     */
    public override fun disconnect() {
        // Closing either stream of a Socket also closes the socket, so the later closes have no
        // further effect.
        socketOutputStream.close()
        socketInputStream.close()
        socket.close()
        connectionEventSubscriber?.onDisconnected()
    }

    /**
     * Reads a response from the [IPVipaDevice].
     *
     * @param scope The scope that defines the context of the [read] coroutine.
     * @param responseBuffer Not used by this device.
     * @return An array of UI bytes containing the data returned by the [IPVipaDevice]
     * in response to the initial request.
     */
    public override suspend fun read(scope: CoroutineScope, responseBuffer: ByteArray): ByteArray {
        return disconnectOnError({
            val expectedResponse = readResponse(0)
            readHelper(expectedResponse, socketInputStream, scope)
        }, ByteArray(0))
    }

    /**
     * Does nothing for this device.
     *
     */
    public override suspend fun clearReaderBuffer() {}

    /**
     * Writes a command to the device.
     *
     * @param bytes: The array of UI bytes that represents a command sent to the [IPVipaDevice].
     * @return The size of [bytes].
     */
    public override fun write(bytes: ByteArray): Int {
        return disconnectOnError({
            socketOutputStream.write(bytes)
            bytes.size
        }, 0)
    }

    public override fun getModel(): String = name

    /**
     * Socket.isConnected stays true after close, so the closed state is checked as well.
     */
    override fun isConnected(): Boolean = socket.isConnected && !socket.isClosed

    private companion object {
        /**
         * Regex pattern to check if a given IP address is IPv4 or not.
         *
         * It includes checks for valid IPv4 ranges.
         */
        private val ipAddressRegex =
            """^(([01]?\d\d?|2[0-4]\d|25[0-5])\.){3}([01]?\d\d?|2[0-4]\d|25[0-5])$""".toRegex()

        val isAddressTypeValid: (String) -> Boolean = { address -> ipAddressRegex.matches(address) }
    }


    init {
        require(isAddressTypeValid(address)) { "$address is not a valid IPv4 address" }
        require(port in 0..65535) { "Port $port is not valid" }
    }

}
