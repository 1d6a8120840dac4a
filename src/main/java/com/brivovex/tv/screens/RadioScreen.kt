/*
 * Builds and drives the radio browsing screen. One /radio/home request fills the country list, the
 * genre list and the favourites shelf. After that, every change of search text, country or genre
 * chip goes through reload(), which fetches page 1 from /radio/stations and rebuilds the shelf and
 * grid in render(). Filter state lives in the mutable fields country, tag and query, which
 * params() turns into a query string, so they must be set before reload() runs. Favourites are
 * tracked in favState, which overrides each station's own flag. Cards and the now-playing bar are
 * repainted, not rebuilt, whenever RadioPlayer calls the registered listener.
 */
package com.brivovex.tv.screens

import android.app.AlertDialog
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.brivovex.tv.Device
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.getList
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.post
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import com.brivovex.tv.radio.RadioPlayer
import com.brivovex.tv.ui.Icons
import com.brivovex.tv.ui.LogoView
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.input
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Radio — browse internet stations, filter by country and genre, search, and keep
 * favourites. Playback goes through [RadioPlayer].
 *
 * The screen is laid out like a grid view: a compact tool row (search + country) and
 * a horizontal, focusable genre chip bar on top, a "now playing" control bar,
 * a "your favourites" shelf, and the full station grid.
 *
 * On Android TV, long-press (or the Menu / Bookmark key) on a card toggles its
 * favourite.
 */
class RadioScreen(host: MainActivity) : ScrollScreen(host) {

    /**
     * Shared by every instance; maps lowercase genre slugs to display labels.
     */
    companion object {
        /**
         * Friendly names for the genre slugs the API returns. Anything not listed
         * is capitalised and shown as-is.
         */
        private val TAG_LABELS = mapOf(
            "news" to "Noticias", "talk" to "Tertulia", "classical" to "Clásica",
            "sports" to "Deportes", "sport" to "Deportes", "music" to "Música",
            "oldies" to "Clásicos", "electronic" to "Electrónica", "latin" to "Latina",
            "hits" to "Éxitos", "70s" to "Años 70", "80s" to "Años 80",
            "90s" to "Años 90", "00s" to "Años 2000", "christian" to "Cristiana",
            "religious" to "Religiosa", "culture" to "Cultura", "kids" to "Infantil",
            "comedy" to "Humor", "classic rock" to "Rock clásico", "information" to "Información",
            "entertainment" to "Entretenimiento", "regional" to "Regional",
            "public radio" to "Radio pública", "community" to "Comunitaria",
            "folk" to "Folk", "country" to "Country", "variety" to "Variada",
            "spanish" to "En español", "catalan" to "En catalán", "relax" to "Relax"
        )

        /**
         * The lookup uses the slug exactly as given, so keys must match the API's slugs. An
         * unknown slug such as "jazz" falls back to "Jazz", with only its first character
         * upper-cased. A listed slug's label is passed through t before it is shown.
         */
        fun tagLabel(tag: String): String =
            TAG_LABELS[tag]?.let(::t) ?: tag.replaceFirstChar { it.uppercase() }
    }


    /** True on Android TV; changes the layout and how favourites are toggled. */
    private val tv = Device.isTv(host)

    // Filters
    private var country = ""                       // ISO code; "" = every country
    /**
     * Country entries from /radio/home, each with a "code" and a station "count". The country
     * dialog indexes into this list directly, so its order is the order shown.
     */
    private var countries: List<JSONObject> = emptyList()
    /**
     * Replaced as a whole when the country changes; buildChips() turns each slug into a chip.
     */
    private var tags = emptyList<String>()         // genre slugs from the API
    /**
     * Source of the shelf. Entries are only ever prepended here, never removed, so un-favourited
     * stations are hidden through favState rather than dropped from the list.
     */
    private var favorites: List<JSONObject> = emptyList()
    // station id → favourite flag. Takes precedence over the station's own
    // "favorite" field, so local toggles show straight away.
    private val favState = HashMap<Int, Boolean>()
    /**
     * Compared by plain string equality in params(), render() and paintChip(), so the "★" value
     * must match the chip's value exactly.
     */
    private var tag = ""                           // "" all, "★" favourites, otherwise a genre slug
    /**
     * Trimmed search text. Any non-empty value overrides country and tag in params() and hides
     * both the chips and the country button.
     */
    private var query = ""

