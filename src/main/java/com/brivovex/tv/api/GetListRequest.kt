package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** GET expecting an array; returns empty array if body isn't one. */
suspend fun Api.getList(path: String): JSONArray = withContext(Dispatchers.IO) {
    // A non-array body, such as an object, also yields an empty array.
    call("GET", path, null) as? JSONArray ?: JSONArray()
}
