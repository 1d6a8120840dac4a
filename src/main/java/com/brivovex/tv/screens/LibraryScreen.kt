/*
 * Shows one library list, chosen by mode, as a grid of cards and reloads it from the API each time
 * the screen is shown. The constructor builds a header with a title and a count label above a
 * RecyclerView whose card shape and column count depend on whether the mode is "continue" or
 * "recent". onShow fetches the list for the mode, maps each JSON object to a Card, submits the
 * cards to the adapter and updates the count label; failures go to the session handler or into
 * that label. Selecting a card goes through open, which pushes a title screen or starts playback
 * depending on mode and content type.
 */
package com.brivovex.tv.screens

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.getList
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Card
import com.brivovex.tv.ui.CardAdapter
import com.brivovex.tv.ui.CardKind
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.continueCard
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.historyCard
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.lockMark
import com.brivovex.tv.ui.matchWidth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Pantallas planas de contenido: recientes, seguir viendo, favoritos y pendientes. */
class LibraryScreen(host: MainActivity, private val mode: String) : Screen(host) {

    private val root = host.column()
    /**
     * "recent" has no branch of its own in the fetch, title or empty-text switches and reaches the
     * history branch only through their else cases.
     */
    private val wide = mode == "continue" || mode == "recent"
    private val count = host.label(t("Cargando…"), 13f, Theme.muted)
    private val adapter = CardAdapter(if (wide) CardKind.WIDE else CardKind.POSTER, emptyList()) { open(it) }
    private val grid = RecyclerView(host)
    /**
     * Stays false until a load succeeds, so a failed first load leaves the next show still
     * starting the indicator and placing initial focus.
     */
    private var loadedOnce = false

    init {
        val title = when (mode) {
            "favorites" -> t("Favoritos"); "pending" -> t("Pendientes")
            "continue" -> t("Seguir viendo"); else -> t("Historial")
        }
        val head = host.column().apply { setPadding(host.dp(48), host.dp(8), host.dp(48), host.dp(4)) }
        head.addView(host.label(title, 24f, Theme.text, bold = true), matchWidth())
        head.addView(count, matchWidth())
        root.addView(head, matchWidth())

        val cell = host.dp(if (wide) 298 else 164)
        // Columns are (screen width − 82dp) / cell, floored at 2; at 1920px with one pixel per dp,
        // posters give 1838/164 = 11 and wide cards 1838/298 = 6.
        val cols = maxOf(2, (host.resources.displayMetrics.widthPixels - host.dp(82)) / cell)
        grid.layoutManager = GridLayoutManager(host, cols)
        grid.adapter = adapter
        grid.clipToPadding = false
        grid.setPadding(host.dp(41), host.dp(4), host.dp(41), host.dp(40))
        // Zero height with weight 1 makes the grid take whatever height the header leaves.
        root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override val view: View
        get() = root

    override fun onShow(first: Boolean) {
        // After the first successful load, reloads start no indicator and pass 0 as the id to
        // loadDone and loadCancel.
        val lid = if (!loadedOnce) host.loadStart() else 0
        scope.launch {
            try {
                val cards = when (mode) {
                    "favorites" -> Api.getList("/favorites").objects().map { favoriteCard(it) }
                    "pending" -> Api.getList("/watchlist").objects().map { pendingCard(it) }
                    "continue" -> Api.getList("/history/continue").objects().map { continueCard(it) }
                    else -> Api.get("/history?page=1&page_size=60").optJSONArray("items").objects()
                        .map { historyCard(it) }
                }
                adapter.submit(cards)
                count.text = if (cards.isEmpty()) emptyText() else if (cards.size == 1) t("1 elemento")
                    else t("{n} elementos", "n" to cards.size)
                // Posting defers the focus request until the grid has laid out its children; with
                // an empty list getChildAt(0) is null and nothing is focused.
                if (!loadedOnce) grid.post { grid.getChildAt(0)?.requestFocus() }
                loadedOnce = true
                host.loadDone(lid)
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) {
                // Cancellation is rethrown above, so only real failures reach here; when the
                // session handler does not take the error, the count label shows the friendly
                // message instead.
                host.loadCancel(lid)
                if (!host.handleSessionError(e)) count.text = Api.friendly(e, t("No se pudo cargar la lista."))
            }
        }
    }

    private fun emptyText() = when (mode) {
        "favorites" -> t("Todavía no tienes favoritos. Añádelos desde la ficha de una película o serie.")
        "pending" -> t("No tienes nada pendiente. Usa «+ Pendiente» en una ficha para guardarlo aquí.")
        "continue" -> t("No tienes nada a medias.")
        else -> t("Todavía no has visto nada.")
    }

    private fun favoriteCard(f: JSONObject): Card {
        val c = f.optJSONObject("content") ?: JSONObject()
        val type = c.optString("type")
        val isEp = type == "EPISODE"
        val sub = when (type) {
            "SERIES" -> t("Serie")
            "EPISODE" -> t("T{s} E{e}", "s" to c.optInt("season"), "e" to c.optInt("episode_num"))
            "CHANNEL" -> t("Canal")
            else -> t("Película")
        }
        // Episodes prefer the series title and fall back to their own title when str gives null.
        return Card(title = (if (isEp) c.str("series_title") else null) ?: c.optString("title"),
            image = c.str("poster_url"), sub = lockMark(c) + sub, data = f)
    }

    private fun pendingCard(p: JSONObject): Card {
        // Null fields are dropped before joining, so year 2020, rating 7.5 and type SERIES give
        // "2020 · ★ 7.5 · Serie", and a bare movie gives an empty subtitle.
        val sub = listOfNotNull(
            if (p.isNull("year")) null else p.optInt("year").toString(),
            if (p.isNull("rating")) null else "★ " + p.optDouble("rating"),
            if (p.optString("type") == "SERIES") t("Serie") else null,
        ).joinToString(" · ")
        return Card(title = p.optString("title"), image = p.str("poster_url"),
            sub = lockMark(p) + sub, data = p, lang = p.str("lang"))
    }

    private fun open(card: Card) {
        val d = card.data
        // Pending entries keep title_id at the top level, not under "content".
        if (mode == "pending") { host.push(TitleScreen(host, d.optInt("title_id"))); return }
        val c = d.optJSONObject("content") ?: JSONObject()
        val type = c.optString("type")
        // Favourite movies or series open their detail screen, other modes do so only for series,
        // and anything else, such as a movie in "continue", plays the top-level content_id.
        if (mode == "favorites" && (type == "MOVIE" || type == "SERIES") && !c.isNull("title_id"))
            host.push(TitleScreen(host, c.optInt("title_id")))
        else if (type == "SERIES" && !c.isNull("title_id"))
            host.push(TitleScreen(host, c.optInt("title_id")))
        else host.play(d.optInt("content_id"))
    }
}