    /**
     * Replaced by reload() and appended to by loadMore(). render() always redraws the whole grid
     * from it.
     */
    private var items = ArrayList<JSONObject>()     // stations on the grid below the shelf
    /**
     * Server-reported count for the current filter. The "load more" button stays visible while
     * items.size is below it.
     */
    private var total = 0
    /**
     * Last page fetched. loadMore() asks for page + 1 and only advances after a successful
     * response.
     */
    private var page = 1
    /**
     * Station/card pairs for the cards currently on screen, shelf and grid both. The list is
     * cleared at the start of each render() and refilled by card(), so paintCards() only touches
     * live views.
     */
    private val cards = ArrayList<Pair<JSONObject, FrameLayout>>()
    /**
     * Only one list request is kept: reload() cancels the previous job, so a slow older response
     * cannot overwrite newer results.
     */
    private var listJob: Job? = null
    private var searchJob: Job? = null

    // ---------------------------------------------------------------- views
    private val onRadio: () -> Unit = { paintNow(); paintCards() }

    /**
     * These views are created once with the screen and only their contents are rebuilt. init adds
     * them to content in top-to-bottom order.
     */
    private val tools = rowLayout(host)
    private val countryBtn = button(host, "") { chooseCountry() }
    private val search = input(host, t("Buscar emisora…"))
    private val chipsBar = rowLayout(host)
    private val nowBox = rowLayout(host)
    private val favSection = column(host)
    private val listTitle = label(host, "", 19f, Color.WHITE, true)
    private val grid = column(host)
    private val moreBtn = button(host, t("Cargar más")) { loadMore() }
    private val emptyText = label(host, "", 15f, Theme.muted)

    /**
     * On the first show the home data is loaded. On later shows the screen only repaints the
     * now-playing bar and cards from RadioPlayer's current state, keeping the existing lists and
     * filters.
     */
    override fun onShow(first: Boolean) {
        RadioPlayer.addListener(onRadio)
        if (!first) { paintNow(); paintCards(); return }
        // /radio/home carries the countries, the genres and the favourites shelf in one call.
        load(true) {
            val home = Api.get("/radio/home")
            // Sorted by I18n.countryName of each code, so the dialog lists countries
            // alphabetically by shown name.
            countries = home.optJSONArray("countries").objects().sortedBy { I18n.countryName(it.optString("code")) }
            // Only a two-letter value is taken as the starting country. Anything else, including a
            // missing field, leaves the filter on every country.
            country = home.optString("country").takeIf { it.length == 2 } ?: ""
            // Blank tags are dropped, so no genre chip can collide with the "" all-genres value.
            tags = home.optJSONArray("tags").objects().map { it.optString("tag") }.filter(String::isNotEmpty)
            favorites = home.optJSONArray("favorites").objects()
            // Seeds favState so shelf stations show as favourites even if a later station list
            // leaves the flag off.
            for (fav in favorites) favState[fav.optInt("id")] = true
            // The order matters here. Favourites and country must be in place before the chips are
            // built and before reload(), which reads them to build the request.
            pushFavorites()
            paintCountry(); buildChips(); paintNow()
            reload()
        }
    }

