package com.brivovex.tv.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON null and an empty string are both treated as absent.
 */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Non-object entries are dropped, so list positions may not match array indexes.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // Every index is kept, so the list size always equals the array length.
    return (0 until length()).map { optString(it) }
}
