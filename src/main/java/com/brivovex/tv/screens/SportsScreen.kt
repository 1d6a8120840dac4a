/*
 * Shows a sports screen that fetches "/sports" and keeps the response. It builds a chip filter bar
 * in the header and card rows in the content area from that response. The chips and renderRows
 * share the `sport` key: a chip click changes it and redraws the rows from the stored data without
 * a new request, while paintChips restyles every chip from the key and focus state. Tapping a card
 * goes through open, which either plays the only channel of a live match at once or shows a
 * channel picker, and play passes the chosen channel's versions to the host.
 */
package com.brivovex.tv.screens

import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Card
import com.brivovex.tv.ui.CardKind
import com.brivovex.tv.ui.SportsText
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.cardRow
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap

import org.json.JSONObject

/** Deportes: partidos EN DIRECTO de los próximos días en TUS canales + calendario por competición. */
class SportsScreen(host: MainActivity) : ScrollScreen(host) {

    /**
     * Last /sports response; renderRows reads it so a filter change repaints without refetching,
     * and while it is null renderRows returns without touching the views.
     */
    private var data: JSONObject? = null
    /**
     * Wall-clock milliseconds of the last render, used by onShow to throttle refreshes.
     */
    private var loadedAt = 0L

    /** Filtro de deporte por clave; vacío = todos.  */
    private var sport = ""
    /**
     * One (sport key, chip) pair per option in bar order, rebuilt on each render; paintChips
     * compares each key with sport.
     */
    private val chips = mutableListOf<Pair<String, TextView>>()

    override fun onShow(first: Boolean) {
        // Later shows reuse the rows if under 60 000 ms have passed: coming back after 30 s keeps
        // them, after 90 s refetches.
        if (!first && System.currentTimeMillis() - loadedAt < 60_000) return
        load(first) {
            render(Api.get("/sports"))
            // Set only after render returns, so if Api.get or render throws, the timestamp stays
            // old and the next show fetches again.
            loadedAt = System.currentTimeMillis()
        }
    }

    private fun render(d: JSONObject) {
        data = d
        buildFilterBar(d.optJSONArray("sports").objects())
        renderRows(focusCards = true) // 1ª carga: entrar a las filas, no al filtro
    }

    /** Barra de filtro por iconos: un chip por deporte, más el "Todos".  */
    private fun buildFilterBar(sports: List<JSONObject>) {
        header.removeAllViews()
        chips.clear()
        // With no sports the header is hidden before anything is added, separator included.
        if (sports.isEmpty()) { header.visibility = View.GONE; return }
        header.visibility = View.VISIBLE
        val bar = host.rowLayout()
        bar.setPadding(host.dp(48), host.dp(8), host.dp(48), host.dp(8))
        // The all-sports option goes first with the empty key, matching the default of sport, so
        // it starts as the selected chip.
        val opciones = listOf(Triple("", t("Todos"), "\uD83C\uDFDF\uFE0F"))
            .plus(sports.map { Triple(it.optString("key"), it.optString("name"), it.optString("icon")) })
        for ((key, name, icon) in opciones) {
            val chip = host.label(icon, 16f, Color.WHITE, true)
            chip.isFocusable = true; chip.isClickable = true
            chip.gravity = Gravity.CENTER; chip.minWidth = host.dp(44)
            chip.setPadding(host.dp(12), host.dp(7), host.dp(12), host.dp(7))
            // Name and icon ride in the tag so paintChips can rebuild the text; the name is
            // translated with t each time it is painted.
            chip.tag = arrayOf(name, icon)
            // Any focus gain or loss repaints all chips, since the style depends on which chip is
            // focused.
            chip.setOnFocusChangeListener { _, _ -> paintChips() }
            // Clicking the chip already selected does nothing; otherwise rows are rebuilt without
            // pulling focus away from the bar.
            chip.setOnClickListener { if (sport != key) { sport = key; paintChips(); renderRows(focusCards = false) } }
            chips.add(key to chip)
            bar.addView(chip, wrap().apply { rightMargin = host.dp(8) })
        }
        val h = HorizontalScrollView(host)
        h.isHorizontalScrollBarEnabled = false
        h.addView(bar)
        header.addView(h, matchWidth())
        // Separador antes de los carruseles.
        header.addView(View(host).apply { setBackgroundColor(Theme.border) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.dp(1)).apply { setMargins(host.dp(48), 0, host.dp(48), 0) })
        paintChips()
    }

