/*
 * Asks the server to start a playback session for a content id, copies the returned session id,
 * live flag, stream URL and title into the activity's state and views, then opens the stream and
 * starts the periodic loops. On failure it closes the activity if the API is paused, asks for a
 * PIN on a parental lock, or otherwise shows an error.
 */
package com.brivovex.tv

import android.view.View
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.ApiException
import com.brivovex.tv.api.post
import com.brivovex.tv.i18n.t
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** Arranca la reproducción del contenido en el reproductor local. */
internal suspend fun PlayerActivity.startPlayback(id: Int) {
    try {
        val p = Api.post("/playback/start", JSONObject().put("content_id", id))
        sessionId = p.optInt("session_id")
        live = p.optBoolean("is_live")
        streamUrl = p.optString("stream_url")
        playerView.useController = true
        playTitle = p.optString("title")
        nameText.text = p.optString("title") + if (live) "   •   EN DIRECTO" else ""
        isEpisode = p.optString("type") == "EPISODE"
        skipButton.visibility = if (isEpisode) View.VISIBLE else View.GONE
        qualityButton.text = "${t("Calidad")}: ${versions.firstOrNull { it.first == id }?.second?.takeIf { it.isNotEmpty() } ?: "—"}"
        resolutionText.visibility = View.GONE
        playerView.showController()
        // Live streams always open at position 0. Other content resumes at the server's
        // resume_position, which is 0 if missing.
        openStream(if (live) 0 else p.optInt("resume_position"))
        // Heartbeat interval defaults to 30 seconds and is floored at 15, so a reported 10 becomes
        // 15.
        startLoops(maxOf(15, p.optInt("heartbeat_interval_seconds", 30)))
        if (live) startWatchdog()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw e
    } catch (e: Exception) {
        if (Api.paused) { finish(); return }
        if ((e as? ApiException)?.code == "PARENTAL_LOCKED") {
            askPin(id, null)
        } else showError(Api.friendly(e, t("No se pudo iniciar la reproducción.")))
    }
}
