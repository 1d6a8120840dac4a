/*
 * Shows the detail page for one title fetched by id: a backdrop header with metadata and action
 * buttons, then a season selector and episode rows for series, then a row of related titles.
 * onShow runs the request inside load. On the first fetch it also asks for released titles of the
 * same type that share the first genre. render then rebuilds the whole content tree from the JSON.
 * The season, version and focus fields survive across renders, so a chosen season or version and
 * the keyboard focus carry over when render or onShow runs again. Buttons either call host.play,
 * or launch coroutines on scope that call the API and then update the stored JSON or reload
 * through onShow(false).
 */
package com.brivovex.tv.screens

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.delete
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.post
import com.brivovex.tv.api.str
import com.brivovex.tv.api.strings
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.CardKind
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.Trailer
import com.brivovex.tv.ui.TitleFlags
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.clock
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.loadUrl
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import com.brivovex.tv.ui.titleCard
import com.brivovex.tv.ui.cardRow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Ficha de un título: sinopsis grande, acciones y lista de episodios (series). */
class TitleScreen(host: MainActivity, private val titleId: Int) : ScrollScreen(host) {
    /**
     * One episode column reused by every render; render clears it and detaches it from its old
     * parent before adding it again, so lists from earlier seasons never pile up.
     */
    private val episodes = host.column()
    /**
     * Last fetched detail. It stays null until the first load finishes, and its nullness decides
     * both the argument given to load and whether related titles are requested.
     */
    private var title: JSONObject? = null
    /**
     * Related titles fetched only on the first load; later reloads keep this list as it is.
     */
    private var related: List<JSONObject> = emptyList()
    /**
     * Season number shown; -1 matches no season, so the first render always replaces it with a
     * real one.
     */
    private var season = -1
    /**
     * Version id sent as the version query parameter on every reload.
     */
    private var version = 0          // 0 = versión por defecto
    /**
     * False until the first render ends, so the primary action gets focus on first display.
     */
    private var shownOnce = false
    private var focusSeason = false  // tras cambiar de temporada, foco en su selector
    private var focusVersion = false // tras cambiar de versión, foco en su selector
    /**
     * Selector buttons kept only so the end of render can focus them; both are cleared at the
     * start of each render.
     */
    private var seasonButton: View? = null
    private var versionButton: View? = null

    /**
     * Every call refetches the title, including the reloads triggered by the version picker and
     * the watched toggles.
     */
    override fun onShow(first: Boolean) {
        load(title == null) {
            // Example: titleId 42 with version 7 requests /titles/42?version=7; with version 0 it
            // requests /titles/42.
            val q = if (version > 0) "?version=$version" else ""
            val d = Api.get("/titles/$titleId$q")
            // Ya cargado: repintar sin volver a pedir los relacionados.
            if (title != null) {
                title = d; render(d); return@load
            }

            // Títulos relacionados: otros títulos del mismo género.
            val genre = d.optJSONArray("genres").strings().firstOrNull()
            // Without a genre, no related request is made and related keeps its current value.
            if (genre == null) {
                title = d
                render(d)
                return@load
            }
            // A failed related request becomes an empty list so the page still renders; a failure
            // of the main request above is not caught here and goes to load.
            related = try {
                val page = Api.get(
                    "/titles?type=${d.optString("type")}&released=1&page_size=15" +
                        "&genres=${Api.enc(genre)}"
                )
                // The genre search can return this same title, so its id is filtered out.
                page.optJSONArray("items").objects()
                    .filter { it.optInt("id") != titleId }
            } catch (e: Exception) {
                emptyList()
            }
            title = d
            render(d)
        }
    }

    /** Temporadas del título, en orden. */
    private fun JSONObject.seasons() = optJSONArray("seasons").objects()

