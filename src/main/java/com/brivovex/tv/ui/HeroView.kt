/*
 * Shows one title at a time from a fixed list as a full-bleed backdrop under two gradient scrims,
 * with text details, play and info buttons, and a row of page dots. Every page change goes through
 * show, which wraps the index, rebinds all views, rebuilds the dots and restarts the 9-second
 * advance timer through schedule. onInterceptTouchEvent and onTouchEvent share downX, downY and
 * swiping to tell a swipe from a tap. Key listeners on the buttons turn left and right presses
 * into page changes. The timer runs only while the view is attached to a window.
 */
package com.brivovex.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.tv.api.str
import com.brivovex.tv.api.strings
import com.brivovex.tv.i18n.t
import org.json.JSONObject

/**
 * Carrusel del inicio: autoavance cada 9 s, puntos de paginación y desplazamiento con el
 * dedo o con ←/→ del mando (los botones delegan ←/→ al carrusel).
 */
class HeroView(
    context: Context,
    private val titles: List<JSONObject>,
    private val onPlay: (JSONObject) -> Unit,
    private val onOpen: (JSONObject) -> Unit
) : FrameLayout(context) {

    private val image = ImageView(context)
    private val name = label(context, "", 30f, Theme.accent, true, maxLines = 2)
    private val meta = label(context, "", 14f, Color.parseColor("#D5D5D5"), maxLines = 1)
    private val genres = label(context, "", 14f, Theme.accent, true, maxLines = 1)
    private val overview = label(context, "", 14f, Color.parseColor("#E3E3E3"), maxLines = 2)
    private val dots = rowLayout(context)
    /**
     * Both buttons read index at click time, so they act on the page currently shown. getOrNull
     * skips the callback when the list is empty.
     */
    private val play = button(context, t("▶  Reproducir"), primary = true) { titles.getOrNull(index)?.let(onPlay) }
    private val info = button(context, t("Más información"), primary = false) { titles.getOrNull(index)?.let(onOpen) }

    private var index = 0
    private var downX = 0f
    private var downY = 0f
    private var swiping = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending advance before a new one
     * is posted.
     */
    private val advance = Runnable { show(index + 1) }

    init {
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(image, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        View(context).apply {
            // The horizontal scrim goes from the theme background through translucent black to
            // transparent, darkening the start side where the text column sits.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Theme.bg, Color.parseColor("#BF000000"), Color.TRANSPARENT))
        }.also { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        View(context).apply {
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Theme.bg, Color.TRANSPARENT))
        }.also { addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 150), Gravity.BOTTOM)) }

        column(context).apply {
            addView(name, wrap())
            addView(meta, wrap().apply { topMargin = dp(context, 6) }); addView(genres, wrap().apply { topMargin = dp(context, 4) })
            addView(overview, wrap().apply { topMargin = dp(context, 6) })
            addView(rowLayout(context).apply {
                addView(play, wrap())
                addView(info, wrap().apply { leftMargin = dp(context, 12) })
                // Botones en una sola línea y con el mismo alto.
                play.setSingleLine(true)
                info.setSingleLine(true)
                minimumHeight = dp(context, 46)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 46)).apply { topMargin = dp(context, 12) })
        }.also { addView(it, LayoutParams(dp(context, 560), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply {
            setMargins(dp(context, 48), dp(context, 8), 0, dp(context, 20))
        }) }
        addView(dots, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(context, 48), dp(context, 30)) })

        // ←/→ del mando también recorren el hero.
        play.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_LEFT && titles.size > 1) { show(index - 1); true } else false
        }
        // play only handles left and info only handles right, so right from play and left from
        // info still move focus between the buttons. With a single title, both listeners return
        // false.
        info.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_RIGHT && titles.size > 1) { show(index + 1); true } else false
        }
        // During init the view is not yet attached, so schedule posts nothing here;
        // onAttachedToWindow starts the timer.
        show(0)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; swiping = false }
            // Gesto horizontal decidido: se lo queda el hero y el padre deja de interceptarlo.
            MotionEvent.ACTION_MOVE -> if (titles.size > 1) {
                val dx = ev.x - downX
                // A swipe is recognised once horizontal travel exceeds twice the touch slop and is
                // larger than the vertical travel. For example, a slop of 8 px needs more than 16
                // px sideways.
                if (Math.abs(dx) > slop * 2 && Math.abs(dx) > Math.abs(ev.y - downY)) {
                    swiping = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
        }
        // Returning true takes the remaining events away from the child buttons and sends them to
        // onTouchEvent.
        return swiping
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // With a single title this returns false, so the view gets no further events for that
            // gesture and a tap does not open the title.
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; return titles.size > 1 }
            MotionEvent.ACTION_CANCEL -> swiping = false
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                // A page change needs more than 50 units of mostly horizontal travel. A negative
                // dx means the finger moved left, so dx = -120 goes to index + 1.
                if (titles.size > 1 && Math.abs(dx) > dp(context, 50) && Math.abs(dx) > Math.abs(ev.y - downY)) {
                    show(if (dx < 0) index + 1 else index - 1)   // swipe real, no un toque
                } else if (!swiping) {
                    // Toque limpio SOBRE el hero (no sobre un botón — esos ya se lo comen):
                    // abre la ficha. El desliz no, claro.
                    titles.getOrNull(index)?.let(onOpen)
                }
                // If the movement was flagged as swiping but stayed under the page-change
                // distance, nothing happens.
                swiping = false
            }
        }
        return true
    }

    /** Apunta el foco hacia ABAJO de ambos botones a una vista concreta. */
    fun setDownTarget(target: View) {
        // nextFocusDownId needs a real id, so a target without one is given a generated id first.
        if (target.id == View.NO_ID) target.id = View.generateViewId()
        play.nextFocusDownId = target.id
        info.nextFocusDownId = target.id
    }

    fun firstFocus(): View = play

    private fun show(i: Int) {
        if (titles.isEmpty()) return
        // The double modulo wraps in both directions. With 3 titles, i = -1 gives ((-1 % 3) + 3) %
        // 3 = 2, and i = 3 gives 0.
        index = ((i % titles.size) + titles.size) % titles.size
        val c = titles[index]
        // Uses the backdrop when present and otherwise the poster.
        image.loadUrl(c.str("backdrop_url") ?: c.str("poster_url"))
        name.text = c.optString("title").uppercase()
        // A null or absent season_count counts as 0, which drops the seasons part below.
        val seasons = if (c.isNull("season_count")) 0 else c.optInt("season_count")
        // listOfNotNull removes missing parts before joining, so a film with no year, rating,
        // seasons or quality shows only its type label.
        meta.text = listOfNotNull(
            if (c.isNull("year")) null else c.optInt("year").toString(),
            if (c.optString("type") == "SERIES") t("Serie") else t("Película"),
            if (seasons > 0) if (seasons == 1) t("1 temporada") else t("{n} temporadas", "n" to seasons) else null,
            if (c.isNull("rating")) null else "★ ${c.optDouble("rating")}",
            c.str("quality")).joinToString("  •  ")
        // Shows at most four genres.
        genres.text = c.optJSONArray("genres").strings().take(4).joinToString(" · ")
        overview.text = c.str("overview").orEmpty()
        // Dots are rebuilt on every page change, and only the current index is drawn in the accent
        // colour.
        dots.removeAllViews()
        if (titles.size > 1) repeat(titles.size) { n ->
            View(context).apply {
                background = roundRect(if (n == index) Theme.accent else Color.parseColor("#59FFFFFF"), dp(context, 2))
            }.also { dots.addView(it, LinearLayout.LayoutParams(dp(context, 26), dp(context, 4)).apply { leftMargin = dp(context, 8) }) }
        }
        // Rescheduling here means any swipe or key press restarts the full 9-second countdown.
        schedule()
    }

    private fun schedule() {
        // Removing first ensures at most one advance is pending at a time.
        removeCallbacks(advance)
        if (titles.size > 1 && isAttachedToWindow) postDelayed(advance, 9_000)   // autoavance cada 9 s
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); schedule() }
    /**
     * Dropping the pending advance stops a detached carousel from changing pages. Reattaching
     * restarts it through onAttachedToWindow.
     */
    override fun onDetachedFromWindow() { removeCallbacks(advance); super.onDetachedFromWindow() }
}
