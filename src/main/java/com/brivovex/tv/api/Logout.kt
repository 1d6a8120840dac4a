/*
 * Best-effort server logout followed by clearing the local session.
 */
package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun Api.logout() = withContext(Dispatchers.IO) {
    try {
        call("POST", "/device/logout", JSONObject())
    } catch (_: Exception) {
    }
    // Reached even if the server call failed.
    clearSession()
}
