/*
 * Shows a paged grid of released titles of one type, filtered and sorted by options the server
 * supplies. Each filter button opens a dialog that edits one private filter field, then calls
 * paintButtons to relabel the bar and reload to start again from the first page. Filter choices
 * come from /titles/filters once, either alongside the first reload or lazily through withFilters
 * before a dialog opens. A scroll listener calls more() as the user nears the end of the loaded
 * items, and a request counter discards pages that arrive after the filters have changed.
 */
package com.brivovex.tv.screens

import android.app.AlertDialog
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.CardAdapter
import com.brivovex.tv.ui.CardKind
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.input
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.titleCard
import com.brivovex.tv.ui.wrap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Pantalla para explorar el catálogo con los filtros del servidor
 * (búsqueda, géneros, año, edad, puntuación, idioma y orden), cargando
 * los resultados página a página al desplazarse por la grilla.
 */
class ExploreScreen(
    host: MainActivity,
    private val type: String,
    presetGenre: String? = null,
    presetSort: String? = null,
) : Screen(host) {

    /**
     * Holds the header, the filter bar, the count label and the grid, in the order init adds them.
     */
    private val root = host.column()
    /**
     * Shows "Buscando…" during a reload, then the total or an error message from more().
     */
    private val count = host.label("", 13f, Theme.muted)
    private val adapter = CardAdapter(CardKind.POSTER, emptyList()) { host.push(TitleScreen(host, it.data.optInt("id"))) }
    private val grid = RecyclerView(host)

    // --- Estado de los filtros ------------------------------------------------
    private var text = ""
    /**
     * Keys are joined with "|" into the genres query parameter.
     */
    private val genres = mutableListOf<String>()                 // claves; el título debe tenerlas todas
    /**
     * For both year bounds, 0 means unset and the parameter is left out of the query.
     */
    private var yearFrom = 0
    private var yearTo = 0
    /**
     * 0 is a real choice meaning all audiences, so "unset" has to be a negative value.
     */
    private var ageMax = -1                                      // -1 = cualquiera
    private var ratingMin = 0
    /**
     * An empty string means any language, and "-" selects titles without a language tag.
     */
    private var lang = ""
    /**
     * Must match a key in sorts; otherwise the sort label is empty and the sort dialog opens with
     * nothing preselected.
     */
    private var sort = "release"

    // --- Opciones cargadas de /titles/filters ---------------------------------
    private var genreOptions: List<JSONObject> = emptyList()
    /**
     * Filled in descending order, so the newest year is listed first.
     */
    private var years: List<Int> = emptyList()
    private var ages: List<Int> = emptyList()
    private var langs: List<JSONObject> = emptyList()
    /**
     * Becomes true only after the whole response has been parsed, so a failed load is retried by
     * the next withFilters call.
     */
    private var filtersLoaded = false

    // --- Paginación -----------------------------------------------------------
    private var page = 0
    /**
     * Prevents overlapping page fetches, because the scroll listener fires on every scroll step.
     */
    private var loading = false
    /**
     * Generation counter that reload increments; each fetch compares it with the value it captured
     * so that stale responses are ignored.
     */
    private var request = 0
    /**
     * -1 means the total is not yet known, which lets more() keep fetching until the first page
     * answers.
     */
    private var total = -1
    /**
     * Count of items appended so far; the scroll threshold and the end-of-list check in more()
     * depend on it.
     */
    internal var shown = 0

    /**
     * Pairs of server sort key and display label, in the order shown in the sort dialog.
     */
    private val sorts = listOf(
        "release" to t("Estreno más reciente"),
        "rating" to t("Mejor puntuación"),
        "votes" to t("Más populares"),
        "recent" to t("Últimas añadidas"),
        "title" to t("Título (A-Z)"),
    )

    // Botones de la barra de filtros
    private val searchBtn = host.button("") { askText() }
    private val genreBtn = host.button("") { askGenres() }
    private val fromBtn = host.button("") { askYear(true) }
    private val toBtn = host.button("") { askYear(false) }
    private val ageBtn = host.button("") { askAge() }
    private val ratingBtn = host.button("") { askRating() }
    private val langBtn = host.button("") { askLang() }
    private val sortBtn = host.button("") { askSort() }
    private val clearBtn = host.button(t("Quitar filtros")) { clear() }

    /**
     * Presets are applied before paintButtons so the labels reflect them; the first fetch waits
     * for onShow.
     */
    init {
        presetGenre?.let { genres.add(it) }
        presetSort?.let { sort = it }

        root.addView(
            host.column().apply {
                setPadding(dp(host, 48), dp(host, 8), dp(host, 48), dp(host, 2))
                addView(
                    host.label(
                        t("Explorar {what}", "what" to if (type == "MOVIE") t("películas") else t("series")),
                        24f, Theme.text, bold = true,
                    ),
                    matchWidth(),
                )
            },
            matchWidth(),
        )

        // Barra de filtros (una sola fila con scroll horizontal)
        val bar = host.rowLayout().apply { setPadding(dp(host, 48), dp(host, 8), dp(host, 48), dp(host, 8)) }
        // Every bar button is forced onto one line at the same size so the row keeps a uniform
        // height.
        listOf(searchBtn, genreBtn, fromBtn, toBtn, ageBtn, ratingBtn, langBtn, sortBtn, clearBtn)
            .forEach { b ->
                b.isSingleLine = true
                b.textSize = 14f
                b.setPadding(dp(host, 14), dp(host, 9), dp(host, 14), dp(host, 9))
                bar.addView(b, wrap().apply { rightMargin = dp(host, 8) })
            }
        // The scroll view lets the single row of buttons extend past the screen width.
        root.addView(HorizontalScrollView(host).apply { isHorizontalScrollBarEnabled = false; addView(bar) }, matchWidth())

        root.addView(count, matchWidth().apply { setMargins(dp(host, 48), 0, dp(host, 48), dp(host, 4)) })

        // Grilla con paginación automática al acercarse al final.
        val cols = maxOf(4, (host.resources.displayMetrics.widthPixels - dp(host, 82)) / dp(host, 164))
        // Columns fit 164-dp cells into the width minus 82 dp, with a minimum of 4. For example,
        // with a 1920-pixel width and dp(host, n) returning n, (1920 − 82) / 164 gives 11 columns.
        val lm = GridLayoutManager(host, cols)
        grid.layoutManager = lm
        grid.adapter = adapter
        grid.clipToPadding = false
        // Because clipToPadding is off, cards scroll through the 40-dp bottom padding instead of
        // being cut off at it.
        grid.setPadding(dp(host, 41), dp(host, 4), dp(host, 41), dp(host, 40))
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // With 11 columns and 60 items shown, more() runs once the last visible position
            // reaches 60 − 33 = 27. When the list is empty, the position is -1, which still
            // passes, so the guard inside more() decides.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A falta de ~3 filas para el final, carga la siguiente página.
                if (lm.findLastVisibleItemPosition() >= shown - cols * 3) more()
            }
        })
        // A height of 0 with weight 1 makes the grid fill whatever height the rows above leave.
        root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Labels are set before the filter options exist, so a preset genre is shown by its raw
        // key until loadFilters repaints.
        paintButtons()
    }

    override val view: View get() = root

    override fun onShow(first: Boolean) {
        // Runs only on the first show, so returning to this screen keeps the loaded results and
        // the scroll position.
        if (!first) return
        searchBtn.requestFocus()
        reload()
        // Loads the filter options in parallel with the first page, so the dialogs usually open
        // without waiting.
        scope.launch { loadFilters() }
    }

    /** Carga las opciones de los filtros (géneros con conteo, años, edades, idiomas). */
    private suspend fun loadFilters(): Boolean {
        if (filtersLoaded) return true
        return try {
            val j = Api.get("/titles/filters?type=$type")
            genreOptions = j.optJSONArray("genres").objects()
            // Checked with isNull first so that a JSON null counts as missing and becomes 0.
            val yMin = if (j.isNull("year_min")) 0 else j.optInt("year_min")
            val yMax = if (j.isNull("year_max")) 0 else j.optInt("year_max")
            // For example, year_min 1990 and year_max 1993 give [1993, 1992, 1991, 1990]; a
            // missing or inverted range gives an empty list, and askYear then shows a message
            // instead.
            years = if (yMin > 0 && yMax >= yMin) (yMax downTo yMin).toList() else emptyList()
            ages = j.optJSONArray("ages")?.let { a -> List(a.length()) { a.optInt(it) } }.orEmpty()
            langs = j.optJSONArray("langs").objects()
            filtersLoaded = true
            paintButtons()
            true
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the screen's scope is not treated as a load error.
            throw e
        } catch (e: Exception) {
            host.handleSessionError(e)
            // Returns whether the options are loaded, so withFilters decides between opening the
            // menu and showing an alert.
            filtersLoaded
        }
    }

    /** Tras cargar los filtros (si aún no están) abre el menú correspondiente. */
    private fun withFilters(open: () -> Unit) {
        // Opens the dialog synchronously when the options are already cached.
        if (filtersLoaded) return open()
        scope.launch {
            if (loadFilters()) open()
            else AlertDialog.Builder(host)
                .setMessage(t("No se han podido cargar las opciones de los filtros. Inténtalo de nuevo."))
                .setPositiveButton(t("Aceptar"), null).show()
        }
    }

    private fun genreName(key: String): String =
        genreOptions.firstOrNull { it.optString("key") == key }?.optString("name") ?: if (key == "-") t("Otros") else key

    /** Pinta las etiquetas de la barra con el estado actual. */
    private fun paintButtons() {
        searchBtn.text = if (text.isEmpty()) t("Buscar…") else "${t("Buscar")}: $text"
        genreBtn.text = when (genres.size) {
            0 -> t("Géneros: todos")
            1 -> "${t("Género")}: ${genreName(genres[0])}"
            else -> "${t("Géneros")}: ${genres.size}"
        }
        fromBtn.text = if (yearFrom > 0) t("Desde {y}", "y" to yearFrom) else t("Año desde")
        toBtn.text = if (yearTo > 0) t("Hasta {y}", "y" to yearTo) else t("Año hasta")
        ageBtn.text = "${t("Edad")}: " + when {
            ageMax < 0 -> t("todas")
            ageMax == 0 -> t("todos los públicos")
            else -> t("hasta {n}", "n" to ageMax)
        }
        ratingBtn.text = if (ratingMin > 0) "★ ${t("{n} o más", "n" to ratingMin)}" else t("Puntuación")
        langBtn.text = "${t("Idioma")}: " + when (lang) {
            "" -> t("todos")
            "-" -> t("sin etiqueta")
            else -> lang
        }
        sortBtn.text = "${t("Orden")}: " + sorts.firstOrNull { it.first == sort }?.second.orEmpty()
        // Sort is left out on purpose: it is not a filter, and clear() leaves it unchanged.
        val active = text.isNotEmpty() || genres.isNotEmpty() || yearFrom > 0 || yearTo > 0 ||
            ageMax >= 0 || ratingMin > 0 || lang.isNotEmpty()
        clearBtn.visibility = if (active) View.VISIBLE else View.GONE
    }

    /** Menú de selección única; al elegir, aplica la opción y recarga. */
    private fun choose(title: String, items: List<String>, selected: Int, onPick: (Int) -> Unit) {
        // A pick applies onPick, repaints and reloads; Cancel changes nothing. A selected index of
        // -1 leaves no item checked.
        AlertDialog.Builder(host).setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), selected) { dialog, which ->
                dialog.dismiss(); onPick(which); paintButtons(); reload()
            }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    private fun askText() {
        val input = host.input(t("Título"))
        input.setText(text)
        // Puts the cursor after the existing text so the user can keep typing.
        input.setSelection(input.text.length)
        AlertDialog.Builder(host).setTitle(t("Buscar por título"))
            .setView(input)
            .setPositiveButton(t("Buscar")) { _, _ -> text = input.text.toString().trim(); paintButtons(); reload() }
            .setNeutralButton(t("Borrar")) { _, _ -> text = ""; paintButtons(); reload() }
            .setNegativeButton(t("Cancelar"), null).show()
        input.requestFocus()
    }

    // Los géneros se combinan (el título debe tener TODOS los marcados) →
    // selección múltiple, no menú de opción única.
    private fun askGenres() = withFilters {
        // With no genre options, the button does nothing.
        if (genreOptions.isEmpty()) return@withFilters
        val keys = genreOptions.map { it.optString("key") }
        val labels = genreOptions.map { "${it.optString("name")}  (${it.optInt("count")})" }
        // The dialog's listener updates this array in place; it is read only on Apply, so Cancel
        // discards the changes.
        val checked = BooleanArray(keys.size) { genres.contains(keys[it]) }
        AlertDialog.Builder(host)
            .setTitle(t("Géneros (el título debe tener todos los marcados)"))
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(t("Aplicar")) { _, _ ->
                genres.clear()
                // Rebuilds the list in option order. A selected key that is missing from the
                // options, such as a preset genre, is dropped here.
                keys.forEachIndexed { i, key -> if (checked[i]) genres.add(key) }
                paintButtons(); reload()
            }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    private fun askYear(from: Boolean) = withFilters {
        if (years.isEmpty()) {
            AlertDialog.Builder(host)
                .setMessage(t("Todavía no hay títulos con fecha de estreno."))
                .setPositiveButton(t("Aceptar"), null).show()
            return@withFilters
        }
        val current = if (from) yearFrom else yearTo
        val title = if (from) t("Estrenadas desde el año") else t("Estrenadas hasta el año")
        val opts = listOf(t("Cualquiera")) + years.map { it.toString() }
        // Shifted by one for the leading "Cualquiera" entry; an unset or unlisted year gives -1 +
        // 1 = 0. For years [1993, 1992, 1991, 1990] and yearFrom 1991, idx is 3.
        val idx = years.indexOf(current) + 1
        choose(title, opts, idx) { w ->
            val value = if (w == 0) 0 else years[w - 1]
            if (from) yearFrom = value else yearTo = value
        }
    }

    private fun askAge() = withFilters {
        if (ages.isEmpty()) {
            AlertDialog.Builder(host)
                .setMessage(t("Todavía no hay títulos con clasificación por edad."))
                .setPositiveButton(t("Aceptar"), null).show()
            return@withFilters
        }
        val opts = listOf(t("Todas")) + ages.map {
            if (it == 0) t("Todos los públicos") else t("Hasta {n} años", "n" to it)
        }
        // The same one-position shift, so an ageMax of -1 selects "Todas".
        val idx = ages.indexOf(ageMax) + 1
        choose(t("Edad (solo títulos con clasificación)"), opts, idx) { w ->
            ageMax = if (w == 0) -1 else ages[w - 1]
        }
    }

    private fun askRating() {
        // 0 comes first as "any" and higher thresholds follow. ratingMin is only ever set from
        // this list, so indexOf finds it.
        val steps = listOf(0, 9, 8, 7, 6, 5)
        val opts = steps.map { if (it == 0) t("Cualquiera") else "★ ${t("{n} o más", "n" to it)}" }
        choose(t("Puntuación mínima"), opts, steps.indexOf(ratingMin)) { w -> ratingMin = steps[w] }
    }

    private fun askLang() = withFilters {
        if (langs.isEmpty()) return@withFilters
        val codes = langs.map { it.optString("code") }
        val opts = listOf(t("Todos")) + langs.map {
            (if (it.optString("code") == "-") t("Sin etiqueta") else it.optString("code")) + "  (${it.optInt("count")})"
        }
        val idx = codes.indexOf(lang) + 1
        choose(t("Idioma"), opts, idx) { w -> lang = if (w == 0) "" else codes[w - 1] }
    }

    private fun askSort() {
        choose(t("Orden"), sorts.map { it.second }, sorts.indexOfFirst { it.first == sort }) { w -> sort = sorts[w].first }
    }

    private fun clear() {
        // Resets every filter but not the sort, which matches the active check in paintButtons.
        text = ""; genres.clear(); yearFrom = 0; yearTo = 0; ageMax = -1; ratingMin = 0; lang = ""
        paintButtons(); searchBtn.requestFocus(); reload()
    }

    /** Construye la consulta /titles para una página concreta. */
    private fun query(forPage: Int): String {
        // Pages are 1-based on the server; more() passes page + 1.
        val sb = StringBuilder("/titles?type=$type&released=1&page_size=60&page=$forPage&sort=$sort")
        if (text.isNotEmpty()) sb.append("&q=").append(Api.enc(text))
        if (genres.isNotEmpty()) sb.append("&genres=").append(Api.enc(genres.joinToString("|")))
        if (yearFrom > 0) sb.append("&year_from=").append(yearFrom)
        if (yearTo > 0) sb.append("&year_to=").append(yearTo)
        if (ageMax >= 0) sb.append("&age_max=").append(ageMax)
        if (ratingMin > 0) sb.append("&rating_min=").append(ratingMin)
        if (lang.isNotEmpty()) sb.append("&lang=").append(Api.enc(lang))
        return sb.toString()
    }

    /** Vuelve a empezar: primera página con los filtros actuales. */
    private fun reload() {
        // Incrementing request invalidates any fetch in flight, and clearing loading lets the new
        // first page start at once.
        request++; page = 0; total = -1; shown = 0; loading = false
        adapter.submit(emptyList())
        count.text = t("Buscando…")
        more()
    }

    /** Carga la siguiente página (la dispara la grilla al acercarse al final). */
    internal fun more() {
        // Stops once a known total has been reached.
        if (loading || (total >= 0 && shown >= total)) return
        loading = true
        val id = request
        // The global loading indicator is shown only for the first page; later pages pass 0 to
        // loadDone and loadCancel.
        val lid = if (page == 0) host.loadStart() else 0   // indicador de carga solo en la primera página
        scope.launch {
            try {
                val j = Api.get(query(page + 1))
                // A response that arrives after the filters changed is dropped before it touches
                // any state.
                if (id != request) return@launch
                val items = j.optJSONArray("items").objects()
                // page advances only on success, so a failed fetch retries the same page on the
                // next scroll.
                page += 1
                total = j.optInt("total")
                shown += items.size
                // An empty page sets total to shown, which stops further fetches even if the
                // server reported a larger total.
                if (items.isEmpty()) total = shown   // página vacía → se acabó
                adapter.append(items.map { titleCard(it, false) })
                // The count uses the server's total, not the number of items loaded so far.
                count.text = when (total) {
                    0 -> t("No hay nada con esos filtros. Prueba a quitar alguno.")
                    1 -> t("1 título")
                    else -> t("{n} títulos", "n" to total)
                } + if (ageMax >= 0 && total > 0) " · ${t("solo títulos con clasificación por edad")}" else ""
                host.loadDone(lid)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                host.loadCancel(lid)
                // The error text appears only for the current request and only when
                // handleSessionError reports that it did not deal with the error.
                if (id == request && !host.handleSessionError(e))
                    count.text = Api.friendly(e, t("No se pudo cargar el contenido."))
            } finally {
                // A stale fetch leaves loading alone, because reload already reset it for the
                // newer request.
                if (id == request) loading = false
            }
        }
    }
}
