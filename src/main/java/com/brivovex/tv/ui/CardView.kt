/*
 * Builds one catalog card view for a horizontal RecyclerView row. It is a fixed-size rounded frame
 * holding the image, badges, rank number, dice label, flag icons, progress bar and focus border.
 * The title and subtitle sit below the frame, except on WIDE cards, where the title is laid over
 * the image. The constructor fixes the layout once per CardKind, and bind then refills the same
 * views from a Card, so a recycled view must have every piece reset on each bind. The JSON behind
 * the card is kept so refreshFlags can repaint only the flag row later.
 */
package com.brivovex.tv.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import coil.util.CoilUtils
import org.json.JSONObject

/**
 * Tarjeta dibujada a mano: Coil carga el poster directamente en un ImageView de la CASA.
 * El foco se ve como un marco que aparece y crece un poco.
 */
class CardView(context: Context, private val kind: CardKind) : LinearLayout(context) {

    /**
     * Null until the first bind; refreshFlags passes whatever is stored here, so calling it before
     * bind passes null.
     */
    private var data: JSONObject? = null
    private val image = ImageView(context)
    private val name = context.label("", 14f, Color.WHITE, bold = true, maxLines = 2)
    private val sub = context.label("", 12f, Theme.muted, maxLines = 1)
    private val quality = context.tag("")
    private val lang = context.tag("", true)
    private val rank = context.label("", 54f, Color.WHITE, bold = true)
    private val bar = View(context)
    private val barTrack = FrameLayout(context)
    private val frame = FrameLayout(context)
    private val focusBorder = View(context)
    // Fila de íconos que pinta TitleFlags.
    private val flags = TitleFlags.iconRow(context)
    // Dado para las tarjetas marcadas con "dice".
    private val dice = context.label("🎲", 46f, Color.WHITE)

    init {
        orientation = VERTICAL
        isFocusable = true
        isClickable = true
        // Size in dp by kind: WIDE frames are 284 by 160, every other kind 150 by 225; w is also
        // the width bind uses to size the progress bar.
        val w = context.dp(if (kind == CardKind.WIDE) 284 else 150)
        val h = context.dp(if (kind == CardKind.WIDE) 160 else 225)
        // RecyclerView.LayoutParams because the card is an item of the horizontal list built by
        // cardRow; height wraps so the text below the frame adds to it.
        layoutParams = RecyclerView.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(context.dp(7), context.dp(8), context.dp(7), context.dp(8))
        }

