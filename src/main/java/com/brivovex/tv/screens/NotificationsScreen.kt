/*
 * Shows the user's notifications as a header plus one focusable card per notice. onShow fetches
 * the list, hands the raw response to the host, keeps the items and calls render. render rebuilds
 * every view from items and the opened set each time it runs. Clicking a card toggles its body,
 * marks it read locally and on the server, and updates the host's unread count. It then re-renders
 * and puts focus back on the same position.
 */
package com.brivovex.tv.screens

import android.graphics.Color
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.fire
import com.brivovex.tv.api.get
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ─── Notificaciones ─────────────────────────────────────────────
class NotificationsScreen(host: MainActivity) : ScrollScreen(host) {

    /**
     * Read flags are written straight into these objects, so a re-render shows them without
     * fetching again.
     */
    private var items: List<JSONObject> = emptyList()
    /** Avisos abiertos en esta sesión: se leen con un toque. */
    private val opened = HashSet<String>()

    override fun onShow(first: Boolean) {
        load(first) {
            val d = Api.get("/notifications")
            host.applyNotifications(d)
            val arr = d.optJSONArray("items") ?: JSONArray()
            // A missing "items" array gives an empty list, and entries that are not objects are
            // skipped.
            items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            render(first)
        }
    }

    private fun render(focusFirst: Boolean) {
        content.removeAllViews()
        val head = host.rowLayout()
        head.setPadding(host.dp(48), host.dp(16), host.dp(48), host.dp(8))
        head.addView(host.label(t("Notificaciones"), 26f, Color.WHITE, bold = true),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // The button shows only while some item lacks a true "read" flag. After it marks all items
        // and re-renders, it is gone.
        if (items.any { !it.optBoolean("read") }) {
            head.addView(host.button(t("Marcar todo como leído")) {
                items.forEach { it.put("read", true) }
                Api.fire("POST", "/notifications/read", JSONObject().put("all", true))
                // The count is set to zero directly, since every item was just marked read.
                host.applyUnread(0)
                render(false)
            }, wrap())
        }
        content.addView(head, matchWidth())

        if (items.isEmpty()) {
            content.addView(
                host.label(t("No tienes notificaciones."), 16f, Theme.muted),
                matchWidth().apply { setMargins(host.dp(48), host.dp(24), host.dp(48), 0) },
            )
            return
        }
        // Kept only so the first card can take focus when render is asked to focus it.
        var firstRow: View? = null
        items.forEach { n ->
            val row = row(n)
            if (firstRow == null) firstRow = row
            content.addView(
                row,
                matchWidth().apply { setMargins(host.dp(48), host.dp(5), host.dp(48), host.dp(5)) },
            )
        }
        if (focusFirst) firstRow?.requestFocus()
    }

    private fun row(n: JSONObject): View {
        val key  = n.optString("key")
        val kind = n.optString("kind")
        val read = n.optBoolean("read")
        val box = host.column().apply {
            isFocusable = true; isClickable = true
            setPadding(host.dp(18), host.dp(12), host.dp(18), host.dp(12))
        }
        // Outage and expiry notices use amber for the border and the "nueva" tag, and other kinds
        // use the theme accent.
        val base = when (kind) { "outage", "expiry" -> Color.parseColor("#F59E0B"); else -> Theme.accent }
        // Unread cards get a 2dp border in that colour, and read ones a 1dp theme border. Focus
        // swaps in a white-bordered background.
        val bg = roundRect(Theme.surface, host.dp(10), if (read) Theme.border else base, host.dp(if (read) 1 else 2))
        val bgF = roundRect(Theme.surface2, host.dp(10), Color.WHITE, host.dp(2))
        box.background = bg
        box.setOnFocusChangeListener { _, has -> box.background = if (has) bgF else bg }

        val icon = when (kind) {
            "outage" -> "🛠"; "expiry" -> "⏳"; "version" -> "✨"; else -> "📣"
        }
        box.addView(host.rowLayout().apply {
            addView(host.label("$icon  ${n.optString("title")}", 17f,
                if (kind == "expiry") Color.parseColor("#FBBF24") else Color.WHITE,
                bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (!read) addView(host.label("●  " + t("nueva"), 13f, base, bold = true), wrap())
        }, matchWidth())

        // Only outages show a time window. range returns null when either timestamp fails to
        // parse, and then the line is left out.
        if (kind == "outage") range(n)?.let {
            box.addView(host.label(it, 14f, Color.parseColor("#FBBF24")),
                matchWidth().apply { topMargin = host.dp(3) }) }
        date(n.str("date"))?.let {
            box.addView(host.label(it, 13f, Theme.muted),
                matchWidth().apply { topMargin = host.dp(2) }) }

        val body = n.optString("body")
        // Expiry bodies are always shown, and others only once a click has put their key in
        // opened. Collapsed cards show a hint instead, and an empty body shows nothing.
        if (body.isNotEmpty() && (key in opened || kind == "expiry")) {
            box.addView(host.label(body, 15f, Theme.text),
                matchWidth().apply { topMargin = host.dp(8) })
        } else if (body.isNotEmpty()) {
            box.addView(host.label(t("Pulsa OK para leerla"), 12f, Theme.muted),
                matchWidth().apply { topMargin = host.dp(4) })
        }

        box.setOnClickListener {
            // The toggle happens on every click, read or not, so a second click collapses the body
            // again.
            if (key in opened) opened.remove(key) else opened.add(key)
            if (!read) {
                n.put("read", true)
                Api.fire("POST", "/notifications/read", JSONObject().put("keys", JSONArray().put(key)))
                // Unread items are counted again across the whole list after this one has been
                // marked.
                host.applyUnread(items.count { !it.optBoolean("read") })
            }
            // render replaces every child, so the index is taken first and used to focus the new
            // card in the same slot. The header is child 0.
            val pos = content.indexOfChild(box)
            render(false)
            content.getChildAt(pos)?.requestFocus()
        }
        return box
    }

    companion object {
        /**
         * parse reads only the first 19 characters, so any fraction or zone offset after the
         * seconds is ignored.
         */
        private val iso: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        /**
         * Used only to test whether start and end fall on the same calendar day.
         */
        private val sameDay: SimpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
        private fun parse(v: String): Date = iso.parse(v.take(19))!!

        /**
         * A null, short or malformed value makes parsing throw, and then this returns null.
         */
        fun date(value: String?): String? =
            try { DateFormat.getDateInstance(DateFormat.LONG, I18n.locale()).format(parse(value!!)) }
                catch (e: Exception) { null }

        /**
         * If both ends are on the same day, the end shows only its time. Otherwise both sides show
         * day and time in the current locale.
         */
        fun range(n: JSONObject): String? = try {
            val from = parse(n.optString("starts_at")); val to = parse(n.optString("ends_at"))
            val day = SimpleDateFormat("EEE d MMM, HH:mm", I18n.locale())
            "${day.format(from)} → ${
                if (sameDay.format(from) == sameDay.format(to))
                    SimpleDateFormat("HH:mm", I18n.locale()).format(to)
                else day.format(to)}"
        } catch (e: Exception) { null }
    }
}
