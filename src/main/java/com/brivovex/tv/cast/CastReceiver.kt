/*
 * Polls the server cast inbox on TV devices and turns the newest play command into a player
 * launch. start runs one coroutine loop on a main-thread scope, and stop cancels it. While logged
 * in, the loop fetches /cast/inbox, follows the server's poll interval and passes the last command
 * to handle.
 */
package com.brivovex.tv.cast

import android.content.Context
import android.content.Intent
import com.brivovex.tv.Device
import com.brivovex.tv.PlayerActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.resume
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.t
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Receptor de casteo: en el TV sondeamos el inbox (/cast/inbox) y, al llegar un `play`, abrimos el
 * reproductor con ese contenido.
 */
object CastReceiver {
    private val scope = MainScope()
    private var job: Job? = null
    /**
     * Application context captured by start, so handle can launch activities after the caller is
     * gone; it stays null until start runs.
     */
    private var app: Context? = null

    fun start(context: Context) {
        if (!Device.isTv(context)) return
        // Calling start while a poll loop is active does nothing; once stop clears the job, a new
        // loop can be started.
        if (job?.isActive == true) return
        app = context.applicationContext
        job = scope.launch {
            delay(1500)
            while (isActive) {
                var wait = 20
                if (Api.loggedIn) {
                    try {
                        val inbox = Api.get("/cast/inbox")
                        // Server interval in seconds, clamped so 0 becomes 2 and 90 becomes 60; a
                        // missing key keeps 20.
                        wait = inbox.optInt("poll_after", 20).coerceIn(2, 60)
                        // Only the newest command is acted on; any earlier commands in the same
                        // response are dropped.
                        val cmd = inbox.optJSONArray("commands").objects().lastOrNull()
                        if (cmd != null) handle(cmd, inbox.optBoolean("paused"))
                        else if (inbox.optBoolean("paused") && !Api.paused) Api.pausedFromInbox(inbox.str("paused_by"))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any other failure backs off to 30 seconds, and the loop keeps polling.
                        wait = 30
                    }
                }
                delay(wait * 1000L)
            }
        }
    }

    fun stop() { job?.cancel(); job = null }

    private suspend fun handle(cmd: JSONObject, sessionPaused: Boolean) {
        val ctx = app ?: return
        val id = cmd.optInt("content_id")
        // Only play commands with a positive content id go on; optInt yields 0 when the key is
        // missing.
        if (cmd.optString("type") != "play" || id <= 0) return
        // Si el casteo estaba pausado, se reanuda; si no se puede reanudar, no se reproduce nada.
        if (Api.paused || sessionPaused) {
            try {
                Api.resume()
            } catch (e: Exception) {
                return
            }
        }
        val title = cmd.str("title")
        val from = cmd.str("from")
        android.widget.Toast.makeText(
            ctx,
            "\u25b6 " + (title ?: t("Reproduciendo")) + (if (from != null) "  \u00b7  " + t("enviado desde {from}", "from" to from) else ""),
            android.widget.Toast.LENGTH_LONG,
        ).show()
        // NEW_TASK is needed because ctx is an application context, not an activity.
        val i = Intent(ctx, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("content_id", id)
            .putExtra("channel_id", cmd.optInt("channel_id"))
        ctx.startActivity(i)
    }
}
