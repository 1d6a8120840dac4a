/*
 * Runs a suspend action for SettingsScreen and writes either the success text or a friendly error
 * into the given TextView.
 */
package com.brivovex.tv.screens

import android.widget.TextView
import com.brivovex.tv.api.Api
import com.brivovex.tv.i18n.t
import java.util.concurrent.CancellationException

// Runs the action and reports the outcome in the target view; session errors are left to the host.
internal suspend fun SettingsScreen.runGuarded(
    block: suspend () -> Unit,
    target: TextView,
    okMessage: String,
) {
    try {
        block()
        message(target, okMessage, error = false)
    } catch (error: CancellationException) {
        // Rethrown first so coroutine cancellation still propagates rather than showing an error
        // message.
        throw error
    } catch (e: Exception) {
        if (host.handleSessionError(e)) return
        // Any other failure becomes readable text, with a translated generic fallback.
        message(target, Api.friendly(e, t("No se pudo completar.")), error = true)
    }
}
