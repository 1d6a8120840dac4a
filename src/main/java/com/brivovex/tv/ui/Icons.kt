/*
 * Converts compact shape specs drawn on a 24-unit grid into Android Paths and draws them as a
 * Drawable scaled to any size. drawable(name) calls shapes(name), which parses each spec once and
 * caches the result by name. The returned IconDrawable then draws every cached Path with either
 * its stroke paint or its fill paint. Names not in ICONS fall back to the "home" shapes.
 */
package com.brivovex.tv.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Iconos vectoriales: cada icono es una lista de paths SVG en viewBox 24 con trazo
 * round/round. Se rasterizan a Drawable y se pueden teñir en vivo.
 */
object Icons {

    // path SVG. Prefijos: "O cx cy r" = círculo, "R x y w h r" = rect redondeado.
    // De lo contrario es un path (M/L/H/V/C/Z). "F " = rellenar en vez de trazar.
    private val ICONS: Map<String, List<String>> = mapOf(
        "home"      to listOf("M3 11 L12 4 L21 11", "M5 10 V20 H10 V14 H14 V20 H19 V10"),
        "live"      to listOf("R2.5 6 19 13 2", "M8 2.5 L12 6 L16 2.5"),
        "movies"    to listOf("R3 3 18 18 2", "M7 3 V21 M17 3 V21 M3 8 H7 M3 12 H21 M3 16 H7 M17 8 H21 M17 16 H21"),
        "series"    to listOf("R2.5 7 19 13 2", "M6 4 H18 M8 1.5 H16", "F M10 11 L14.5 13.5 L10 16 Z"),
        "sports"    to listOf("O12 12 9", "M12 7.5 L16 10.4 L14.5 15.1 L9.5 15.1 L8 10.4 Z", "M12 3 V7.5 M3.6 9.4 L8 10.4 M20.4 9.4 L16 10.4 M7 19.3 L9.5 15.1 M17 19.3 L14.5 15.1"),
        "radio"     to listOf("R2.5 8 19 12 2", "M6 8 L17 3.5", "O15.5 14 3", "M6 12 H10 M6 15 H10"),
        "continue"  to listOf("O12 12 9", "F M10 8.5 V15.5 L15.5 12 Z"),
        "recent"    to listOf("O12 12 9", "M12 7 V12 L15 14"),
        "pending"   to listOf("M6 3 H18 V21 L12 17 L6 21 Z"),
        "favorites" to listOf("M12 20.5 C12 20.5 4.5 15.9 4.5 10.3 C4.5 7.9 6.4 6 8.8 6 C10.2 6 11.4 6.7 12 7.8 C12.6 6.7 13.8 6 15.2 6 C17.6 6 19.5 7.9 19.5 10.3 C19.5 15.9 12 20.5 12 20.5 Z"),
        "contact"   to listOf("R3 5 18 14 2", "M3.5 6.5 L12 13 L20.5 6.5"),
        "settings"  to listOf("O12 12 3", "O12 12 7", "M12 2.5 V5 M12 19 V21.5 M2.5 12 H5 M19 12 H21.5 M5.3 5.3 L7.1 7.1 M16.9 16.9 L18.7 18.7 M5.3 18.7 L7.1 16.9 M16.9 7.1 L18.7 5.3"),
        "refresh"   to listOf("M19 12 C19 15.9 15.9 19 12 19 C8.1 19 5 15.9 5 12 C5 8.1 8.1 5 12 5 C14.2 5 16.1 6 17.4 7.6", "M18 3.5 V8 H13.5"),
        "bell"      to listOf("M18 16 V11 C18 7.7 15.3 5 12 5 C8.7 5 6 7.7 6 11 V16 L4 18 H20 Z", "M10 20.5 C10.4 21.4 11.1 22 12 22 C12.9 22 13.6 21.4 14 20.5"),
        "user"      to listOf("O12 8 4", "M4 21 C4 16.6 7.6 14 12 14 C16.4 14 20 16.6 20 21"),
        "search"    to listOf("O11 11 7", "M20 20 L16 16"),
        "star"      to listOf("M12 3.5 L14.6 8.9 L20.5 9.7 L16.2 13.8 L17.2 19.6 L12 16.8 L6.8 19.6 L7.8 13.8 L3.5 9.7 L9.4 8.9 Z"),
        "star_on"   to listOf("F M12 3.5 L14.6 8.9 L20.5 9.7 L16.2 13.8 L17.2 19.6 L12 16.8 L6.8 19.6 L7.8 13.8 L3.5 9.7 L9.4 8.9 Z"),
        "play"      to listOf("F M7 4.5 V19.5 L19.5 12 Z"),
        "pause"     to listOf("F M6 4.5 H10 V19.5 H6 Z", "F M14 4.5 H18 V19.5 H14 Z"),
        "close"     to listOf("M6 6 L18 18 M18 6 L6 18"),
    )

    /** Path parseado + modo. */
    private class Shape(val path: Path, val fill: Boolean)

    /**
     * Keyed by the requested name, so an unknown name caches the "home" shapes under that name.
     * Parsed Paths are shared by every drawable of the same name.
     */
    private val cache = HashMap<String, List<Shape>>()

