/*
 * Reacts to a playback failure: it checks off the main thread whether the URL is blocked, then
 * retries, falls back to retryAccount and lower, or shows an error.
 */
package com.brivovex.tv

import com.brivovex.tv.api.BlockCheck
import com.brivovex.tv.i18n.t

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.handlePlayerError(url: String) {
    val blocked = if (url.isNotEmpty()) { withContext(Dispatchers.IO) { BlockCheck.isBlocked(url) } } else false
    // The block check suspends, so streamUrl may have changed meanwhile; a stale failure must not
    // touch the stream now playing.
    if (url != streamUrl) return  // ya se está reproduciendo otra URL
    // A live, unblocked stream that has not been retried is reopened once after 1.8 s; setting
    // retried sends a second failure into the first branch.
    when {
        blocked || !live || retried ->
            if (retryAccount(blocked)) { /* reintento en marcha */ }
            else if (!lower()) showError(if (blocked) t(
                "Tu conexión a internet bloquea este dominio del proveedor: tu operador muestra una página de «contenido bloqueado» en lugar del vídeo.")
                else t("No se puede reproducir este contenido. Puede que el proveedor no esté disponible o que el formato no sea compatible con este televisor."))
        else -> { retried = true; delay(1_800); if (streamUrl.isNotEmpty()) openStream(0) }
    }
}
