/*
 * Shows one support ticket's conversation and lets the user reply while it is open. Views are
 * built once in init and reused. On first show, paint fetches the ticket and rebuilds the title,
 * the message bubbles and the form visibility. A reply is posted, and then the ticket is fetched
 * and painted again.
 */
package com.brivovex.tv.screens

import android.view.View
import android.widget.LinearLayout
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.post
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.input
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.shortDate
import com.brivovex.tv.ui.wrap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// ===================================================================
//  Conversación de un ticket con el equipo de soporte.
// ===================================================================
class TicketScreen(host: MainActivity, private val ticketId: Int) : ScrollScreen(host) {

    /**
     * Emptied and refilled on every paint, so repeated paints replace the bubbles instead of
     * adding to them.
     */
    private val messages = host.column()
    private val title = host.label("", 22f, Theme.text, true)
    private val reply = host.input(t("Escribe tu respuesta"))
    private val msg = host.label("", 14f, Theme.muted)
    private val form = host.column()

    init {
        content.setPadding(host.dp(48), host.dp(8), host.dp(48), host.dp(40))
        content.addView(title, matchWidth())
        content.addView(messages, matchWidth())

        form.addView(reply, LinearLayout.LayoutParams(host.dp(620), LinearLayout.LayoutParams.WRAP_CONTENT))
        form.addView(host.button(t("Responder"), true) { send() }, wrap().apply { topMargin = host.dp(12) })
        form.addView(msg, matchWidth().apply { topMargin = host.dp(8) })
        content.addView(form, matchWidth().apply { topMargin = host.dp(18) })
    }

    override fun onShow(first: Boolean) {
        // Loads only on the first showing; later showings keep what was last painted.
        if (first) load(true) { paint() }
    }

    private suspend fun paint() {
        val ticket = Api.get("/tickets/$ticketId")
        title.text = "${ticket.optString("subject")}  ·  ${ticket.optString("status").statusText()}"
        messages.removeAllViews()
        for (m in ticket.optJSONArray("messages").objects()) {
            // Only an author of exactly "user" counts as the user's own message; any other or
            // missing value is shown as Support in the accent colour.
            val mine = m.optString("author") == "user"
            val b = host.column().apply {
                background = roundRect(if (mine) Theme.surface else Theme.surface2, host.dp(10), Theme.border, host.dp(1))
                setPadding(host.dp(16), host.dp(12), host.dp(16), host.dp(12))
            }
            b.addView(
                host.label("${if (mine) t("Tú") else t("Soporte")}  ·  ${m.optString("created_at").shortDate()}",
                    12f, if (mine) Theme.muted else Theme.accent, true), matchWidth()
            )
            b.addView(host.label(m.optString("body"), 15f, Theme.text), matchWidth().apply { topMargin = host.dp(4) })
            messages.addView(b, matchWidth().apply { topMargin = host.dp(10) })
        }
        // Only the status "closed" hides the whole reply form; any other status, including an
        // empty one, keeps it visible and focuses the reply field.
        val closed = ticket.optString("status") == "closed"
        form.visibility = if (closed) View.GONE else View.VISIBLE
        if (!closed) reply.requestFocus()
    }

    private fun send() {
        val text = reply.text.toString().trim()
        // Checked after trimming, so "hola " trims to 4 characters and is rejected, while
        // "gracias" is sent.
        if (text.length < 5) { msg.text = t("Escribe un mensaje."); return }
        msg.text = t("Enviando…")
        scope.launch {
            try {
                Api.post("/tickets/$ticketId/reply", JSONObject().put("message", text))
                // The ticket is fetched again and repainted, so the new reply appears as the
                // server stored it. The reply is stored already, so a failed refetch keeps the text.
                reply.setText(""); msg.text = t("Mensaje enviado.")
                // Cancellation is rethrown so the scope's cancellation still propagates; other
                // errors from the refetch go only to the session handler, and "Mensaje enviado."
                // stays shown.
                try { paint() } catch (e: CancellationException) { throw e } catch (e: Exception) { host.handleSessionError(e) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A friendly error with the fallback text is shown only when handleSessionError
                // returns false; the typed reply is kept for another try.
                if (!host.handleSessionError(e)) msg.text = Api.friendly(e, t("No se pudo enviar."))
            }
        }
    }
}