    init {
        // The same side inset is used by every section, so they line up; the grids subtract the
        // card margin from it.
        val pad = dp(host, 48)

        // ---- tool row: title, search, country -----------------------------
        tools.setPadding(pad, dp(host, 12), pad, dp(host, 6))
        tools.addView(label(host, t("Radio"), 26f, Color.WHITE, true),
            wrap().apply { rightMargin = dp(host, 24) })
        // A width of 0 with weight 1 lets the search box take whatever space the title and the
        // country button leave.
        tools.addView(search, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(host, 12) })
        tools.addView(countryBtn, wrap())
        search.imeOptions = EditorInfo.IME_ACTION_SEARCH
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit cancels the pending job and starts a new 450 ms wait, so only text left
            // after a pause triggers a request. For example, typing "rock" quickly fires once.
            // Text that trims to the current query does nothing.
            override fun afterTextChanged(s: Editable?) {
                searchJob?.cancel()
                searchJob = scope.launch {
                    delay(450)
                    val q = s?.toString()?.trim().orEmpty()
                    // buildChips() also reruns paintCountry(), so setting query first makes the
                    // chips and country button hide or reappear before the new list arrives.
                    if (q != query) { query = q; buildChips(); reload() }
                }
            }
        })
        content.addView(tools, matchWidth())

        // ---- genre chips -------------------------------------------------
        val chipScroll = HorizontalScrollView(host)
        chipScroll.isHorizontalScrollBarEnabled = false
        chipsBar.setPadding(pad, dp(host, 6), pad, dp(host, 10))
        chipScroll.addView(chipsBar)
        content.addView(chipScroll, matchWidth())

        // ---- now playing -------------------------------------------------
        nowBox.setPadding(dp(host, 22), dp(host, 18), dp(host, 22), dp(host, 18))
        nowBox.background = roundRect(Theme.surface, dp(host, 16), Theme.border, dp(host, 1))
        // Stays hidden until paintNow() finds a current station.
        nowBox.visibility = View.GONE
        content.addView(nowBox, matchWidth().apply { setMargins(pad, dp(host, 6), pad, dp(host, 14)) })

        // ---- favourites ----------------------------------------------------
        content.addView(favSection, matchWidth())

        // ---- all stations --------------------------------------------------
        listTitle.setPadding(pad, dp(host, 10), pad, if (tv) 0 else dp(host, 10))
        content.addView(listTitle, matchWidth())
        if (tv) {
            // Shown only on TV, where a long press is the way to toggle a favourite.
            val hint = label(host, t("Mantén pulsado OK sobre una emisora para añadirla a favoritas."), 13f, Theme.muted)
            hint.setPadding(pad, dp(host, 2), pad, dp(host, 10))
            content.addView(hint, matchWidth())
        }
        emptyText.setPadding(pad, 0, pad, 0)
        content.addView(emptyText, matchWidth())
        // The grid's inset is reduced by the cards' own 6dp margin so they line up
        // with the rest of the screen.
        grid.setPadding(pad - dp(host, 6), 0, pad - dp(host, 6), 0)
        // Let cards draw past the bounds of the row they sit in.
        grid.clipChildren = false
        content.addView(grid, matchWidth())
        content.addView(moreBtn, wrap().apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(host, 18) })
        // Stays hidden until render() sees that the server has more stations than are loaded.
        moreBtn.visibility = View.GONE
    }

    /**
     * Removes the listener so RadioPlayer stops calling into this screen once it is destroyed.
     */
    override fun onDestroy() {
        RadioPlayer.removeListener(onRadio)
        super.onDestroy()
    }

    /**
     * Local state wins. With no entry, the station JSON's own "favorite" flag decides, and a
     * missing flag counts as false. A station without an id maps to 0 under optInt.
     */
    private fun isFav(station: JSONObject) =
        favState[station.optInt("id")] ?: station.optBoolean("favorite")

    /** Keep the player's favourite list in sync. */
    private fun pushFavorites() {
        // Only stations still marked as favourite are passed on. A station toggled off stays in
        // favorites but is left out here.
        RadioPlayer.setFavorites(favorites.filter(::isFav))
    }

    // --------------------------------------------------------------- country
    private fun paintCountry() {
        // Shows the chosen country's name, or the generic label when no country is picked,
        // followed by a dropdown arrow.
        countryBtn.text = (if (country.isEmpty()) t("País") else I18n.countryName(country)) + "  ▾"
        // A search ignores the country filter, so the control is hidden while one is on.
        countryBtn.visibility = if (query.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun chooseCountry() {
        // There is nothing to choose until /radio/home has filled countries.
        if (countries.isEmpty()) return
        val names = countries.map {
            "${I18n.countryName(it.optString("code"))}  (${it.optInt("count")})"
        }.toTypedArray()
        // This is -1 when no country is selected (""), which leaves the dialog with no item
        // checked.
        val current = countries.indexOfFirst { it.optString("code") == country }
        AlertDialog.Builder(host)
            .setTitle(t("País"))
            .setSingleChoiceItems(names, current) { dialog, which ->
                dialog.dismiss()
                val code = countries[which].optString("code")
                // Picking the current country again only closes the dialog.
                if (code == country) return@setSingleChoiceItems
                country = code
                // The genre is reset because the old slug may not exist in the new country.
                tag = ""
                paintCountry()
                // The tags fetch runs in its own coroutine, apart from reload(), so stations load
                // while the chips are rebuilt. A failed fetch leaves an empty genre list, showing
                // only the all and favourites chips.
                scope.launch { // the genres follow the country
                    val list = try {
                        Api.getList("/radio/tags?country=${Api.enc(code)}").objects().map { it.optString("tag") }.filter(String::isNotEmpty)
                    } catch (e: Exception) { emptyList() }
                    // A late answer for a country picked earlier is dropped.
                    if (country == code) { tags = list; buildChips() }
                }
                reload()
            }.show()
    }

    // ------------------------------------------------------------------ tags

    /** The genre chip row ("all", the ★ favourites pseudo-chip, then every API
     *  genre); hidden while a search is on. */
    private fun buildChips() {
        // The row is rebuilt from scratch on every call, so the highlight follows the current tag.
        chipsBar.removeAllViews()
        paintCountry()
        // While a search is active the bar is emptied and hidden; clearing the search rebuilds it.
        if (query.isNotEmpty()) { chipsBar.visibility = View.GONE; return }
        chipsBar.visibility = View.VISIBLE
        // Pairs each filter value with its text. "" and "★" come first, so they are present even
        // when there are no genres.
        val all = listOf("" to t("Todas"), "★" to "★ " + t("Favoritas")) + tags.map { it to tagLabel(it) }
        for ((value, text) in all) {
            val chip = label(host, text, 15f, Color.WHITE, true)
            chip.isFocusable = true
            chip.isClickable = true
            chip.setPadding(dp(host, 16), dp(host, 8), dp(host, 16), dp(host, 8))
            // Repaints on both gaining and losing focus, because paintChip() gives focus priority
            // over the selected state.
            chip.setOnFocusChangeListener { _, _ -> paintChip(chip, value) }
            chip.setOnClickListener {
                // Clicking the active chip does nothing. Otherwise the whole row is rebuilt to
                // move the accent, and page 1 is fetched again.
                if (tag != value) { tag = value; buildChips(); reload() }
            }
            paintChip(chip, value)
            chipsBar.addView(chip, wrap().apply { rightMargin = dp(host, 8) })
        }
    }

    private fun paintChip(chip: TextView, value: String) {
        // Focus outranks selection: a focused chip is white with black text even when it is also
        // the selected one.
        chip.background = when {
            chip.isFocused -> roundRect(Color.WHITE, dp(host, 20))
            value == tag   -> roundRect(Theme.accent, dp(host, 20))
            else           -> roundRect(Theme.surface, dp(host, 20), Theme.border, dp(host, 1))
        }
        chip.setTextColor(if (chip.isFocused) Color.BLACK else Color.WHITE)
    }

    // ------------------------------------------------------------- stations

    private fun params(page: Int): String {
        // Every request asks for 60 stations per page.
        val sb = StringBuilder("/radio/stations?page=$page&page_size=60")
        // Exactly one kind of filter applies: search first, then favourites, then country plus
        // genre. For example, an empty query with country "ES" and tag "rock" gives
        // /radio/stations?page=1&page_size=60&country=ES&tag=rock.
        when {
            query.isNotEmpty() -> sb.append("&q=").append(Api.enc(query))
            tag == "★" -> sb.append("&favorites=1")
            else -> {
                if (country.isNotEmpty()) sb.append("&country=").append(country)
                if (tag.isNotEmpty()) sb.append("&tag=").append(Api.enc(tag))
            }
        }
        return sb.toString()
    }

    /**
     * Always restarts from page 1 and replaces items.
     */
    private fun reload() {
        listJob?.cancel()
        listJob = scope.launch {
            try {
                val res = Api.get(params(1))
                items = ArrayList(res.optJSONArray("items").objects())
                // Only true flags are copied. A station the server reports as favourite is set
                // back to true in favState even if it was toggled off locally.
                for (station in items) if (station.optBoolean("favorite")) favState[station.optInt("id")] = true
                total = res.optInt("total")
                page = 1
                render()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If the host handles the session error, the current list is left as it was.
                // Otherwise the list is emptied and render() runs first, so the error message then
                // replaces the empty-state text render() set.
                if (!host.handleSessionError(e)) {
                    items.clear(); total = 0; render()
                    emptyText.text = Api.friendly(e, t("No se pudieron cargar las emisoras."))
                    emptyText.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * page advances only after the request succeeds, so the next press retries the same page after
     * a failure. Errors only show a toast and keep the loaded items. It runs as listJob, so a
     * press while a page is on its way is ignored and a reload() cancels it.
     */
    private fun loadMore() {
        if (listJob?.isActive == true) return
        listJob = scope.launch {
            try {
                val res = Api.get(params(page + 1))
                page++
                items.addAll(res.optJSONArray("items").objects())
                // keepFocus stops render() from moving TV focus back to the first card.
                render(keepFocus = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(host, Api.friendly(e), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Column count that fits the screen width. */
    private fun columns(): Int {
        // Screen width in dp is pixels divided by density. 96 is subtracted, then each column gets
        // 200 on TV or 170 elsewhere. For example, 960 wide on TV gives (960 - 96) / 200 = 4.32,
        // so 4 columns. The result is never fewer than 2.
        val widthDp = host.resources.displayMetrics.widthPixels / host.resources.displayMetrics.density
        return maxOf(2, ((widthDp - 96) / (if (tv) 200 else 170)).toInt())
    }

    private fun render(keepFocus: Boolean = false) {
        // Cleared before anything is added, because the card() calls below refill it.
        cards.clear()

        // Favourites shelf — only with no search or genre filter on.
        favSection.removeAllViews()
        val favs = favorites.filter(::isFav)
        // The shelf appears only when there is no search and no genre or favourites chip. A
        // country choice alone still shows it.
        if (query.isEmpty() && tag.isEmpty() && favs.isNotEmpty()) {
            favSection.addView(label(host, t("Tus favoritas"), 19f, Color.WHITE, true).apply {
                setPadding(dp(host, 48), dp(host, 10), dp(host, 48), dp(host, 10))
            }, matchWidth())
            val shelf = column(host)
            // 42 is the 48 inset minus the cards' 6 margin, matching the main grid.
            shelf.setPadding(dp(host, 42), 0, dp(host, 42), 0)
            fillGrid(shelf, favs)
            favSection.addView(shelf, matchWidth())
        }

        val title = when {
            query.isNotEmpty() -> t("Resultados")
            tag == "★" -> t("Tus favoritas")
            tag.isNotEmpty() -> tagLabel(tag)
            else -> t("Todas las emisoras")
        }
        // For example, "Todas las emisoras  ·  120". The count is left off when total is 0.
        listTitle.text = title + if (total > 0) "  ·  $total" else ""
        grid.removeAllViews()
        fillGrid(grid, items)

        emptyText.text = if (tag == "★") t("Aún no tienes favoritas: pulsa la estrella de una emisora para guardarla aquí.")
                         else t("No hay emisoras.")
        emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Hidden once every station the server counted is loaded.
        moreBtn.visibility = if (items.size < total) View.VISIBLE else View.GONE

        paintCards()
        // On TV, after the card is laid out, focus goes to the first card only if nothing in the
        // screen holds focus yet. Shelf cards are added to cards first, so this can be the first
        // favourite.
        if (!keepFocus && tv) cards.firstOrNull()?.second?.post {
            if (view.findFocus() == null) cards.firstOrNull()?.second?.requestFocus()
        }
    }

    /** Distribute [stations] into rows of [columns()] weighted cells. */
    private fun fillGrid(target: LinearLayout, stations: List<JSONObject>) {
        // A new row starts at every multiple of cols. For example, 7 stations in 3 columns give
        // rows of 3, 3 and 1.
        val cols = columns()
        var row: LinearLayout? = null
        stations.forEachIndexed { i, station ->
            if (i % cols == 0) {
                row = rowLayout(host).apply { clipChildren = false }
                target.addView(row, matchWidth())
            }
            val card = card(station)
            row!!.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                setMargins(dp(host, 6), dp(host, 6), dp(host, 6), dp(host, 6))
            })
        }
        // Fill a partial last row with empty cells so its cards keep the width
        // of the cards in full rows.
        val remaining = if (stations.isEmpty()) 0 else (cols - stations.size % cols) % cols
        // With 7 stations and 3 columns, remaining = (3 - 1) % 3 = 2 spacers; a full last row
        // gives (3 - 0) % 3 = 0.
        repeat(remaining) {
            row?.addView(View(host), LinearLayout.LayoutParams(0, 1, 1f).apply {
                setMargins(dp(host, 6), 0, dp(host, 6), 0)
            })
        }
    }

    private fun card(s: JSONObject): View {
        val box = FrameLayout(host)
        box.isFocusable = true
        box.isClickable = true

        val col = column(host)
        col.setPadding(dp(host, 14), dp(host, 14), dp(host, 14), dp(host, 14))

        val logo = LogoView(host, 20f)
        logo.background = roundRect(Color.WHITE, dp(host, 12))
        logo.clipToOutline = true
        // Only a logo URL starting with "http" is passed on; otherwise LogoView gets an empty list
        // along with the name.
        logo.bind(s.optString("name"), listOf(s.optString("logo_url")).filter { it.startsWith("http") })
        col.addView(logo, LinearLayout.LayoutParams(dp(host, 58), dp(host, 58)))

        col.addView(label(host, s.optString("name"), 15f, Color.WHITE, true, 1),
            matchWidth().apply { topMargin = dp(host, 10) })
        // The subtitle is up to the first two genre labels joined by " · ". With no tags it falls
        // back to the country name.
        val sub = s.optJSONArray("tags").let { arr ->
            (0 until minOf(2, arr?.length() ?: 0)).joinToString(" · ") { tagLabel(arr!!.optString(it)) }
        }.ifEmpty { I18n.countryName(s.optString("country")) }
        col.addView(label(host, sub, 13f, Theme.muted, maxLines = 1), matchWidth())
        box.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val fav = ImageView(host).apply {
            setPadding(dp(host, 7), dp(host, 7), dp(host, 7), dp(host, 7))
        }
        box.addView(fav, FrameLayout.LayoutParams(dp(host, 36), dp(host, 36), Gravity.TOP or Gravity.END).apply {
            setMargins(0, dp(host, 6), dp(host, 6), 0)
        })
        // On TV long-press toggles the favourite, so the star is no tap target there;
        // the handset gets the star as a direct toggle.
        if (!tv) {
            fav.isClickable = true
            fav.setOnClickListener { toggleFav(s) }
        }

        val eq = label(host, "", 13f, Theme.accent, true)
        box.addView(eq, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, dp(host, 14), dp(host, 14))
        })
        // fav and eq are stored in this order, and paintCard() unpacks them by position, so the
        // two places must stay in step.
        box.tag = arrayOf<View>(fav, eq)

        box.setOnFocusChangeListener { _, _ -> paintCard(s, box) }
        // Clicking the station RadioPlayer already holds toggles it. Any other station first asks
        // for notification permission, then starts playing.
        box.setOnClickListener {
            val current = RadioPlayer.station
            if (current?.optInt("id") == s.optInt("id")) RadioPlayer.toggle(host)
            else { host.askNotificationPermission(); RadioPlayer.play(host, s) }
        }
        // Long-press, or the Menu / Bookmark key, toggles the favourite.
        box.setOnLongClickListener { toggleFav(s); true }
        // Only ACTION_UP toggles, so one press of Menu or Bookmark flips the favourite once rather
        // than on both key down and key up.
        box.setOnKeyListener { _, code, ev ->
            if (ev.action == KeyEvent.ACTION_UP && (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_BOOKMARK)) {
                toggleFav(s); true
            } else false
        }

        // Registered so paintCards() can restyle the card when the player or the favourites
        // change.
        cards.add(s to box)
        paintCard(s, box)
        return box
    }

    /** Focus, the playing station and the rest each get their own border. */
    private fun paintCard(s: JSONObject, box: FrameLayout) {
        val current = RadioPlayer.station
        // With no current station, null never equals an id, so no card is marked as playing.
        val playing = current?.optInt("id") == s.optInt("id")
        box.background = when {
            // Focus outranks the playing highlight, as it does for the chips.
            box.isFocused -> roundRect(Theme.surface2, dp(host, 14), Color.WHITE, dp(host, 3))
            playing       -> roundRect(Theme.surface, dp(host, 14), Theme.accent, dp(host, 2))
            else          -> roundRect(Theme.surface, dp(host, 14), Theme.border, dp(host, 1))
        }

        val (fav, eq) = box.tag as Array<View>
        val favOn = isFav(s)
        (fav as ImageView).setImageDrawable(
            Icons.drawable(if (favOn) "star_on" else "star", if (favOn) 0xFFFFC107.toInt() else Theme.muted, dp(host, 22))
        )
        // On TV the star is only a badge for favourites; the handset always shows it
        // as its toggle.
        fav.visibility = if (!favOn && tv) View.GONE else View.VISIBLE
        (eq as TextView).text = when {
            // Every card but the current station's shows nothing. The current one shows loading,
            // playing or paused.
            !playing -> ""
            RadioPlayer.loading -> "…"
            RadioPlayer.playing -> "▮▮▮"
            else -> "❚❚"
        }
    }

    /** Restyle every card without rebuilding the grid, e.g. when the playing
     *  station changes. */
    private fun paintCards() = cards.forEach { (s, box) -> paintCard(s, box) }

    private fun toggleFav(s: JSONObject) {
        val id = s.optInt("id")
        // The new value is the opposite of what isFav() reports now, so both the favState override
        // and the server flag count.
        val now = !isFav(s)
        // Optimistic: flip the local state (shelf included) first, roll back if the
        // server refuses.
        favState[id] = now
        // A newly favourited station is prepended to the shelf once. Removing one only flips
        // favState, and the isFav filter then hides it from the shelf.
        if (now) { if (favorites.none { it.optInt("id") == id }) favorites = listOf(s) + favorites }
        pushFavorites()
        paintCards(); paintNow()
        Toast.makeText(host, if (now) t("Añadida a favoritas: {name}", "name" to s.optString("name"))
                             else t("Quitada de favoritas: {name}", "name" to s.optString("name")), Toast.LENGTH_SHORT).show()
        // The request runs after the UI already shows the change.
        scope.launch {
            try {
                Api.post("/radio/favorites", JSONObject().put("station_id", id).put("favorite", now))
            } catch (e: Exception) {
                // Undo the optimistic toggle and tell the user.
                favState[id] = !now
                pushFavorites()
                paintCards(); paintNow()
                Toast.makeText(host, t("No se ha podido guardar. Inténtalo de nuevo."), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ------------------------------------------------------------ now playing

    private fun paintNow() {
        // The whole bar is rebuilt from RadioPlayer's current state on each call. With no station
        // it is emptied and hidden.
        val station = RadioPlayer.station
        if (station == null) { nowBox.visibility = View.GONE; nowBox.removeAllViews(); return }
        // Rebuilding drops focus; if it was inside this box, hand it to the play button.
        val keepFocus = nowBox.findFocus() != null
        nowBox.removeAllViews()
        nowBox.visibility = View.VISIBLE

        val logo = LogoView(host, 28f)
        logo.background = roundRect(Color.WHITE, dp(host, 16))
        logo.clipToOutline = true
        logo.bind(station.optString("name"), listOf(station.optString("logo_url")).filter { it.startsWith("http") })
        // The logo is 96 square on TV and 72 elsewhere.
        nowBox.addView(logo, LinearLayout.LayoutParams(dp(host, if (tv) 96 else 72), dp(host, if (tv) 96 else 72)).apply {
            rightMargin = dp(host, 20)
        })

        val text = column(host)
        text.addView(label(host, "● " + t("EN DIRECTO"), 12f, Color.WHITE, true).apply {
            setPadding(dp(host, 8), dp(host, 2), dp(host, 8), dp(host, 2))
            background = roundRect(Theme.accent, dp(host, 5))
        }, wrap())
        text.addView(label(host, station.optString("name"), 24f, Color.WHITE, true, 1),
            wrap().apply { topMargin = dp(host, 6) })
        // A player error message takes the place of the status text and is drawn in a light red.
        val status = RadioPlayer.error ?: when {
            RadioPlayer.loading -> t("Conectando…")
            RadioPlayer.playing -> t("En directo")
            else -> t("En pausa")
        }
        text.addView(label(host, status, 14f,
            if (RadioPlayer.error != null) Color.parseColor("#FF8A8A") else Theme.muted, maxLines = 2), wrap())
        nowBox.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        // Loading counts as playing here, so the button offers pause while the stream connects.
        val playing = RadioPlayer.playing || RadioPlayer.loading
        val play = button(host, if (playing) "❚❚  ${t("Pausa")}" else "▶  ${t("Reproducir")}", true) {
            RadioPlayer.toggle(host)
        }
        nowBox.addView(play, wrap().apply { rightMargin = dp(host, 10) })

        val favOn = isFav(station)
        nowBox.addView(button(host, if (favOn) "★  ${t("Favorita")}" else "☆  ${t("Añadir a favoritas")}") {
            toggleFav(station)
        }, wrap().apply { rightMargin = dp(host, 10) })
        // Stops playback through RadioPlayer.stop().
        nowBox.addView(button(host, "✕") { RadioPlayer.stop() }, wrap())
        if (keepFocus) play.requestFocus()
    }
}
