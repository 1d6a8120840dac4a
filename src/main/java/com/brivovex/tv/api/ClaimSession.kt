package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Claims the device session when logged in; clears the paused state on
 *  success and notifies [Api.onUnpaused] if it was paused. */
suspend fun Api.claim() = withContext(Dispatchers.IO) {
    if (!loggedIn) return@withContext
    // Captured before the call so the callback fires only on a real paused-to-unpaused change.
    val wasPaused = paused
    val data = call(
        "POST", "/session/claim",
        JSONObject().put("form_factor", formFactor),
    ) as? JSONObject ?: JSONObject()
    // Reached only if the call didn't throw.
    paused = false
    rememberUser(data)
    if (wasPaused) onUnpaused?.invoke()
}
