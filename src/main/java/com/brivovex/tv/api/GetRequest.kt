package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** GET expecting an object; returns empty object if body isn't one. */
suspend fun Api.get(path: String): JSONObject = withContext(Dispatchers.IO) {
    // A non-object body, such as an array, also yields an empty object.
    call("GET", path, null) as? JSONObject ?: JSONObject()
}
