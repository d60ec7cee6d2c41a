package com.paypal.heresdk.verifone.common

import org.json.JSONException
import org.json.JSONObject

/**
 * A command for a Verifone reader as the SDK's script sends it, e.g.
 * `{"action":"WRITE","request":"<base64 bytes>"}` or `{"action":"READ","timeoutRead":true}`.
 * An action the enum does not name is kept as null.
 */
data class VerifoneCommandData(
    val action: ReaderAction?,
    val request: String,
    val timeoutRead: Boolean
) {
    companion object {
        /**
         * The command in the JSON text, or null when the text is not a JSON object.
         */
        fun fromJson(json: String): VerifoneCommandData? {
            return try {
                val obj = JSONObject(json)
                val action = obj.optString("action").uppercase()
                VerifoneCommandData(
                    ReaderAction.values().firstOrNull { it.name == action },
                    obj.optString("request"),
                    obj.optBoolean("timeoutRead")
                )
            } catch (e: JSONException) {
                null
            }
        }
    }
}