        // Imagen que llena el marco (CROP) y queda recortada redondeada por frame.
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        frame.background = roundRect(Theme.surface2, context.dp(8))
        // Clipping to the outline of the rounded background keeps the cropped image and every
        // overlay inside the rounded corners.
        frame.clipToOutline = true
        frame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (kind == CardKind.WIDE) {
            // Degradé de abajo hacia arriba para que el título se lea sobre la imagen.
            val shade = View(context)
            shade.background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(Color.parseColor("#D9000000"), Color.TRANSPARENT))
            frame.addView(shade, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(80), Gravity.BOTTOM))
            // On WIDE cards the title sits inside the frame over the gradient, so it is cut to one
            // line; other kinds add it below the frame further down.
            name.maxLines = 1
            frame.addView(name, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                .apply { setMargins(context.dp(10), 0, context.dp(10), context.dp(10)) })
        }

        // Tags arriba (calidad a la derecha, idioma a la izquierda) y posición abajo a la izquierda.
        frame.addView(quality, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP)
            .apply { setMargins(0, context.dp(6), context.dp(6), 0) })
        frame.addView(lang, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP)
            .apply { setMargins(context.dp(6), context.dp(6), 0, 0) })
        // Only RANKED cards get the large rank number in the frame; bind sets its text for every
        // kind, but only here is it added to the layout.
        if (kind == CardKind.RANKED) {
            rank.setShadowLayer(8f, 0f, 2f, Color.BLACK)
            frame.addView(rank, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.BOTTOM)
                .apply { setMargins(context.dp(8), 0, 0, 0) })
        }
        // Dado centrado, oculto hasta que bind lo muestra.
        dice.visibility = GONE
        // On WIDE cards the dice is lifted 18dp so it stays clear of the title at the bottom.
        frame.addView(dice, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            .apply { bottomMargin = context.dp(if (kind == CardKind.WIDE) 18 else 0) })
        // Flags abajo a la derecha; en las WIDE el título va abajo, así que quedan arriba a la izquierda.
        frame.addView(flags,
            if (kind == CardKind.WIDE)
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP)
                    .apply { setMargins(context.dp(2), context.dp(30), 0, 0) }
            else
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM)
                    .apply { setMargins(0, 0, context.dp(6), context.dp(8)) })
        // Barrita de progreso (Continuar viendo).
        bar.setBackgroundColor(Theme.accent)
        barTrack.setBackgroundColor(Color.parseColor("#66FFFFFF"))
        // The bar starts at width 0; bind gives it a pixel width proportional to progress inside
        // the full-width track.
        barTrack.addView(bar, FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT))
        frame.addView(barTrack, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(4), Gravity.BOTTOM))

        // Marco de foco: borde blanco, oculto por defecto.
        focusBorder.background = roundRect(Color.TRANSPARENT, context.dp(8), Color.WHITE, context.dp(3))
        focusBorder.visibility = INVISIBLE
        // Added last so the border is drawn over the image and every other overlay in the frame.
        frame.addView(focusBorder, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // The frame gets the fixed w by h size; everything inside it is placed with gravity and
        // margins.
        addView(frame, LinearLayout.LayoutParams(w, h))
        if (kind != CardKind.WIDE) addView(name, matchWidth()
            .apply { topMargin = context.dp(6) })
        addView(sub, matchWidth()
            .apply { topMargin = context.dp(if (kind == CardKind.WIDE) 6 else 2) })

        // On focus the border appears and the whole card scales to 106% over 120 ms; losing focus
        // hides the border and scales back to 100%. cardRow turns off child clipping so the
        // enlarged card is not cut.
        onFocusChangeListener = OnFocusChangeListener { _, focused ->
            focusBorder.visibility = if (focused) VISIBLE else INVISIBLE
            val s = if (focused) 1.06f else 1f
            animate().scaleX(s).scaleY(s).setDuration(120).start()
        }
    }

    /** Redibuja SOLO la fila de flags. */
    fun refreshFlags() = TitleFlags.paint(flags, data)

    /** La tecla MENÚ del control dispara la acción de pulsación larga. */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent): Boolean {
        // MENU is handled only when the view is long-clickable; otherwise the key goes to the
        // default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_MENU && isLongClickable)
            return performLongClick()
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs for each reuse of a recycled view, so every overlay's text and visibility is set here
     * instead of being left from the previous card. The rank shows position + 1, so position 0
     * shows 1.
     */
    fun bind(card: Card, position: Int) {
        data = card.data
        TitleFlags.watch(this)
        // data must be set before this call so the flags are painted for the new card.
        refreshFlags()
        val isDice = card.data.optBoolean("dice")
        dice.visibility = if (isDice) VISIBLE else GONE
        if (isDice) {
            // Cancelling any pending image request on this view keeps an earlier load from
            // replacing the gradient when it finishes.
            CoilUtils.dispose(image)
            // The gradient runs from this hue to a darker one shifted by 50 degrees and wrapped
            // into 0..360. Hue 340 gives a second hue of 30, and a missing hue reads as 0, giving
            // 0 and 50.
            val h = card.data.optInt("hue").toFloat()
            image.setImageDrawable(android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.HSVToColor(floatArrayOf(h, 0.75f, 0.55f)),
                    Color.HSVToColor(floatArrayOf((h + 50) % 360, 0.80f, 0.28f)))))
        } else image.loadUrl(card.image)
        name.text = card.title
        sub.text = card.sub
        // Empty subtitles are hidden so they take no space under the frame.
        sub.visibility = if (card.sub.isEmpty()) View.GONE else View.VISIBLE
        quality.text = card.tag ?: ""
        quality.visibility = if (card.tag.isNullOrEmpty()) View.GONE else View.VISIBLE
        this.lang.text = card.lang ?: ""
        this.lang.visibility = if (card.lang.isNullOrEmpty()) View.GONE else View.VISIBLE
        rank.text = (position + 1).toString()
        // A progress of 0 or less hides the track. Above 0, the bar width is the card width times
        // progress, so 0.5 on a card 300 px wide gives 150 px.
        barTrack.visibility = if (card.progress > 0f) View.VISIBLE else View.GONE
        if (card.progress > 0f) {
            // Falls back to width 0 if the layout params are missing, which leaves the bar empty.
            val w = layoutParams?.width ?: 0
            bar.layoutParams = FrameLayout.LayoutParams((w * card.progress).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
