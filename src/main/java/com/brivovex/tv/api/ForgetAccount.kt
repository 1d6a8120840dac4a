package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Best-effort logout of a specific stored session token. Failures are
 *  ignored. */
suspend fun Api.forgetAccount(token: String) = withContext(Dispatchers.IO) {
    try {
        raw("POST", "/device/logout", JSONObject(), token)
    } catch (_: Exception) {
    }
    // Keeps the result Unit whether or not the request threw.
    Unit
}