    private fun paintChips() {
        chips.forEach { (key, chip) ->
            val tag = chip.tag as Array<*>; val name = tag[0] as String; val icon = tag[1] as String
            val sel = key == sport
            // Only the selected chip adds its name after the icon, e.g. icon then two spaces then
            // the name; the others show the icon alone.
            chip.text = if (sel) "$icon  ${t(name)}" else icon
            // Focus outranks selection: focused is white with black text, selected but unfocused
            // is accent, the rest are outlined surface.
            chip.background = when {
                chip.isFocused -> roundRect(Color.WHITE, host.dp(20))
                sel -> roundRect(Theme.accent, host.dp(20))
                else -> roundRect(Theme.surface, host.dp(20), Theme.border, host.dp(1))
            }
            chip.setTextColor(if (chip.isFocused) Color.BLACK else Color.WHITE)
        }
    }

    /** Repinta las filas desde la última respuesta, filtradas por deporte.
     * [focusCards]: llevar el foco a las tarjetas (solo en la 1ª carga).  */
    private fun renderRows(focusCards: Boolean) {
        val d = data ?: return
        content.removeAllViews()
        hideStatus()
        // An empty sport passes every entry; otherwise the entry's "sport" string must match the
        // key exactly.
        val pass: (JSONObject) -> Boolean = { e -> sport.isEmpty() || e.optString("sport") == sport }
        val live = d.optJSONArray("live").objects().filter(pass)
        val onair = d.optJSONArray("onair").objects().filter(pass)
        val delayed = d.optJSONArray("delayed").objects().filter(pass)
        val comps = d.optJSONArray("competitions").objects().filter(pass)
        // When all four lists are empty, one message replaces the rows, worded by whether a filter
        // is active, and no focus move is posted.
        if (live.isEmpty() && onair.isEmpty() && delayed.isEmpty() && comps.isEmpty()) {
            content.addView(host.label(
                if (sport.isEmpty()) t("No hay partidos en los próximos días en los canales de tu lista.")
                else t("No hay partidos de este deporte en los próximos días."),
                16f, Theme.muted).also {
                it.layoutParams = matchWidth().apply { setMargins(host.dp(48), host.dp(24), host.dp(48), 0) }
            }); return
        }
        if (live.isNotEmpty())
            // Clicks open the card's data, which card() built as a copy of the entry with "hue"
            // added.
            content.addView(host.cardRow(t("En directo ahora"), live.map { card(it) }, CardKind.SPORT) { open(it.data) })
        if (onair.isNotEmpty())
            content.addView(host.cardRow(t("En emisión ahora"), onair.map { card(it) }, CardKind.SPORT) { open(it.data) })
        if (delayed.isNotEmpty())
            content.addView(host.cardRow(t("En diferido ahora"), delayed.map { card(it) }, CardKind.SPORT) { open(it.data) })
        // Filas de ACTUALIDAD primero; las del calendario de la GUÍA abajo, con
        // cabecera, para que la sección de verdad se vea al entrar.
        val api = comps.filter { it.optString("source") != "guide" }
        // Entries whose "source" is "guide" go after the others.
        val guia = comps.filter { it.optString("source") == "guide" }
        api.forEach { addCompRow(it) }
        // The heading appears only when both groups have entries; guide rows alone get no heading.
        if (guia.isNotEmpty() && api.isNotEmpty())
            content.addView(host.label(t("Otros deportes y competiciones"), 17f, Theme.muted, true).apply {
                layoutParams = matchWidth().apply { setMargins(host.dp(48), host.dp(22), host.dp(48), 0) }
            })
        guia.forEach { addCompRow(it) }
        // Posted so the focus move runs after the rows just added are handled.
        if (focusCards) content.post { focusFirstCard() }
    }

