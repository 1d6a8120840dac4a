/*
 * Sends an API request in the background, discarding both its result and any exception.
 */
package com.brivovex.tv.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Fire-and-forget request that swallows failure. */
fun Api.fire(method: String, path: String, body: JSONObject) {
    // A fresh scope that nothing holds, so callers cannot cancel it.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            call(method, path, body)
        } catch (_: Exception) {
        }
    }
}
