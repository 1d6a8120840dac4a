/*
 * Draws a team crest on top of a circular initials badge in one frame, with the badge slot 8
 * smaller than the crest slot. The badge stays visible until a crest load hides it. bind can be
 * called repeatedly on the same view, so each call first restores the badge and clears any earlier
 * image.
 */
package com.brivovex.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import coil.util.CoilUtils

/** Escudo de equipo: las iniciales quedan debajo como respaldo y se ocultan cuando el escudo carga. */
class CrestView(context: Context, sizeDp: Int) : FrameLayout(context) {
    private val initials = label(context, "", 17f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#33FFFFFF")); setStroke(dp(context, 1), Color.parseColor("#66FFFFFF")) }
    }
    private val crest = ImageView(context)

    init {
        val size = dp(context, sizeDp)
        addView(initials, LayoutParams(dp(context, sizeDp - 8), dp(context, sizeDp - 8), Gravity.CENTER))
        crest.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(crest, LayoutParams(size, size, Gravity.CENTER))
    }

    fun bind(team: String, crestUrl: String?) {
        initials.text = teamInitials(team)
        initials.visibility = View.VISIBLE
        // Disposing the earlier request and clearing the drawable keeps a previous team's crest
        // from appearing, or from hiding the new initials, after a rebind.
        CoilUtils.dispose(crest); crest.setImageDrawable(null)
        // With a null URL no load starts, so only the initials remain.
        crestUrl?.let { crest.loadAny(it) { initials.visibility = View.GONE } }
    }
}
