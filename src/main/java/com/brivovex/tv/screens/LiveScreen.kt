/*
 * Fetches the channel list from /channels and turns it into a title, then one heading and one
 * sideways-scrolling row of tiles per group. Focus goes to the first tile of the first group that
 * has channels. Each tile shows a logo or initials, the channel name and its distinct qualities. A
 * click hands the channel and its versions to host.playChannel. The only state kept is the loaded
 * flag, so a successful fetch is never repeated while this screen object lives.
 */
package com.brivovex.tv.screens

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.LogoView
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import org.json.JSONObject

/** TV en directo: los canales, agrupados como los manda el servidor (`GET /channels`).
 *  Un canal abre el reproductor con sus versiones. */
class LiveScreen(host: MainActivity) : ScrollScreen(host) {

    private var loaded = false      // la lista se pide una sola vez

    /**
     * Once loaded, later shows return at once and leave the built views, focus and scroll as they
     * were. Unlike the home screen, there is no silent refresh here.
     */
    override fun onShow(first: Boolean) {
        if (loaded) return
        // The flag passed here is the same one HomeScreen passes on its first show. This block
        // only runs until a fetch succeeds, so every run is a "first" load.
        load(true) {
            render(Api.get("/channels"))
            // This is set only after render returns. If Api.get throws, this line is skipped, the
            // flag stays false and the next onShow tries again.
            loaded = true
        }
    }

    private fun render(data: JSONObject) {
        content.removeAllViews()
        content.addView(host.label(t("TV en directo"), 26f, Color.WHITE, true).apply {
            setPadding(host.dp(48), host.dp(12), host.dp(48), host.dp(4))
        }, matchWidth())

        // This holds the first tile across all groups. It is used both for initial focus and to
        // detect that no channel was drawn at all.
        var first: View? = null
        for (group in data.optJSONArray("groups").objects()) {
            val channels = group.optJSONArray("channels").objects()
            // A group without channels gets neither a heading nor a row.
            if (channels.isEmpty()) continue
            content.addView(host.label(group.optString("name"), 19f, Theme.text, true).apply {
                setPadding(host.dp(48), host.dp(14), host.dp(48), 0)
            }, matchWidth())
            // The 41dp side padding plus each tile's 7dp side margin gives 48dp. That lines the
            // tiles up with the 48dp padding of the headings.
            val row = host.rowLayout().apply { setPadding(host.dp(41), host.dp(4), host.dp(41), host.dp(4)) }
            for (ch in channels) {
                val tile = tile(ch)
                row.addView(tile, LinearLayout.LayoutParams(host.dp(190), host.dp(150)).apply {
                    setMargins(host.dp(7), host.dp(8), host.dp(7), host.dp(8))
                })
                if (first == null) first = tile
            }
            content.addView(HorizontalScrollView(host).apply {
                isHorizontalScrollBarEnabled = false
                clipChildren = false
                addView(row)
            }, matchWidth())
        }

        // Still null means there were no groups or every group was empty, so the empty message
        // replaces the rows.
        if (first == null) {
            content.addView(host.label(t("No hay canales en directo."), 17f, Theme.text).apply {
                gravity = Gravity.CENTER
                setPadding(host.dp(48), host.dp(80), host.dp(48), 0)
            }, matchWidth())
        }
        // When the empty message is shown this does nothing, because no tile exists.
        first?.requestFocus()
    }

    /** Tarjeta de un canal: logo (o iniciales), nombre y calidades. */
    private fun tile(ch: JSONObject): View {
        val box = FrameLayout(host)
        box.isFocusable = true
        box.isClickable = true
        box.contentDescription = ch.optString("name")

        val col = host.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12))
        }
        val logo = LogoView(host, 20f)
        logo.background = roundRect(Color.WHITE, host.dp(12))
        logo.clipToOutline = true
        // A missing logo_url comes back from optString as "" and is filtered out, as is any value
        // not starting with "http". LogoView then gets an empty list.
        logo.bind(ch.optString("name"), listOf(ch.optString("logo_url")).filter { it.startsWith("http") })
        col.addView(logo, LinearLayout.LayoutParams(host.dp(96), host.dp(64)))
        col.addView(host.label(ch.optString("name"), 15f, Color.WHITE, true, 1).apply { gravity = Gravity.CENTER },
            matchWidth().apply { topMargin = host.dp(8) })
        // For example, version qualities "HD", "", "HD", "SD" become "HD · SD".
        val qualities = ch.optJSONArray("versions").objects().map { it.optString("quality") }
            .filter { it.isNotEmpty() }.distinct().joinToString(" · ")
        // With no usable quality, the line is left out rather than shown empty.
        if (qualities.isNotEmpty())
            col.addView(host.label(qualities, 12f, Theme.muted, maxLines = 1).apply { gravity = Gravity.CENTER }, matchWidth())
        box.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Both backgrounds are built once per tile and swapped by the focus listener. Focus
        // changes the fill to surface2 and replaces the 1dp border with a 3dp white stroke.
        val normal = roundRect(Theme.surface, host.dp(14), Theme.border, host.dp(1))
        val focused = roundRect(Theme.surface2, host.dp(14), Color.WHITE, host.dp(3))
        box.background = normal
        box.setOnFocusChangeListener { _, f -> box.background = if (f) focused else normal }
        box.setOnClickListener { play(ch) }
        return box
    }

    private fun play(ch: JSONObject) {
        // The versions are read again at click time from the same JSONObject the tile was built
        // from.
        val vers = ch.optJSONArray("versions").objects()
        // Un canal sin versiones no se puede reproducir.
        if (vers.isEmpty()) { Toast.makeText(host, t("Este canal no está disponible."), Toast.LENGTH_LONG).show(); return }
        host.playChannel(ch, vers)
    }
}
