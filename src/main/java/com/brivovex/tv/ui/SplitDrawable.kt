package com.brivovex.tv.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Two-tone fill split by a slanted edge: the left color covers the left part,
 * the right color the rest.
 */
class SplitDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var left: Int = Color.DKGRAY
    private var right: Int = Color.GRAY
    /** The alpha set from outside; each color assignment below resets the paint's, so it is kept here. */
    private var fade = 255

    fun set(l: Int, r: Int) {
        left = l
        right = r
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width().toFloat(); val h = b.height().toFloat()
        // The whole bounds get the right color first, then the left polygon is painted over it.
        paint.color = right
        paint.alpha = Color.alpha(right) * fade / 255
        canvas.drawRect(b.left.toFloat(), b.top.toFloat(), b.right.toFloat(), b.bottom.toFloat(), paint)
        paint.color = left
        paint.alpha = Color.alpha(left) * fade / 255
        val cut = Path().apply {
            moveTo(b.left.toFloat(), b.top.toFloat())
            // The edge slants from 56% of the width at the top to 46% at the bottom; at 200 px
            // wide that is x=112 down to x=92.
            lineTo(b.left + w * 0.56f, b.top.toFloat())
            lineTo(b.left + w * 0.46f, b.top + h)
            lineTo(b.left.toFloat(), b.top + h)
            close()
        }
        canvas.drawPath(cut, paint)
    }

    override fun setAlpha(alpha: Int) { fade = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = if (fade == 255) PixelFormat.OPAQUE else PixelFormat.TRANSLUCENT
}
