package com.paypal.heresdk.verifone.searchers

import android.content.Context
import com.paypal.heresdk.device.providers.events.DeviceSubscriber
import com.paypal.heresdk.device.providers.model.ReaderConfiguration

/**
 * Runs the USB and Bluetooth searchers. A reader configuration that lists connection types
 * ("usb", "bluetooth") runs only those searchers.
 */
class SearchManager private constructor(context: Context) {
    private val searchers: List<Searcher> = listOf(UsbSearcher.init(context), BluetoothSearcher())

    companion object {
        private var instance: SearchManager? = null

        /**
         * Only the first call builds the instance; the context passed to later calls is ignored.
         */
        fun getInstance(context: Context): SearchManager {
            return instance ?: SearchManager(context.applicationContext ?: context).also { instance = it }
        }
    }

    /**
     * Starts the searches and returns the function that stops them.
     */
    fun search(readerConfiguration: ReaderConfiguration, subscriber: DeviceSubscriber?): () -> Unit {
        val types = readerConfiguration.connectionTypeValue
        val jobs = searchers
            .filter { types.isEmpty() || types.contains(it.name) }
            .map { it.search(readerConfiguration, subscriber) }
        return { jobs.forEach { it.cancel() } }
    }
}
