package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POST expecting an object; returns empty object if body isn't one. */
suspend fun Api.post(path: String, body: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
    // A non-object body, such as an array, also yields an empty object.
    call("POST", path, body) as? JSONObject ?: JSONObject()
}
