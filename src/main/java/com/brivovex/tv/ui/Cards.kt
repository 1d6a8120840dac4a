/*
 * Turns server JSON into Card values and lays them out. titleCard and historyCard map catalog or
 * history items to a title, image, subtitle, badges and progress, and continueCard does the same
 * on a marked copy. cardRow shows a list of cards as a titled horizontal RecyclerView backed by
 * CardAdapter. teamInitials derives short badge text from a team name, and loadAny loads an image
 * URL, choosing an SVG decoder by file extension.
 */
package com.brivovex.tv.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import coil.Coil
import coil.request.ErrorResult
import coil.request.SuccessResult
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.t
import org.json.JSONObject

/** Arma una tarjeta a partir de un item de catálogo (JSON del servidor). */
fun titleCard(item: JSONObject, wide: Boolean): Card {
    // A null age leaves the age out of the subtitle; 0 becomes "TP" and any other value gets a
    // plus sign, so 13 gives "+13".
    val age = when {
        item.isNull("age") -> null
        item.optInt("age") == 0 -> "TP"
        else -> "+${item.optInt("age")}"
    }
    // Missing parts are dropped before joining, so year 2020, rating 7.5 and age 13 give "2020 · ★
    // 7.5 · +13". The series label is added only on non-wide cards, and the lock mark goes in
    // front of the whole text.
    val sub = listOfNotNull(
        if (item.isNull("year")) null else item.optInt("year").toString(),
        if (item.isNull("rating")) null else "★ ${item.optDouble("rating")}",
        age,
        if (!wide && item.optString("type") == "SERIES") t("Serie") else null,
    ).joinToString(" · ").let { lockMark(item) + it }
    // Wide cards prefer the backdrop and fall back to the poster when it yields null; the whole
    // JSON item is kept as data for the card view.
    return Card(
        title = item.optString("title"),
        image = (if (wide) item.str("backdrop_url") else null) ?: item.str("poster_url"),
        sub = sub,
        tag = item.str("quality"),
        lang = Api.langLabel(item.str("lang"), item.str("lang_flag")),
        data = item,
    )
}

fun lockMark(item: JSONObject): String = if (item.optBoolean("locked")) "🔒 " else ""

/** Tarjeta de un item del historial: minutos restantes en el subtítulo y barra de progreso. */
fun historyCard(h: JSONObject): Card {
    val c = h.optJSONObject("content") ?: JSONObject()
    val isEp = c.optString("type") == "EPISODE"
    val dur = h.optInt("duration_seconds")
    val pos = h.optInt("position_seconds")
    // Remaining minutes round down and never drop below 1: a 3600 s item at 3000 s gives 10, and a
    // position at or past the end still gives 1. Without a positive duration, both the text and
    // the bar are left out.
    val left = if (dur > 0) " · " + t("{n} min restantes", "n" to maxOf(1, (dur - pos) / 60)) else ""
    return Card(
        title = if (isEp) c.str("series_title") ?: c.optString("title") else c.optString("title"),
        image = c.str("backdrop_url") ?: c.str("poster_url"),
        sub = lockMark(c) + (if (isEp) t("T{s} E{e}", "s" to c.optInt("season"), "e" to c.optInt("episode_num"))
        else t("Película")) + left,
        progress = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f,
        data = h,
    )
}

/** Igual que historyCard, sobre una copia del item marcada con "continue_menu". */
fun continueCard(h: JSONObject): Card = historyCard(JSONObject(h.toString()).put(ContinueMenu.KEY, true))

/**
 * Fila de cards con un RecyclerView HORIZONTAL dentro del scroll vertical de la
 * página.
 */
fun Context.cardRow(
    title: String,
    cards: List<Card>,
    kind: CardKind,
    onMore: (() -> Unit)? = null,
    onClick: (Card) -> Unit,
): View {
    val box = column()
    val head = rowLayout()
    // The 48dp side padding lines the heading up with the cards, matching the list's 41dp padding
    // plus each card's 7dp margin.
    head.setPadding(dp(48), dp(14), dp(48), 0)
    head.addView(label(title, 19f, Theme.text, bold = true),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    if (onMore != null) {
        head.addView(button(t("Ver más →")) { onMore() }.also { b ->
            b.setPadding(dp(14), dp(6), dp(14), dp(6))
            b.textSize = 13f
        }, wrap())
    }
    box.addView(head, matchWidth())
    val list = androidx.recyclerview.widget.RecyclerView(this).also {
        // The box's tag holds its RecyclerView, so code holding only the returned view can still
        // reach the list.
        box.tag = it
        it.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
            this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
        it.adapter = CardAdapter(kind, cards, onClick)
        // Padding stays as scroll space instead of a clip, and children are not clipped, so the
        // focused card's border and 6% scale can extend past the list bounds.
        it.clipToPadding = false
        it.clipChildren = false
        it.setPadding(dp(41), dp(2), dp(41), dp(2))  // aire para el borde de foco
    }
    box.clipChildren = false
    box.addView(list, matchWidth())
    return box
}

/** Iniciales del escudo de un equipo, salteando "club" y "real". */
fun teamInitials(name: String): String {
    val skip = setOf("club", "real")
    // Punctuation becomes spaces, and words of two letters or fewer, plus "club" and "real", are
    // dropped. If nothing is left, the raw name split on spaces is used instead.
    val words = name.replace(Regex("[^\\p{L}\\p{N} ]"), " ").split(" ")
        .filter { it.length > 2 && it.lowercase() !in skip }
        .ifEmpty { name.split(" ").filter { it.isNotEmpty() } }
    // Two or more words give their first letters, and one word gives its first two letters. "Real
    // Madrid Club de Fútbol" keeps Madrid and Fútbol and gives "MF", "FC Barcelona" gives "BA",
    // and an empty name gives "?".
    return (if (words.size > 1) "${words[0][0]}${words[1][0]}"
           else (words.firstOrNull() ?: "?").take(2)).uppercase()
}

/** Carga cualquier imagen (incluido SVG) en este ImageView.
 *  onSuccess corre cuando la carga terminó bien. */
fun ImageView.loadAny(url: String, onSuccess: () -> Unit = {}) {
    val loader = Coil.imageLoader(context)
    val req = coil.request.ImageRequest.Builder(context).data(url).target(this)
        .crossfade(true)
    // The query string is ignored when checking the extension, so "logo.SVG?v=2" still gets the
    // SVG decoder.
    if (url.substringBefore('?').endsWith(".svg", true)) {
        req.decoderFactory(coil.decode.SvgDecoder.Factory())
    }
    // Only success is passed on to the caller; start, cancel and error do nothing.
    req.listener(object : coil.request.ImageRequest.Listener {
        override fun onStart(request: coil.request.ImageRequest) {}
        override fun onCancel(request: coil.request.ImageRequest) {}
        override fun onError(request: coil.request.ImageRequest, result: ErrorResult) {}
        override fun onSuccess(request: coil.request.ImageRequest, result: SuccessResult) {
            onSuccess()
        }
    })
    // Enqueued on Coil's shared loader, so the call returns at once and onSuccess runs once the
    // load finishes.
    loader.enqueue(req.build())
}
