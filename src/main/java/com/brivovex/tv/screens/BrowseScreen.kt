/*
 * Builds a catalogue screen for one content type in two stages. onShow loads the top part once
 * through load, and render draws the hero, the explore button and the top 10. It then launches
 * loadRows in the screen's scope, which fetches the row list and then each row separately,
 * appending rows as they arrive and finishing with loadFinished. Dice cards call roll, which shows
 * a DiceRoller, fetches a random title and opens it. The only state kept between calls is loaded,
 * lastRandom and heroView.
 */
package com.brivovex.tv.screens

import android.widget.LinearLayout
import android.widget.Toast
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Card
import com.brivovex.tv.ui.CardKind
import com.brivovex.tv.ui.HeroView
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.cardRow
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.titleCard
import com.brivovex.tv.ui.wrap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** Catálogo de películas o series: hero de destacadas (Reproducir +
 *  Detalles), el top 10, y después las filas de géneros, «Estrenos» y
 *  «Recién añadidas», cada una con su acceso al explorador. */
class BrowseScreen(host: MainActivity, private val type: String) : ScrollScreen(host) {

    override val progressiveLoad = true
    private var loaded = false      // el catálogo se pide una sola vez
    /**
     * Id of the last random title, sent as &not= so the next roll excludes it. 0 means no roll
     * yet, so no exclusion is sent.
     */
    private var lastRandom = 0
    private var heroView: HeroView? = null

    override fun onShow(first: Boolean) {
        if (loaded) return
        load(true) {
            // primero la parte de arriba: destacadas y top 10
            render(Api.get("/titles/browse?type=$type&part=top"))
            // Set only after render returns, so a request that throws leaves it false and the next
            // onShow tries again.
            loaded = true
            // … y las filas se añaden una a una al llegar
            scope.launch { loadRows() }
        }
    }

