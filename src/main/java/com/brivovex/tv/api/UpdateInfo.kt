/*
 * Fetches the public config for this app version without a token, updates radioEnabled (true when
 * absent) and returns its update object, or an empty one.
 */
package com.brivovex.tv.api

import org.json.JSONObject

suspend fun Api.updateInfo(): JSONObject {
    val path = "/config?platform=androidtv&version=" + Api.enc(Api.appVersion)
    val out = Api.raw("GET", path, null, null) as? JSONObject
    if (out != null) {
        // The public config also carries the radio flag.
        Api.radioEnabled = out.optBoolean("radio_enabled", true)
    }
    return out?.optJSONObject("update") ?: JSONObject()
}
