package com.paypal.heresdk.verifone.searchers

import com.paypal.heresdk.device.providers.events.DeviceSubscriber
import com.paypal.heresdk.device.providers.model.ReaderConfiguration
import com.paypal.heresdk.verifone.VipaDevice
import kotlinx.coroutines.Job

/**
 * Finds Verifone readers over one kind of connection and reports them to a subscriber; the
 * returned Job cancels the search.
 */
interface Searcher {
    val name: String
    val type: VipaDevice.ConnectionType

    fun search(subscriber: DeviceSubscriber?): Job

    fun search(readerConfiguration: ReaderConfiguration, subscriber: DeviceSubscriber?): Job
}
