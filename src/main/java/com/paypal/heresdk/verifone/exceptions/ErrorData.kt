package com.paypal.heresdk.verifone.exceptions

import com.paypal.heresdk.device.providers.model.DeviceError

/**
 * A Verifone failure as message, code and cause; toDeviceError hands it to the device
 * subscribers.
 */
data class ErrorData(
    val message: String? = null,
    val code: String,
    val exception: Throwable? = null
) {
    fun toDeviceError(): DeviceError = DeviceError(message, code, exception)
}