    private fun shapes(name: String): List<Shape> = cache.getOrPut(name) {
        (ICONS[name] ?: ICONS.getValue("home")).map { parse(it) }
    }

    /**
     * The first character picks the primitive: O is a circle, R is a rounded rect, anything else
     * is a command path. An optional leading "F " marks the shape as filled.
     */
    private fun parse(spec: String): Shape {
        var s = spec.trim()
        val fill = s.startsWith("F ")
        // The prefix is removed before dispatch so that s[0] is the primitive letter.
        if (fill) s = s.substring(2).trim()
        val p = Path()
        when (s[0]) {
            'O' -> {
                // For example, "O12 12 9" becomes a circle centred at (12,12) with radius 9.
                val n = nums(s.substring(1)); p.addCircle(n[0], n[1], n[2], Path.Direction.CW)
            }
            'R' -> {
                val n = nums(s.substring(1))
                // Width and height are added to the origin, so "R2.5 6 19 13 2" gives RectF(2.5,
                // 6, 21.5, 19) with corner radius 2.
                p.addRoundRect(RectF(n[0], n[1], n[0] + n[2], n[1] + n[3]), n[4], n[4], Path.Direction.CW)
            }
            else -> {
                // Only upper-case M, L, H, V, C and Z become command tokens, and decimal numbers
                // become number tokens. Spaces and any other characters are skipped.
                val tokens = Regex("[MLHVCZ]|-?\\d*\\.?\\d+").findAll(s).map { it.value }.toList()
                // x and y keep the current point, because H reuses y and V reuses x.
                var i = 0; var cmd = 'M'; var x = 0f; var y = 0f
                fun next() = tokens[i++].toFloat()
                while (i < tokens.size) {
                    val tk = tokens[i]
                    // A bare number repeats the current command. After M the command becomes L, so
                    // extra coordinate pairs draw lines. Z closes the subpath and reads no
                    // numbers.
                    if (tk.length == 1 && tk[0].isLetter()) { cmd = tk[0]; i++; if (cmd == 'Z') { p.close(); continue } }
                    // For example, "M5 10 V20 H10" runs moveTo(5,10), then lineTo(5,20), then
                    // lineTo(10,20).
                    when (cmd) {
                        'M' -> { x = next(); y = next(); p.moveTo(x, y); cmd = 'L' }
                        'L' -> { x = next(); y = next(); p.lineTo(x, y) }
                        'H' -> { x = next(); p.lineTo(x, y) }
                        'V' -> { y = next(); p.lineTo(x, y) }
                        'C' -> { val x1 = next(); val y1 = next(); val x2 = next(); val y2 = next(); x = next(); y = next(); p.cubicTo(x1, y1, x2, y2, x, y) }
                        else -> i++
                    }
                }
            }
        }
        return Shape(p, fill)
    }

    /**
     * Splits on runs of whitespace or commas, so "12 12 9" gives [12, 12, 9]. A malformed number
     * makes toFloat throw.
     */
    private fun nums(s: String): List<Float> =
        s.trim().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }.map { it.toFloat() }

    /** Rasteriza el icono a [sizePx]px, trazado en [color]. */
    fun drawable(name: String, color: Int, sizePx: Int): IconDrawable =
        IconDrawable(shapes(name), color, sizePx)

    /**
     * The shapes list is typed as Any, but draw casts each element to Shape, so only Shape
     * instances may be passed in.
     */
    class IconDrawable(private val shapes: List<Any>, color: Int, private val size: Int) : Drawable() {
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; this.color = color
        }
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; this.color = color }

        /** Color del trazo/relleno; al cambiarlo se redibuja. */
        var color: Int = color
            set(value) { field = value; stroke.color = value; fillPaint.color = value; invalidateSelf() }

        // The intrinsic size only reports sizePx to layouts. draw scales to the actual bounds.
        override fun getIntrinsicWidth() = size
        override fun getIntrinsicHeight() = size
        override fun draw(canvas: Canvas) {
            val b = bounds
            // The icon is fitted to the shorter side and centred. For bounds of 48x36, s = 1.5,
            // the icon covers 36x36, and the x offset is (48-36)/2 = 6.
            val s = minOf(b.width(), b.height()) / 24f
            canvas.save()
            canvas.translate(
                b.left + (b.width() - 24f * s) / 2f,
                b.top + (b.height() - 24f * s) / 2f
            )
            canvas.scale(s, s)
            // The width is set in grid units and is scaled with the canvas, so at s = 1.5 the
            // stroke is 2.7px.
            stroke.strokeWidth = 1.8f
            for (sh in shapes) {
                val shape = sh as Shape
                canvas.drawPath(shape.path, if (shape.fill) fillPaint else stroke)
            }
            // Restoring the canvas undoes the translate and scale before the caller draws anything
            // else.
            canvas.restore()
        }
        // Alpha is applied to both paints so that stroked and filled parts fade together.
        override fun setAlpha(alpha: Int) { stroke.alpha = alpha; fillPaint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            stroke.colorFilter = colorFilter; fillPaint.colorFilter = colorFilter; invalidateSelf()
        }
        // The drawable always reports itself as translucent, because the icon strokes leave
        // transparent pixels.
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
