/*
 * A fixed-size card view that creates its children once in init and is filled by bind for each
 * event, which suits reuse in a RecyclerView. bind paints a two-colour gradient from the event's
 * hue. It then shows either the two-team row or the single name label, and sets the top-left state
 * badge. The focus listener only toggles the white border overlay and scales the card. It does not
 * depend on bind.
 */
package com.brivovex.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.t
import org.json.JSONObject

/**
 * Tarjeta de un partido: local contra visitante con sus escudos (o el nombre único de un evento
 * sin visitante), sobre el color de la competición (`hue`), con el estado en directo o la hora
 * de inicio arriba. El foco se ve como en CardView: marco blanco y un poco más grande.
 */
class SportCardView(context: Context) : FrameLayout(context) {

    /**
     * The badge is one line with small padding. bind hides it when its text ends up empty.
     */
    private val state = label(context, "", 12f, Color.WHITE, true, 1)
    private val teams = rowLayout(context)
    /**
     * The 52 passed here matches the 52dp square that side() gives each crest.
     */
    private val homeCrest = CrestView(context, 52)
    private val awayCrest = CrestView(context, 52)
    /**
     * Team names wrap to at most 2 lines; the single event name allows 3.
     */
    private val homeName = label(context, "", 13f, Color.WHITE, true, 2)
    private val awayName = label(context, "", 13f, Color.WHITE, true, 2)
    private val single = label(context, "", 19f, Color.WHITE, true, 3)
    /**
     * It is added last, so it draws above all other children.
     */
    private val focusBorder = View(context)

    init {
        isFocusable = true
        isClickable = true
        // The card sets its own RecyclerView layout params of 284×160dp with 7dp and 8dp margins,
        // so the adapter does not have to.
        layoutParams = RecyclerView.LayoutParams(dp(context, 284), dp(context, 160)).apply {
            setMargins(dp(context, 7), dp(context, 8), dp(context, 7), dp(context, 8))
        }
        // Children are clipped to the background's outline, which bind makes a gradient with 8dp
        // corners.
        clipToOutline = true

        state.setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3))
        addView(state, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START)
            .apply { setMargins(dp(context, 10), dp(context, 10), 0, 0) })

        teams.gravity = Gravity.CENTER
        // Each team column is 110dp wide. Two of them plus "vs" with 4dp margins on each side fit
        // inside the 284dp card.
        teams.addView(side(homeCrest, homeName), LinearLayout.LayoutParams(dp(context, 110), ViewGroup.LayoutParams.WRAP_CONTENT))
        teams.addView(label(context, "vs", 14f, Color.parseColor("#CCFFFFFF"), true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(dp(context, 4), 0, dp(context, 4), 0) })
        teams.addView(side(awayCrest, awayName), LinearLayout.LayoutParams(dp(context, 110), ViewGroup.LayoutParams.WRAP_CONTENT))
        // The 16dp top margin moves the centred team row down, away from the badge.
        addView(teams, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { topMargin = dp(context, 16) })

        single.gravity = Gravity.CENTER
        addView(single, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            .apply { setMargins(dp(context, 16), dp(context, 20), dp(context, 16), 0) })

        // The 8dp corner matches the gradient's corner radius, so the frame follows the card's
        // edge.
        focusBorder.background = roundRect(Color.TRANSPARENT, dp(context, 8), Color.WHITE, dp(context, 3))
        focusBorder.visibility = INVISIBLE
        addView(focusBorder, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        onFocusChangeListener = OnFocusChangeListener { _, focused ->
            focusBorder.visibility = if (focused) VISIBLE else INVISIBLE
            // Focus grows the card to 1.06 times its size over 120ms; losing focus animates back
            // to 1.
            val s = if (focused) 1.06f else 1f
            animate().scaleX(s).scaleY(s).setDuration(120).start()
        }
    }

    /** Columna de un equipo: escudo y, debajo, su nombre. */
    private fun side(crest: CrestView, name: TextView) = column(context).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        name.gravity = Gravity.CENTER_HORIZONTAL
        addView(crest, LinearLayout.LayoutParams(dp(context, 52), dp(context, 52)))
        addView(name, matchWidth().apply { topMargin = dp(context, 6) })
    }

    /** [event]: un partido de /sports con el `hue` de su competición. */
    fun bind(event: JSONObject) {
        // Same competition colouring as the dice cards: the hue and the hue 50 degrees on.
        val h = event.optInt("hue").toFloat()
        // For hue 200, the colours are HSV(200, 0.75, 0.55) then HSV(250, 0.80, 0.28). For hue
        // 340, the second hue wraps to 30. A missing hue reads as 0.
        background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(
            Color.HSVToColor(floatArrayOf(h, 0.75f, 0.55f)),
            Color.HSVToColor(floatArrayOf((h + 50) % 360, 0.80f, 0.28f)))).apply {
            cornerRadius = dp(context, 8).toFloat()
        }

        // home is used either as the home team name or as the whole label of a single-name event.
        val home = event.optString("home")
        // A null or missing away marks a single-name event, such as a race.
        val pair = !event.isNull("away")
        // Both visibilities are set on every bind, so a reused card never keeps the previous
        // event's layout.
        teams.visibility = if (pair) VISIBLE else GONE
        single.visibility = if (pair) GONE else VISIBLE
        if (pair) {
            val away = event.optString("away")
            homeName.text = home
            awayName.text = away
            homeCrest.bind(home, event.str("home_crest"))
            awayCrest.bind(away, event.str("away_crest"))
        } else single.text = home

        // A missing live field reads as false, which leads to the kickoff-time branch.
        val live = event.optBoolean("live")
        // The two broadcast checks come before the plain live case. A live event whose broadcast
        // is neither "delayed" nor "live" shows "EN EMISIÓN".
        state.text = when {
            live && event.optString("broadcast") == "delayed" -> "● " + t("EN DIFERIDO")
            live && event.optString("broadcast") == "live" -> "● " + t("EN DIRECTO")
            live -> "● " + t("EN EMISIÓN")
            else -> SportsText.whenText(SportsText.kickoff(event))
        }
        // Live events get a solid red badge; others get a semi-transparent black one.
        state.background = roundRect(if (live) Color.parseColor("#DC2626") else 0x99000000.toInt(), dp(context, 4))
        // This is checked after the text is set, so an empty text hides the badge instead of
        // showing an empty pill.
        state.visibility = if (state.text.isEmpty()) GONE else VISIBLE
    }
}
