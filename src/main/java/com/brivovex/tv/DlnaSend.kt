package com.brivovex.tv

import android.view.View
import com.brivovex.tv.cast.Dlna
import com.brivovex.tv.i18n.t
import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.sendToDlnaLoop(tv: Dlna.Renderer, title: String, from: Int) {
  try {
    Dlna.load(tv, streamUrl, title, live)
    // Poll until the renderer reports PLAYING; STOPPED/NO_MEDIA_PRESENT only
    // give up after the first few polls, other states keep polling.
    var playing = false
    // Waits up to 25 seconds; a STOPPED or NO_MEDIA_PRESENT state only ends the wait from the
    // sixth poll on.
    for (k in 0 until 25) {
      delay(1000)
      // A failed status request counts as no state, so polling continues.
      val st = try { Dlna.status(tv)?.state } catch (e: Exception) { null }
      if (st == "PLAYING") { playing = true; break }
      if (k > 4 && (st == "STOPPED" || st == "NO_MEDIA_PRESENT")) break
    }
    // Resume at the local position; live streams are not seeked
    if (!playing) throw IllegalStateException("not playing")
    // Positions of five seconds or less are not worth seeking; a failed seek still keeps the cast.
    if (!live && from > 5) { try { Dlna.seek(tv, from) } catch (_: Exception) {} }
    remotePos = from; remoteDur = 0; remotePaused = false
    dlnaTv = tv; casting = true
    notice.visibility = View.GONE
    playerView.hideController(); playerView.useController = false
    castText.text = "📺  " + t("Viéndose en {device}", "device" to tv.name) +
      "\n\n" + nameText.text
    castControls.visibility = View.VISIBLE
    // Children 0 and 2 are hidden for live streams, which cannot be seeked.
    castControls.getChildAt(0)?.visibility = if (live) View.GONE else View.VISIBLE
    castControls.getChildAt(2)?.visibility = if (live) View.GONE else View.VISIBLE
    castPause.text = t("⏸ Pausar")
    castTime.text = ""
    castBox.visibility = View.VISIBLE
    castPause.requestFocus()
    pollDlna(tv)
    return
  } catch (e: kotlinx.coroutines.CancellationException) { throw e
  } catch (e: Exception) {
    try { Dlna.stop(tv) } catch (_: Exception) {}
  }
  // Didn't play: stay local, with an explanation, and recover mid-stream
  show(t("{name} no ha podido reproducir este contenido.", "name" to tv.name) +
    " " + t("Sigues viéndolo aquí."), 7000)
  // Local playback resumes at from unless the activity is closing, has no stream, or shows an
  // error.
  if (!isFinishing && streamUrl.isNotEmpty() && errorBox.visibility != View.VISIBLE) openStream(from)
}
