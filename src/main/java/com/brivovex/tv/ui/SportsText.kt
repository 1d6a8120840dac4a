package com.brivovex.tv.ui

import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Textos de hora de los partidos. */
object SportsText {

    /**
     * Hora de inicio del partido (campo `kickoff`, "yyyy-MM-ddTHH:mm:ss"; solo cuentan los 19
     * primeros caracteres, en la zona del dispositivo) en ms; null si falta o no se lee.
     */
    fun kickoff(event: JSONObject): Long? = try {
        if (event.isNull("kickoff")) null
        else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(event.getString("kickoff").take(19))?.time
    } catch (e: Exception) {
        null
    }

    /**
     * "hoy 21:00", "mañana 18:30"; otro día, día de la semana, fecha y hora ("sáb 14 jun 18:30")
     * en el idioma de la app. Vacío sin hora. [now] es el momento de referencia.
     */
    fun whenText(time: Long?, now: Long = System.currentTimeMillis()): String {
        if (time == null) return ""
        val hour = SimpleDateFormat("HH:mm", I18n.locale()).format(time)
        val day = startOfDay(time)
        val today = startOfDay(now)
        val tomorrow = Calendar.getInstance().apply { timeInMillis = today; add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        return when (day) {
            today -> t("hoy {time}", "time" to hour)
            tomorrow -> t("mañana {time}", "time" to hour)
            else -> SimpleDateFormat("EEE d MMM HH:mm", I18n.locale()).format(time)
        }
    }

    /** Medianoche (zona del dispositivo) del día de [ms]. */
    private fun startOfDay(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