    private fun addCompRow(c: JSONObject) {
        val items = c.optJSONArray("items").objects()
        // A competition with no items adds no row, so passing the filter does not guarantee a row.
        if (items.isNotEmpty())
            content.addView(host.cardRow(c.optString("name"), items.map { card(it) }, CardKind.SPORT) { open(it.data) })
    }

    /** Salta el foco a la primera carta (entrar a las TARJETAS, no a los chips).  */
    private fun focusFirstCard() {
        // Takes the first content child whose tag is a RecyclerView; children with any other tag,
        // such as labels, are skipped.
        val row = (0 until content.childCount).firstNotNullOfOrNull { content.getChildAt(it).tag as? RecyclerView }
            ?: return
        // Posted again so the row has its first child by then; an empty row leaves focus where it
        // is.
        row.post { row.getChildAt(0)?.requestFocus() }
    }

    /**
     * Data is a fresh copy parsed from the entry's text, so adding "hue" leaves the stored
     * response untouched; "nba" gives 215, an unknown key 260.
     */
    private fun card(e: JSONObject) = Card(
        e.optString("home"), null, "",
        data = JSONObject(e.toString()).put("hue", HUE[e.optString("comp")] ?: 260)
    )

    /** Abre el partido: varios canales → selector; uno en DIRECTO → a verlo sin más.  */
    private fun open(e: JSONObject) {
        val chans = e.optJSONArray("channels").objects()
        if (chans.isEmpty()) { Toast.makeText(host, t("Este partido no se emite en ningún canal de tu lista (o la guía todavía no lo dice)."), Toast.LENGTH_LONG).show(); return }
        // A live match on exactly one channel plays straight away with no dialog.
        if (e.optBoolean("live") && chans.size == 1) { play(chans[0]); return }
        // A null "away" means a single-name event, so only "home" is shown.
        val name = if (e.isNull("away")) e.optString("home") else "${e.optString("home")} - ${e.optString("away")}"
        // Live matches are labelled by "broadcast" ("delayed", "live" or anything else); not-live
        // ones show their lowercased start time.
        val state = when {
            e.optBoolean("live") && e.optString("broadcast") == "delayed" -> t("en diferido")
            e.optBoolean("live") && e.optString("broadcast") == "live" -> t("en directo")
            e.optBoolean("live") -> t("en emisión")
            else -> t("Empieza {when}", "when" to SportsText.whenText(SportsText.kickoff(e)).lowercase())
        }
        // Each row reads "name  (quality)", and the tapped index w picks the same position in
        // chans.
        AlertDialog.Builder(host).setTitle("$name  ·  $state")
            .setItems(chans.map { "${it.optString("name")}  (${it.optString("quality")})" }.toTypedArray()) { _, w -> play(chans[w]) }
            .setNegativeButton(t("Cerrar"), null).show()
    }

    private fun play(ch: JSONObject) {
        val vers = ch.optJSONArray("versions").objects()
        // A channel without versions shows a toast instead of reaching the host.
        if (vers.isEmpty()) { Toast.makeText(host, t("Este canal no está disponible."), Toast.LENGTH_LONG).show(); return }
        host.playChannel(ch, vers, true)
    }

    companion object {
        /** Hue por clave de competición. Las que no estén caen al 260 por defecto.  */
        private val HUE = mapOf(
            "laliga" to 350, "champions" to 225, "hypermotion" to 190, "copa" to 40,
            "europa" to 25, "conference" to 150, "selecciones" to 0,
            "premier" to 285, "seriea" to 210, "bundesliga" to 5, "ligue1" to 260, "ligaf" to 320,
            "acb" to 30, "euroliga" to 20, "nba" to 215, "f1" to 0, "motogp" to 200,
            "tenis" to 95, "nfl" to 220, "balonmano" to 170, "rugby" to 140,
        )
    }
}
