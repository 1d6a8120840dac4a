package com.brivovex.tv.ui

/**
 * Colores de la app (ARGB). Tema oscuro: fondo casi negro, superficies algo más claras y un
 * acento violeta que se lee sobre el fondo y lleva texto blanco encima.
 */
object Theme {
    /** Fondo de las pantallas. */
    const val bg = 0xFF0B0A10.toInt()
    /** Paneles y tarjetas. */
    const val surface = 0xFF16141E.toInt()
    /** Superficie elevada: huecos de imagen, campos con foco. */
    const val surface2 = 0xFF221F2C.toInt()
    /** Bordes finos de paneles y separadores. */
    const val border = 0xFF2F2B3B.toInt()
    /** Texto principal. */
    const val text = 0xFFECEBF2.toInt()
    /** Texto secundario. */
    const val muted = 0xFF9A97A8.toInt()
    /** Color de la marca: botón principal, barras de progreso, destacados. */
    const val accent = 0xFF8B5CF6.toInt()
}