    /**
     * El episodio al que llevar: el indicado para retomar, el empezado sin terminar,
     * el primero sin ver o, si no, el primero.
     */
    private fun JSONObject.nextEpisode(): Pair<Int, JSONObject>? {
        // Flattens to (season number, episode) pairs in the order the API lists seasons and
        // episodes.
        val all = seasons().flatMap { se ->
            se.optJSONArray("episodes").objects().map { se.optInt("season") to it }
        }
        // A null resume id becomes 0, which the first search rejects through its resume > 0 check.
        val resume = if (isNull("resume_episode_id")) 0 else optInt("resume_episode_id")
        // Example: with no resume id, an episode at position 120 that is not watched wins over an
        // earlier unwatched one at 0. If every episode is watched, the first one is returned. The
        // result is null only when there are no episodes at all.
        return all.firstOrNull { resume > 0 && it.second.optInt("id") == resume }
            ?: all.firstOrNull { it.second.optInt("position_seconds") > 0 && !it.second.optBoolean("watched") }
            ?: all.firstOrNull { !it.second.optBoolean("watched") }
            ?: all.firstOrNull()
    }

    /**
     * Rebuilds the whole screen from d; called after each load and directly when the season
     * changes, which needs no request.
     */
    private fun render(d: JSONObject) {
        seasonButton = null
        versionButton = null
        // Read before removeAllViews, because removing the views drops any focus they held.
        val hadFocus = content.findFocus() != null
        content.removeAllViews()
        // Any type other than MOVIE is laid out as a series.
        val movie = d.optString("type") == "MOVIE"

        // ---- Hero: backdrop ocupa toda la cabecera con degradados hacia el fondo ----
        val hero = FrameLayout(host)
        val backdrop = ImageView(host).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // Falls back to the poster when there is no backdrop.
        backdrop.loadUrl(d.str("backdrop_url") ?: d.str("poster_url"))
        hero.addView(backdrop, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Horizontal gradient from Theme.bg at the left edge through two fixed colours, laid over
        // the whole backdrop behind the info block.
        hero.addView(View(host).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Theme.bg, Color.parseColor("#CC000000"), Color.parseColor("#33000000"))
            )
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // A 120dp strip at the bottom fades from Theme.bg to transparent, joining the hero to the
        // content below.
        hero.addView(View(host).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Theme.bg, Color.TRANSPARENT)
            )
        }, FrameLayout.LayoutParams(MATCH_PARENT, host.dp(120), Gravity.BOTTOM))

        val info = host.column()
        info.addView(
            host.label(d.optString("title").uppercase(), 38f, Theme.accent, bold = true, maxLines = 2),
            wrap()
        )

        val seasons = d.seasons()
        // A null age is omitted; 0 gives the all-audiences label, and any other value n gives
        // "+n", for example "+16".
        fun ageLabel(): String? = if (d.isNull("age")) null
            else if (d.optInt("age") == 0) t("Todos los públicos") else "+${d.optInt("age")}"
        // listOfNotNull drops every missing piece. Example: year 2020, a series, 2 seasons and
        // rating 7.5, with no age, language or quality, gives the year, the series label, the
        // seasons label and "★ 7.5" joined by bullets.
        val meta = listOfNotNull(
            if (d.isNull("year")) null else d.optInt("year").toString(),
            if (movie) t("Película") else t("Serie"),
            if (seasons.isNotEmpty()) {
                // Picks the singular text for exactly one season; otherwise it fills {n} with the
                // count.
                if (seasons.size == 1) t("1 temporada") else t("{n} temporadas", "n" to seasons.size)
            } else null,
            if (d.isNull("rating")) null else "★ ${d.optDouble("rating")}",
            ageLabel(),
            Api.langLabel(d.str("lang"), d.str("lang_flag")),
            d.str("quality")
        ).joinToString("  •  ")
        info.addView(
            host.label(meta, 14f, Color.parseColor("#D5D5D5")),
            wrap().apply { topMargin = host.dp(6) }
        )

        val genres = d.optJSONArray("genres").strings()
        if (genres.isNotEmpty()) info.addView(
            host.label(genres.joinToString(" · "), 14f, Theme.accent, bold = true),
            wrap().apply { topMargin = host.dp(4) }
        )
        // The synopsis is capped at four lines, with a translated placeholder when it is missing.
        info.addView(
            host.label(
                d.str("overview") ?: t("Sin sinopsis."), 15f, Color.parseColor("#E3E3E3"), maxLines = 4
            ),
            matchWidth().apply { topMargin = host.dp(8) }
        )

        // Botonera principal
        val actions = host.rowLayout()

        // Acción principal: reproducir, seguir (película) o el episodio al que llevar (serie).
        var firstPlay: View? = null
        if (movie) {
            // Saved position in seconds for the movie.
            val resume = d.optInt("position_seconds")
            val playLabel = when {
                // Only positions over 30 seconds offer to continue. Example: 95 shows Continuar
                // with clock(95); at 20 seconds a watched movie shows Ver de nuevo and an
                // unwatched one shows Reproducir.
                resume > 30 -> "▶  ${t("Continuar")} (${clock(resume)})"
                d.optBoolean("watched") -> t("▶  Ver de nuevo")
                else -> t("▶  Reproducir")
            }
            firstPlay = host.button(playLabel, primary = true) {
                // Plays play_id, which can differ from titleId.
                host.play(d.optInt("play_id"))
            }
        } else {
            // No primary button is added when nextEpisode finds no episodes.
            d.nextEpisode()?.let { (s, ep) ->
                val verb = if (ep.optInt("position_seconds") > 0) t("Continuar") else t("Ver")
                firstPlay = host.button(
                    "▶  $verb ${t("T{s} E{e}", "s" to s, "e" to ep.optInt("episode_num"))}",
                    primary = true
                ) { host.play(ep.optInt("id")) }
            }
        }
        // Added only when a primary action exists; it is also the default focus target at the end
        // of render.
        firstPlay?.let { actions.addView(it, wrap().apply { rightMargin = host.dp(12) }) }

        // Aleatorio: reproduce un episodio al azar de la serie.
        if (!movie && d.optJSONArray("seasons").objects().isNotEmpty()) {
            actions.addView(
                host.button(t("🔀 Aleatorio")) {
                    scope.launch {
                        try {
                            // The title's play_id is sent as content_id; the reply's
                            // next.content_id is the episode to play.
                            val r = Api.get("/playback/random?content_id=${d.optInt("play_id")}")
                            val nxt = r.optJSONObject("next")
                            val id = nxt?.optInt("content_id") ?: 0
                            // A missing or zero id does nothing and shows no message.
                            if (id > 0) host.play(id, shuffle = true)
                        } catch (e: Exception) {
                            // The toast appears only when handleSessionError returns false for
                            // this error.
                            if (!host.handleSessionError(e)) Toast.makeText(
                                host, Api.friendly(e, t("No se ha podido elegir un episodio.")), Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                },
                wrap().apply { rightMargin = host.dp(12) }
            )
        }

        // Selector de versión: solo si hay versiones en más de un idioma.
        val versions = d.optJSONArray("versions").objects()
        // Shown only when the versions use more than one distinct language; two versions that
        // differ only in quality give no selector.
        if (versions.map { it.optString("lang") }.toSet().size > 1) {
            // Optional flag emoji, then the translated language name or a fallback, then the
            // quality.
            fun versionLabel(v: JSONObject): String {
                val flag = Api.flagEmoji(v.str("lang_flag"))
                val name = v.str("lang_name")?.let { t(it) } ?: t("Idioma sin indicar")
                return listOfNotNull(flag, name).joinToString(" ") + " · " + v.optString("quality")
            }
            // The version whose id equals play_id is preselected; if none matches, the first is
            // used.
            val sel = versions.indexOfFirst { it.optInt("id") == d.optInt("play_id") }.coerceAtLeast(0)
            val btn = host.button("${t("Versión")}: ${versionLabel(versions[sel])}  ▾") {
                AlertDialog.Builder(host).setTitle(t("Elige la versión"))
                    .setSingleChoiceItems(
                        versions.map(::versionLabel).toTypedArray(), sel
                    ) { dlg, which ->
                        dlg.dismiss()
                        // Picking the current entry only closes the dialog. Any other choice
                        // stores its id and reloads with it; related titles are not requested
                        // again because title is already set.
                        if (which != sel) {
                            version = versions[which].optInt("id")
                            focusVersion = true
                            onShow(false)
                        }
                    }
                    .show()
            }
            versionButton = btn
            actions.addView(btn, wrap().apply { rightMargin = host.dp(12) })
        }

        // Tráiler, con el idioma indicado si no es el de la interfaz.
        val trailer = d.optJSONObject("trailer")
        // A trailer without youtube_id adds no button.
        if (trailer != null) {
            val id = trailer.optString("youtube_id")
            val label = trailer.optString("label")
            if (id.isNotEmpty()) {
                // The badge appears when the trailer has a label and its language code's first two
                // letters differ from I18n.lang. Example: "en-US" against "es" appends the
                // translated label in lower case.
                val langBadge =
                    if (label.isNotEmpty() && trailer.optString("lang").take(2) != I18n.lang)
                        " (${t(label).lowercase()})" else ""
                actions.addView(
                    host.button("${t("Tráiler")}$langBadge") {
                        Trailer.open(host, id)
                    },
                    wrap().apply { rightMargin = host.dp(12) }
                )
            }
        }

        // Favorites are keyed by play_id, while pending entries below are keyed by titleId.
        actions.addView(
            toggle(d, "is_favorite", t("♥  En favoritos"), t("♡  Añadir a favoritos"),
                on = { Api.post("/favorites", JSONObject().put("content_id", d.optInt("play_id"))) },
                off = { Api.delete("/favorites/${d.optInt("play_id")}") }),
            wrap().apply { rightMargin = host.dp(12) }
        )
        // This button has no right margin, so the movie-only watched button adds a left margin
        // instead.
        actions.addView(
            toggle(d, "is_pending", t("✓  En pendientes"), t("+  Pendiente"),
                on = { Api.post("/watchlist", JSONObject().put("title_id", titleId)) },
                off = { Api.delete("/watchlist/$titleId") }),
            wrap()
        )
        // Películas: marcar o desmarcar como vista.
        if (movie) actions.addView(
            toggle(d, "watched", t("✓  Vista · desmarcar"), t("Marcar como vista"),
                on = {
                    Api.post(
                        "/watched",
                        JSONObject().put("content_id", d.optInt("play_id")).put("watched", true)
                    )
                },
                off = {
                    Api.post(
                        "/watched",
                        JSONObject().put("content_id", d.optInt("play_id")).put("watched", false)
                    )
                }),
            wrap().apply { leftMargin = host.dp(12) }
        )
        // Una fila con scroll horizontal; las etiquetas, en una sola línea.
        val actionBar = HorizontalScrollView(host).apply {
            // clipChildren false lets the row's children draw outside the scroll view's bounds.
            isHorizontalScrollBarEnabled = false
            clipChildren = false
            addView(actions)
        }
        info.addView(actionBar, matchWidth().apply { topMargin = host.dp(16) })
        // Runs after every button is added, so each TextView in the bar, whichever branch created
        // it, is forced to a single line.
        for (i in 0 until actions.childCount) {
            (actions.getChildAt(i) as? TextView)?.apply { maxLines = 1; isSingleLine = true }
        }

        // La info se limita en ancho y va anclada abajo a la izquierda.
        val screenW = host.resources.displayMetrics.widthPixels
        // Width is the smaller of 860dp and the screen width minus 96dp. Example: a 960dp-wide
        // screen gives 864dp, so 860dp is used.
        hero.addView(
            info,
            FrameLayout.LayoutParams(
                minOf(host.dp(860), screenW - host.dp(96)), WRAP_CONTENT, Gravity.BOTTOM or Gravity.START
            ).apply { setMargins(host.dp(48), host.dp(40), 0, host.dp(24)) }
        )
        // Minimum hero height as a share of screen height. Example: 1080px gives 626px for a movie
        // and 540px for a series.
        hero.minimumHeight = (host.resources.displayMetrics.heightPixels *
                if (movie) 0.58f else 0.50f).toInt()
        content.addView(hero, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        // Temporadas (series): un selector de temporada y los episodios de la elegida.
        if (!movie) {
            if (seasons.isNotEmpty()) {
                // Si la temporada actual no está entre las del título (primera vez),
                // la del episodio siguiente o, si no hay, la primera.
                if (seasons.none { it.optInt("season") == season }) {
                    // Prefers the season of the episode nextEpisode would open, and otherwise the
                    // first listed season.
                    season = d.nextEpisode()?.first ?: seasons[0].optInt("season")
                }
                // After the step above the season is always present, so the fallback to the first
                // season is not reached.
                val currentSeason = seasons.find { it.optInt("season") == season } ?: seasons[0]
                val currentEpisodes = currentSeason.optJSONArray("episodes").objects()
                // An empty season never counts as watched.
                val allWatched =
                    currentEpisodes.isNotEmpty() && currentEpisodes.all { it.optBoolean("watched") }
                // Selector de temporada: al cambiar, la nueva sustituye a la vieja.
                val seasonBar = host.rowLayout().apply {
                    setPadding(host.dp(48), host.dp(10), host.dp(48), host.dp(6))
                }
                val selector = host.button(
                    t("Temporada {n}", "n" to season) + "  ▾", primary = true
                ) {
                    // Items are built when the button is pressed. Each shows the season number,
                    // the episode count in singular or plural, and a watched mark when every
                    // episode is watched.
                    val items = seasons.map { se ->
                        val eps = se.optJSONArray("episodes").objects()
                        val done = eps.isNotEmpty() && eps.all { it.optBoolean("watched") }
                        t("Temporada {n}", "n" to se.optInt("season")) +
                            "  ·  " + (if (eps.size == 1) t("1 episodio")
                            else t("{n} episodios", "n" to eps.size)) +
                            (if (done) "  ·  ✓ ${t("vista")}" else "")
                    }.toTypedArray()
                    // Preselects the current season in the dialog.
                    val sel = seasons.indexOfFirst { it.optInt("season") == season }
                    AlertDialog.Builder(host).setTitle(t("Elige la temporada"))
                        .setSingleChoiceItems(items, sel) { dlg, which ->
                            dlg.dismiss()
                            // Re-renders from the same d without a request; focusSeason puts focus
                            // back on the selector.
                            season = seasons[which].optInt("season")
                            focusSeason = true
                            render(d)
                        }
                        .show()
                }
                seasonButton = selector
                seasonBar.addView(selector, wrap().apply { rightMargin = host.dp(12) })
                // The season toggle appears only when the current season has episodes.
                if (currentEpisodes.isNotEmpty()) {
                    val toggleLabel = if (allWatched) t("✓  Temporada vista · desmarcar")
                        else t("Marcar temporada como vista")
                    seasonBar.addView(
                        host.button(toggleLabel) { scope.launch {
                            try {
                                // Sends the opposite of allWatched together with the season
                                // number, then reloads so every episode's flags come from the
                                // server.
                                Api.post(
                                    "/watched", JSONObject()
                                        .put("content_id", d.optInt("play_id"))
                                        .put("watched", !allWatched)
                                        .put("season", season)
                                )
                                focusSeason = true
                                onShow(false) // recarga el título
                            } catch (e: Exception) { host.handleSessionError(e) }
                        } },
                        wrap()
                    )
                }
                // Same single-line rule as the action bar, applied to the season row.
                for (i in 0 until seasonBar.childCount) {
                    (seasonBar.getChildAt(i) as? TextView)?.apply { maxLines = 1; isSingleLine = true }
                }
                content.addView(seasonBar, matchWidth())
                // Un único contenedor de episodios: al cambiar de temporada se vacía y
                // se rellena, sin acumular las listas de todas las temporadas vistas.
                episodes.removeAllViews()
                (episodes.parent as? ViewGroup)?.removeView(episodes)
                // The episode list is built from the current season, with the same fallback as
                // currentSeason.
                val cur = seasons.find { it.optInt("season") == season } ?: seasons[0]
                for (ep in cur.optJSONArray("episodes").objects()) {
                    episodes.addView(
                        episodeRow(ep),
                        matchWidth().apply { setMargins(host.dp(48), host.dp(4), host.dp(48), host.dp(4)) }
                    )
                }
                content.addView(episodes, matchWidth())
            } else content.addView(
                host.label(t("Esta serie todavía no tiene episodios disponibles."),
                    15f, Theme.muted),
                matchWidth().apply { setMargins(host.dp(48), host.dp(16), host.dp(48), 0) }
            )
        }

        // Títulos relacionados por género
        if (related.isNotEmpty()) {
            // Related titles only exist when a first genre existed, so g is normally that genre.
            val g = genres.firstOrNull().orEmpty()
            // Cards open through openTitle; the row is titled with the genre.
            content.addView(
                host.cardRow(
                    t("Más de {genre}", "genre" to g),
                    related.map { c -> titleCard(c, true) }, CardKind.WIDE
                ) { card -> openTitle(card) }
            )
        }

        // Foco: el selector tras cambiar de temporada o versión; si no, la acción
        // principal cuando había foco o es la primera vez que se muestra.
        when {
            // Season focus wins over version focus. Otherwise the primary action takes focus only
            // if content held focus before the rebuild or this is the first render; in any other
            // case focus is left alone.
            focusSeason && seasonButton != null -> seasonButton?.requestFocus()
            focusVersion && versionButton != null -> versionButton?.requestFocus()
            hadFocus || !shownOnce -> firstPlay?.requestFocus()
        }
        // The flags last for one render only, so a later reload does not move focus again.
        focusSeason = false
        focusVersion = false
        shownOnce = true
    }

    /** Botón ON/OFF reversible (favoritos, pendientes, vista). */
    private fun toggle(
        d: JSONObject, key: String, textOn: String, textOff: String,
        on: suspend () -> Unit, off: suspend () -> Unit
    ): TextView {
        // lateinit lets the click handler reach the button that it is attached to.
        lateinit var btn: TextView
        btn = host.button(if (d.optBoolean(key)) textOn else textOff) {
            // The state is read from d at click time, not when the button is built, so repeated
            // clicks alternate between on and off.
            val active = d.optBoolean(key)
            scope.launch {
                try {
                    if (active) off() else on()
                    // d, the label and TitleFlags change only after the call succeeds; on failure
                    // everything stays as it was and the error goes to handleSessionError.
                    d.put(key, !active)
                    btn.text = if (!active) textOn else textOff
                    TitleFlags.set(titleId, key, !active)
                } catch (e: Exception) { host.handleSessionError(e) }
            }
        }
        return btn
    }

    /** Fila de episodio: número, título, sinopsis, progreso/visto y botón ▶. */
    private fun episodeRow(ep: JSONObject): View {
        // A focusable, clickable row that plays the episode's id when selected.
        val line = host.rowLayout()
        line.isFocusable = true
        line.isClickable = true
        line.setPadding(host.dp(16), host.dp(10), host.dp(16), host.dp(10))
        // Two rounded backgrounds are built once and swapped as focus changes: the focused one has
        // a white 2dp border.
        val normal = roundRect(Theme.surface, host.dp(8), Theme.border, host.dp(1))
        val focused = roundRect(Theme.surface2, host.dp(8), Color.WHITE, host.dp(2))
        line.background = normal
        line.setOnFocusChangeListener { _, hasFocus ->
            line.background = if (hasFocus) focused else normal
        }
        line.setOnClickListener { host.play(ep.optInt("id")) }

        // Fixed 44dp column for the episode number, so the titles line up across rows.
        line.addView(
            host.label(ep.optInt("episode_num").toString(), 18f, Theme.muted, bold = true),
            LinearLayout.LayoutParams(host.dp(44), WRAP_CONTENT)
        )
        val info = host.column()
        info.addView(host.label(ep.optString("title"), 15f, Theme.text, bold = true, maxLines = 1), matchWidth())
        ep.str("description")?.let {
            info.addView(host.label(it, 13f, Theme.muted, maxLines = 2), matchWidth())
        }
        // Zero width with weight 1 makes the text column take all space the fixed-size labels
        // leave.
        line.addView(
            info, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        )

        // Watched wins over progress; an episode in progress shows its position through clock, and
        // otherwise the label is empty but is still added, so it keeps its margin.
        val state = when {
            ep.optBoolean("watched") -> t("✓ Visto")
            ep.optInt("position_seconds") > 0 -> clock(ep.optInt("position_seconds"))
            else -> ""
        }
        line.addView(
            host.label(state, 13f, Theme.muted), wrap().apply { leftMargin = host.dp(16) }
        )
        line.addView(
            host.label("▶", 16f, Theme.text), wrap().apply { leftMargin = host.dp(16) }
        )
        return line
    }

}
