/*
 * Fetches the item that follows the finished content id; if there is none, the activity finishes.
 * Otherwise it fills the up-next box, hides the player controls and counts down ten seconds before
 * calling playNext.
 */
package com.brivovex.tv

import android.view.View

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.i18n.t

import kotlinx.coroutines.delay

/** Fin de episodio/película: pide el siguiente contenido y muestra una cuenta atrás antes de reproducirlo. */
internal suspend fun PlayerActivity.showNextCountdown(finished: Int) { val next = try {
        Api.get("/playback/next?content_id=$finished").optJSONObject("next")
    } catch (e: Exception) { null }
    val nextId = next?.optInt("content_id") ?: 0
    // A failed request, a missing "next" object or a content_id of 0 or less all close the
    // activity.
    if (next == null || nextId <= 0) { finish(); return }
    upNextId = nextId
    nextReason.text = when (next.optString("reason")) { "similar" -> t("Has terminado. Te puede gustar:"); "next_season" -> t("Siguiente temporada"); else -> t("Siguiente episodio") }
    nextTitle.text = next.optString("title")
    nextSubtitle.text = next.optString("subtitle")
    playerView.useController = false
    nextBox.visibility = View.VISIBLE
    nextButton.requestFocus()
    // Relabels the focused button each second from 10 down to 1, so playNext runs after about ten
    // seconds unless the coroutine is cancelled first.
    for (sec in 10 downTo 1) { nextButton.text = "▶ ${t("Reproducir ahora")} ($sec)"; delay(1_000) }
    playNext()
}
