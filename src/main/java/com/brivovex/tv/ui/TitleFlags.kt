package com.brivovex.tv.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.PathShape
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.delete
import com.brivovex.tv.api.post
import com.brivovex.tv.i18n.t
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.WeakHashMap

/**
 * Estado de usuario de los títulos (favoritos / pendientes / visto) en toda la app: la clave al
 * leer es el id del título, de modo que un cambio se ve en todas las tarjetas registradas y en
 * cada lectura posterior. Lee primero de un override en memoria (cambios de la sesión) y, si no
 * hay, del campo del JSON. set() repinta en vivo las tarjetas registradas.
 */
object TitleFlags {

    const val FAVORITE = "is_favorite"
    const val PENDING = "is_pending"
    const val WATCHED = "watched"

    private val overrides = HashMap<Int, HashMap<String, Boolean>>()
    private val views = WeakHashMap<CardView, Unit>()
    private val scope = MainScope()

    /** Solo los contenidos con play_id de tipo MOVIE/SERIES llevan estas flags. */
    fun isTitle(t: JSONObject) =
        t.has("play_id") && (t.optString("type") == "MOVIE" || t.optString("type") == "SERIES")

    fun get(t: JSONObject, key: String): Boolean {
        val id = t.optInt("id")
        val o = overrides[id]
        // An override wins even when it is false, so un-marking in this session hides a flag the
        // JSON still reports as true.
        if (o != null && o.containsKey(key)) return o[key]!!
        return t.optBoolean(key)
    }

    fun set(titleId: Int, key: String, value: Boolean) {
        // Overrides are keyed by title id and never cleared, so they outlive the JSON they were
        // read against for the rest of the process.
        overrides.getOrPut(titleId) { HashMap() }[key] = value
        // Repinta en vivo todas las tarjetas registradas.
        views.keys.toList().forEach { it.refreshFlags() }
    }

    /** Registra una tarjeta para que se repinte cuando alguna flag cambie (weak: no retiene). */
    fun watch(view: CardView) { views[view] = Unit }

