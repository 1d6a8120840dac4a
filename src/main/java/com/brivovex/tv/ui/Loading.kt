package com.brivovex.tv.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Grilla de placeholders "fantasma" para el estado de carga: 3 filas de 7 cards
 * (150x220, gap 16, padding lateral 48, padding superior 24). Cada card pulsa en
 * opacidad escalada por [dim], con un retardo escalonado (90ms por card + 160ms por fila).
 */
fun Context.ghostRows(animators: MutableList<ValueAnimator>, dim: Float = 1f): View {
    // Padding matches the grid layout: 48 dp on the left, 24 dp on top, none on the right or
    // bottom.
    val container = column().apply { setPadding(dp(48), dp(24), 0, 0) }
    repeat(3) { row ->
        container.addView(View(this).apply {
            background = roundRect(Theme.surface2, dp(6))
        }, LinearLayout.LayoutParams(dp(220), dp(18)).apply {
            // Every row except the first is pushed down 26 dp below the previous card row.
            topMargin = if (row == 0) 0 else dp(26)
        })
        container.addView(rowLayout().apply {
            repeat(7) { col ->
                val cell = View(this@ghostRows).apply {
                    background = roundRect(Theme.surface2, dp(10))
                }
                addView(cell, LinearLayout.LayoutParams(dp(150), dp(220)).apply { rightMargin = dp(16) })
                // Alpha goes 0.35 to 0.8 and back, both scaled by dim; dim 0.5 gives a 0.175 to
                // 0.4 pulse.
                animators += ObjectAnimator.ofFloat(cell, "alpha", 0.35f * dim, 0.8f * dim, 0.35f * dim).apply {
                    // The delay grows 90 ms per column and 160 ms per row, so the last card (row
                    // 2, col 6) starts 860 ms after the first. Animators are only created here;
                    // the caller starts and cancels them.
                    duration = 1600; startDelay = (col * 90 + row * 160).toLong(); repeatCount = ValueAnimator.INFINITE
                }
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }
    return container
}

/**
 * Logo de la marca (drawable "logo"); si no existe cae a la marca en texto.
 * Pulsa suavemente en escala.
 */
fun Context.brandLogo(animators: MutableList<ValueAnimator>): View {
    // A lookup by name returns 0 when no drawable named "logo" exists, which triggers the text
    // fallback.
    val id = resources.getIdentifier("logo", "drawable", packageName)
    val logo = if (id != 0) ImageView(this).apply {
        setImageResource(id); adjustViewBounds = true
    } else label("BrivoVex", 28f, Color.WHITE, true)
    // scaleX and scaleY use the same duration and values, so if they start together the logo grows
    // up to 7% without distortion.
    animators += ObjectAnimator.ofFloat(logo, "scaleX", 1f, 1.07f, 1f).apply {
        duration = 1800; repeatCount = ValueAnimator.INFINITE
    }
    animators += ObjectAnimator.ofFloat(logo, "scaleY", 1f, 1.07f, 1f).apply {
        duration = 1800; repeatCount = ValueAnimator.INFINITE
    }
    return logo
}

/** Panel oscuro redondeado con el borde del tema. */
fun brandBannerBackground(context: Context): GradientDrawable =
    roundRect(Color.parseColor("#D90C0A14"), context.dp(18), Theme.border, context.dp(1))
