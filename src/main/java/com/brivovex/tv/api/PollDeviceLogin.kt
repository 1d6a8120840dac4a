package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** One poll of the authorization. Returns true once it has been approved,
 *  after storing the tokens that were delivered — the session is live the
 *  moment this returns true. */
suspend fun Api.pollDeviceLogin(deviceCode: String): Boolean = withContext(Dispatchers.IO) {
    val data = raw(
        "POST", "/auth/device/poll",
        JSONObject().put("device_code", deviceCode), null,
    ) as JSONObject
    // Any status other than approved, including a missing one, means keep polling.
    if (data.optString("status") != "approved") return@withContext false
    val tokens = data.getJSONObject("tokens")
    // Stored before returning true so callers can make authenticated calls immediately.
    setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"))
    paused = false
    rememberUser(data)
    true
}