    /** Menú de gestión de usuario de un título (favoritos/pendientes/visto), cambio optimista. */
    fun showMenu(context: Context, title: JSONObject) {
        val id = title.optInt("id")
        val serie = title.optString("type") == "SERIES"
        val fav = get(title, FAVORITE)
        val pend = get(title, PENDING)
        val watched = get(title, WATCHED)
        val items = arrayOf<CharSequence>(
            if (fav) t("♡  Quitar de favoritos") else t("♥  Añadir a favoritos"),
            if (pend) t("✕  Quitar de pendientes") else t("+  Añadir a pendientes"),
            when {
                // A watched series offers to unmark the whole series; the same WATCHED key covers
                // both movies and series.
                watched && serie -> t("↺  Marcar la serie como no vista")
                watched -> t("↺  Marcar como no vista")
                serie -> t("✓  Marcar toda la serie como vista")
                else -> t("✓  Marcar como vista")
            },
        )
        AlertDialog.Builder(context).setTitle(title.optString("title"))
            .setItems(items) { _, which ->
                when (which) {
                    // The toggle target is the negation of the state read when the menu opened;
                    // the optimistic value and the request both use it, so they always agree.
                    0 -> change(context, id, FAVORITE, !fav) {
                        if (!fav) Api.post("/favorites", JSONObject().put("content_id", title.optInt("play_id")))
                        else Api.delete("/favorites/${title.optInt("play_id")}")
                    }
                    1 -> change(context, id, PENDING, !pend) {
                        if (!pend) Api.post("/watchlist", JSONObject().put("title_id", id))
                        else Api.delete("/watchlist/$id")
                    }
                    else -> change(context, id, WATCHED, !watched) {
                        Api.post("/watched",
                            JSONObject().put("content_id", title.optInt("play_id")).put("watched", !watched))
                    }
                }
            }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    /** Cambio optimista + llamada; si falla, revierte y avisa con un toast. */
    private fun change(ctx: Context, titleId: Int, key: String, value: Boolean,
                       call: suspend () -> Unit) {
        set(titleId, key, value)
        // The call runs on the main scope after set() has already repainted; on any exception
        // set() is called again with the opposite value, reverting the override and every
        // registered card.
        scope.launch {
            try { call() } catch (e: Exception) {
                set(titleId, key, !value)
                Toast.makeText(ctx, Api.friendly(e, t("No se pudo guardar el cambio.")),
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    // ── Indicadores de estado en la portada (♥ favorito · 🔖 pendiente · ✓ visto) ──

    /** Fila de pastillas para la esquina de una tarjeta; paint() decide cuáles se ven. */
    fun iconRow(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        listOf(
            FAVORITE to icon(context, HEART, Color.parseColor("#E11D48"), false),
            PENDING to icon(context, BOOKMARK, Color.parseColor("#F59E0B"), false),
            WATCHED to icon(context, CHECK, Color.parseColor("#16A34A"), true),
        ).forEach { (key, drawable) ->
            View(context).apply {
                // paint() reads this tag as the flag key; changing it breaks the link between chip
                // and flag.
                tag = key
                background = drawable
                layoutParams = LinearLayout.LayoutParams(dp(context, 26), dp(context, 26))
                    .apply { leftMargin = dp(context, 5) }
            }.also { addView(it) }
        }
    }

    /** El título al que aplican las flags de un registro (o de su "content"). */
    private fun flagTitle(t: JSONObject?): JSONObject? {
        if (t == null) return null
        if (isTitle(t)) return t
        // Records without their own title shape fall back to a nested "content" object, or to the
        // record itself when there is none.
        val c = t.optJSONObject("content") ?: t
        val tid = c.optInt("title_id"); val type = c.optString("type")
        // A title_id of 0 or less, or a type other than MOVIE/SERIES, yields null, which paint()
        // treats as no flags at all.
        return if (tid > 0 && (type == "MOVIE" || type == "SERIES"))
            // The synthetic title carries the record's flags so get() can fall back to them when
            // no override exists for that id.
            JSONObject().put("id", tid).put("type", type)
                .put(FAVORITE, c.optBoolean(FAVORITE))
                .put(PENDING, c.optBoolean(PENDING))
                .put(WATCHED, c.optBoolean(WATCHED))
        else null
    }

    /** Pinta las pastillas según las flags y oculta la fila si no aplica ninguna. */
    fun paint(row: LinearLayout, data: JSONObject?) {
        val t = flagTitle(data)
        var any = false
        for (i in 0 until row.childCount) {
            val chip = row.getChildAt(i)
            // Each chip's tag is the flag key set in iconRow(), so the tag is what selects the
            // flag to read.
            val on = t != null && get(t, chip.tag as String)
            chip.visibility = if (on) View.VISIBLE else View.GONE
            if (on) any = true
        }
        // The whole row is hidden when no chip is on, so an empty row takes no space on the card.
        row.visibility = if (any) View.VISIBLE else View.GONE
    }

    private const val HEART = "heart"
    private const val BOOKMARK = "bookmark"
    private const val CHECK = "check"

    private fun icon(ctx: Context, kind: String, bg: Int, stroke: Boolean): LayerDrawable {
        val path = Path()
        when (kind) {
            HEART -> {
                path.moveTo(12f, 21f)
                path.cubicTo(12f, 21f, 4.5f, 16.4f, 2.4f, 11.8f)
                path.cubicTo(0.9f, 8.4f, 3.0f, 4.5f, 6.8f, 4.5f)
                path.cubicTo(8.9f, 4.5f, 10.4f, 5.7f, 11.2f, 7.0f)
                path.cubicTo(12.0f, 5.7f, 13.5f, 4.5f, 15.6f, 4.5f)
                path.cubicTo(19.4f, 4.5f, 21.5f, 8.4f, 20.0f, 11.8f)
                path.cubicTo(18.9f, 16.4f, 12.0f, 21f, 12.0f, 21f)
                path.close()
            }
            BOOKMARK -> {
                path.moveTo(6f, 3f); path.lineTo(18f, 3f); path.lineTo(18f, 21f)
                path.lineTo(12f, 16.5f); path.lineTo(6f, 21f); path.close()
            }
            else -> {
                path.moveTo(4.5f, 12.5f); path.lineTo(9.5f, 17.5f); path.lineTo(19.5f, 7f)
            }
        }
        val halo = ShapeDrawable(OvalShape()).apply { paint.color = Color.WHITE; paint.isAntiAlias = true }
        val badge = ShapeDrawable(OvalShape()).apply { paint.color = bg; paint.isAntiAlias = true }
        // Path coordinates are in a 24×24 box that PathShape scales to the glyph layer bounds.
        val glyph = ShapeDrawable(PathShape(path, 24f, 24f)).apply {
            paint.color = Color.WHITE; paint.isAntiAlias = true
            // Only the check is stroked; its path is open and would fill as an empty triangle-less
            // shape otherwise.
            if (stroke) {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
                paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
            }
        }
        // With 26dp chips, the badge is inset 2dp to leave a white ring, and the glyph 7dp,
        // leaving a 12dp glyph box.
        val ring = dp(ctx, 2)
        val inset = dp(ctx, 7)
        return LayerDrawable(arrayOf(halo, badge, glyph)).apply {
            setLayerInset(1, ring, ring, ring, ring)
            setLayerInset(2, inset, inset, inset, inset)
        }
    }
}