    /** Un título al azar, de la lista entera o de un género. */
    private fun roll(genre: String) {
        val dice = DiceRoller(host).also { it.show() }
        scope.launch {
            try {
                val q = "/titles/random?type=$type" +
                    (if (genre.isNotEmpty()) "&genre=${Api.enc(genre)}" else "") +
                    (if (lastRandom > 0) "&not=$lastRandom" else "")
                val start = System.currentTimeMillis()
                val d = Api.get(q)
                // el dado gira al menos 1,3 s
                delay(maxOf(0L, 1300L - (System.currentTimeMillis() - start)))
                dice.dismiss()
                // optInt gives 0 when the response has no id, which turns off the exclusion on the
                // next roll.
                lastRandom = d.optInt("id")
                host.push(TitleScreen(host, lastRandom))
            } catch (e: CancellationException) {
                dice.dismiss()
                throw e
            } catch (e: Exception) {
                dice.dismiss()
                // handleSessionError returns true when it dealt with the error itself; only other
                // failures show the toast.
                if (!host.handleSessionError(e))
                    Toast.makeText(host, Api.friendly(e, t("No se pudo elegir un título.")),
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    /** La parte de arriba: HeroView + botón de búsqueda + top 10. */
    private fun render(data: JSONObject) {
        // Clears the content so render always rebuilds the top part from scratch.
        content.removeAllViews()

        // Hero de destacadas.
        val featured = data.optJSONArray("featured").objects()
        val hero = if (featured.isNotEmpty()) HeroView(
            host, featured,
            { playTitle(it) },
            { host.push(TitleScreen(host, it.optInt("id"))) }
        ).also {
            // The hero takes 56% of the display height, for example 1080 px gives 604 px.
            content.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (host.resources.displayMetrics.heightPixels * 0.56f).toInt()))
        } else null

        val label = if (type == "MOVIE") t("películas") else t("series")
        val filters = rowLayout(host).also {
            it.setPadding(dp(host, 48), dp(host, 14), dp(host, 48), 0)
        }
        val explore = host.button(t("Buscar y filtrar {what}", "what" to label)) {
            host.push(ExploreScreen(host, type))
        }
        filters.addView(explore, wrap())
        content.addView(filters, matchWidth())

        // Top 10, del país si el servidor lo indica.
        val trending = data.optJSONArray("trending").objects()
        if (trending.isNotEmpty()) {
            val code = data.str("trending_country")
            // trending_country picks a country-specific heading; without it a generic heading for
            // the type is used.
            val heading = if (code != null) {
                val name = I18n.countryName(code)
                if (type == "MOVIE") t("Top 10 películas en {country}", "country" to name)
                else t("Top 10 series en {country}", "country" to name)
            } else if (type == "MOVIE") t("Top 10 películas") else t("Top 10 series")
            content.addView(host.cardRow(heading, trending.map { titleCard(it, false) },
                CardKind.RANKED) { openTitle(it) })
        }

        // Del hero hacia el botón de búsqueda.
        hero?.setDownTarget(explore)
        heroView = hero
        (hero?.firstFocus() ?: explore).requestFocus()
    }

    /** Las filas del catálogo, cada una pedida por su cuenta y añadida al llegar. */
    private suspend fun loadRows() {
        // If the row list cannot be fetched, the list is empty, the loop is skipped and only the
        // empty-catalogue check runs.
        val rows = try {
            Api.get("/titles/browse?type=$type&part=rows")
                .optJSONArray("rows").objects()
        } catch (_: Exception) { emptyList() }

        var genreRows = 0
        var diceAdded = false
        for (spec in rows) {
            val kind = spec.optString("kind")
            // la fila del dado va justo antes de la primera fila de género
            if (kind == "genre" && !diceAdded) {
                diceAdded = true
                addDice(rows.filter { it.optString("kind") == "genre" })
            }
            // Only genre rows send a key; "added" and "released" are identified by kind alone.
            val key = if (kind == "genre") "&key=" + Api.enc(spec.optString("key")) else ""
            val items = try {
                Api.get("/titles/browse?type=$type&part=row&row=$kind$key")
                    .optJSONArray("items").objects()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop stops. Any other error just skips this row.
                throw e
            } catch (_: Exception) { continue }
            // Empty rows are skipped and are not counted in genreRows.
            if (items.isEmpty()) continue

            val cards = items.map { titleCard(it, true) }
            when (kind) {
                "added" -> content.addView(host.cardRow(t("Recién añadidas"), cards,
                    CardKind.WIDE, { host.push(ExploreScreen(host, type, null, "recent")) })
                { openTitle(it) })
                "released" -> content.addView(host.cardRow(t("Estrenos"), cards,
                    CardKind.WIDE, { host.push(ExploreScreen(host, type, null, "release")) })
                { openTitle(it) })
                else -> { // género
                    genreRows++
                    val genreKey = spec.optString("key")
                    val name = spec.optString("name")
                    content.addView(host.cardRow(name, cards, CardKind.WIDE,
                        { host.push(ExploreScreen(host, type, genreKey)) })
                    { openTitle(it) })
                }
            }
        }
        // The message appears only when no genre row was added and there is no hero. Rows of the
        // "added" or "released" kind do not prevent it.
        if (genreRows == 0 && heroView == null)
            showMessage(t("Todavía no hay contenido en el catálogo."))
        // Called on every path that reaches the end, including when there are no rows.
        loadFinished()
    }

    /** «¿No sabes qué ver?»: una tarjeta al azar de todo el catálogo y una
     *  por cada género, cada una con su color. */
    private fun addDice(genres: List<JSONObject>) {
        // Genre specs whose key is "-" get no dice card. If none remain, the whole row is omitted.
        val usable = genres.filter { it.optString("key") != "-" }
        if (usable.isEmpty()) return
        val dice = ArrayList<Card>()
        // An empty genre makes roll leave out the genre parameter, so this card draws from the
        // whole list.
        dice.add(Card("Al azar", null,
            if (type == "MOVIE") t("Una película cualquiera")
            else t("Una serie cualquiera"),
            data = JSONObject().put("dice", true).put("genre", "").put("hue", 265)))
        // Hue is (i * 47 + 200) % 360: i = 0 gives 200, i = 1 gives 247, and i = 4 gives 388 % 360
        // = 28.
        usable.forEachIndexed { i, genre ->
            val genreName = genre.optString("name")
            dice.add(Card(genreName, null,
                if (type == "MOVIE") t("Una película de {genre} al azar",
                    "genre" to genre.optString("name").lowercase())
                else t("Una serie de {genre} al azar", "genre" to genre.optString("name").lowercase()),
                data = JSONObject().put("dice", true).put("genre", genre.optString("key"))
                    .put("hue", (i * 47 + 200) % 360)))
        }
        content.addView(host.cardRow(t("¿No sabes qué ver?"), dice, CardKind.WIDE) {
            // The genre key stored in the card's data is what roll sends to the server.
            roll(it.data.optString("genre"))
        })
    }

}
