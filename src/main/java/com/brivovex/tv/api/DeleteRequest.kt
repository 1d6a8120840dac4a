package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** DELETE expecting an object; returns empty object if body isn't one. */
suspend fun Api.delete(path: String): JSONObject = withContext(Dispatchers.IO) {
    // A non-object body, such as an array, also yields an empty object.
    call("DELETE", path, null) as? JSONObject ?: JSONObject()
}
