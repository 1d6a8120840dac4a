package com.brivovex.tv.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ── Password reset ───────────────────────────────────────────────────────────

/** Ask the backend to email a reset token. Returns true unless mail isn't
 *  configured (`MAIL_DISABLED`); other API errors are rethrown. */
suspend fun Api.forgotPassword(login: String): Boolean = withContext(Dispatchers.IO) {
    try {
        raw("POST", "/auth/forgot", JSONObject().put("login", login), null)
        true
    } catch (e: ApiException) {
        // Only this code maps to false, so the caller can report that mail is off.
        if (e.code == "MAIL_DISABLED") false else throw e
    }
}
