package com.brivovex.tv.ui

import com.brivovex.tv.i18n.I18n
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/** Segundos → "1:05:30" (con horas) o "4:05"; lo negativo cuenta como 0. */
fun clock(seconds: Int): String {
    val s = maxOf(0, seconds)
    val h = s / 3600
    val m = s % 3600 / 60
    val sec = s % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
    else String.format(Locale.ROOT, "%d:%02d", m, sec)
}

/**
 * Fecha ISO ("yyyy-MM-ddTHH:mm:ss…"; la hora y la zona no cambian el día, así que se leen solo
 * los 10 primeros caracteres) → fecha corta en el idioma de la app, p. ej. "3 mar 2025". Si no se
 * puede leer, el texto tal cual.
 */
fun String.shortDate(): String = try {
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(take(10))!!
    DateFormat.getDateInstance(DateFormat.MEDIUM, I18n.locale()).format(date)
} catch (e: Exception) {
    this
}
