/*
 * Resumes the session on the server, clears the paused flag and stores the returned account
 * envelope.
 */
package com.brivovex.tv.api

import org.json.JSONObject

internal suspend fun Api.resume(): JSONObject {
    val result = Api.call("POST", "/session/resume", JSONObject()) as? JSONObject ?: JSONObject()
    Api.paused = false
    Api.rememberUser(result)
    return result
}
