/*
 * Builds a support contact screen with a form for sending a new request (subject and message) and,
 * below it, the user's existing tickets fetched from the API. Each time the screen is shown,
 * `paint` fetches "/tickets" and rebuilds the ticket list. `send` checks the input, posts to
 * "/tickets", clears the form and then calls `paint` again. `msg` is a single status line that
 * `show` updates with both text and colour, and clicking a ticket row pushes a `TicketScreen` for
 * that ticket's id.
 */
package com.brivovex.tv.screens

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.getList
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
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.shortDate
import com.brivovex.tv.ui.wrap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Contact screen: open a request with subject+message and see your past tickets;
 * selecting a ticket opens it in TicketScreen.
 */
class ContactScreen(host: MainActivity) : ScrollScreen(host) {
    /**
     * Holds only the ticket rows. `paint` empties and refills it, so any other view added here
     * would be lost on the next refresh.
     */
    private val list = column(host)
    private val subject = input(host, t("Asunto"))
    private val body = input(host, t("Cuéntanos qué necesitas"), lines = 3)
    /**
     * Starts empty. It is written only through `show`, so its text and colour always change
     * together.
     */
    private val msg = label(host, "", 14f, Theme.muted)

    init {
        content.setPadding(dp(host, 48), dp(host, 8), dp(host, 48), dp(host, 40))
        content.addView(label(host, t("Contacto"), 24f, Theme.text, true), matchWidth())

        // New request
        val box = column(host).apply {
            background = roundRect(Theme.surface, dp(host, 12), Theme.border, dp(host, 1))
            setPadding(dp(host, 22), dp(host, 18), dp(host, 22), dp(host, 20))
        }
        box.addView(label(host, t("Nueva consulta"), 17f, Theme.text, true),
            matchWidth().apply { bottomMargin = dp(host, 10) })
        box.addView(subject, LinearLayout.LayoutParams(dp(host, 620), ViewGroup.LayoutParams.WRAP_CONTENT))
        box.addView(body, LinearLayout.LayoutParams(dp(host, 620), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(host, 10) })
        box.addView(button(host, t("Enviar"), primary = true) { send() },
            wrap().apply { topMargin = dp(host, 12) })
        box.addView(msg, matchWidth().apply { topMargin = dp(host, 8) })
        content.addView(box, matchWidth().apply { topMargin = dp(host, 16) })

        // Existing tickets
        content.addView(label(host, t("Tus consultas"), 17f, Theme.text, true),
            matchWidth().apply { topMargin = dp(host, 24) })
        content.addView(list, matchWidth())
    }

    /**
     * `paint` is handed to `load` on each `onShow` call, with the `first` flag passed through
     * unchanged.
     */
    override fun onShow(first: Boolean) = load(first) { paint() }

    private suspend fun paint() {
        val tickets = Api.getList("/tickets").objects()
        // The list is cleared only after the fetch returns, so a failed request leaves the
        // previous rows on screen.
        list.removeAllViews()
        // This is the empty state. The `forEach` below then adds nothing, so this label is the
        // only child.
        if (tickets.isEmpty()) {
            list.addView(label(host, t("Todavía no has enviado ninguna consulta."), 14f, Theme.muted),
                matchWidth().apply { topMargin = dp(host, 8) })
        }
        tickets.forEach { tk ->
            val row = rowLayout(host).apply {
                isFocusable = true; isClickable = true
                setPadding(dp(host, 16), dp(host, 12), dp(host, 16), dp(host, 12))
                // Each row has two drawables that the focus listener swaps: a thin border when
                // idle and a 2dp white border when focused, so D-pad focus is visible.
                val idle = roundRect(Theme.surface, dp(host, 8), Theme.border, dp(host, 1))
                val focusedBg = roundRect(Theme.surface2, dp(host, 8), Color.WHITE, dp(host, 2))
                background = idle
                onFocusChangeListener = View.OnFocusChangeListener { _, has -> background = if (has) focusedBg else idle }
                // Each row captures its own `tk`. `optInt` yields 0 when "id" is absent.
                setOnClickListener { host.push(TicketScreen(host, tk.optInt("id"))) }
            }
            row.addView(label(host, tk.optString("subject"), 15f, Theme.text, true, 1),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Only "answered" gets the accent colour and bold text. Every other status is shown
            // muted.
            val answered = tk.optString("status") == "answered"
            row.addView(
                label(host, tk.optString("status").statusText(),
                    13f, if (answered) Theme.accent else Theme.muted, answered),
                wrap().apply { leftMargin = dp(host, 16) },
            )
            row.addView(label(host, tk.optString("updated_at").shortDate(), 13f, Theme.muted),
                wrap().apply { leftMargin = dp(host, 16) })
            list.addView(row, matchWidth().apply { topMargin = dp(host, 8) })
        }
    }

    private fun send() {
        val s = subject.text.toString().trim()
        val b = body.text.toString().trim()
        // Lengths are checked after trimming. For example, the subject "Hi" (2 chars) or the
        // message "ok" is rejected; the subject needs at least 3 chars and the message at least 5.
        if (s.length < 3 || b.length < 5) {
            show(msg, t("Escribe un asunto y un mensaje."), true); return
        }
        show(msg, t("Enviando…"), false)
        scope.launch {
            try {
                Api.post("/tickets", JSONObject().put("subject", s).put("message", b))
                // The fields are cleared only after the post succeeds, so on failure the user's
                // text stays for a retry.
                subject.setText(""); body.setText("")
                show(msg, t("Consulta enviada. Te responderemos aquí mismo."), false)
                // Refreshes the list so the new ticket appears. If this fetch throws, the catch
                // below reports it as a send failure.
                paint()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The host gets the first chance to handle session errors. Otherwise a friendly
                // message is shown, with a fallback text.
                if (!host.handleSessionError(e)) show(msg, Api.friendly(e, t("No se pudo enviar.")), true)
            }
        }
    }

    private fun show(v: TextView, text: String, error: Boolean) {
        v.text = text; v.setTextColor(if (error) Theme.accent else Theme.muted)
    }

}

/**
 * Turns a ticket status into a label. "answered" and "closed" have their own text, and any other
 * value shows as open.
 */
internal fun String.statusText(): String = when (this) {
    "answered" -> t("Respondido"); "closed" -> t("Cerrado"); else -> t("Abierto")
}
