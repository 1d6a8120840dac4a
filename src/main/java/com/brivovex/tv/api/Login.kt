package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── Auth ─────────────────────────────────────────────────────────────────────

/** Logs in with username and password, stores the returned tokens and
 *  returns the response. */
suspend fun Api.login(username: String, password: String): JSONObject = withContext(Dispatchers.IO) {
    val body = devicePayload()
        .put("username", username)
        .put("password", password)
    // Unchecked cast and getters: a missing tokens object or field throws before anything is
    // stored.
    val data = raw("POST", "/auth/login", body, null) as JSONObject
    val tokens = data.getJSONObject("tokens")
    setTokens(tokens.getString("access_token"), tokens.getString("refresh_token"))
    // Fresh credentials start unpaused; no unpause callback fires here.
    paused = false
    rememberUser(data)
    data
}
