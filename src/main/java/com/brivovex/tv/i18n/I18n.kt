package com.brivovex.tv.i18n

import android.content.Context
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Idioma de la aplicación. Los textos del código están en español (idioma de origen); cada otro
 * idioma tiene una tabla en assets/i18n/CODIGO.json con el texto español como clave.
 */
object I18n {
    private const val PREFS = "i18n"
    private const val KEY = "lang"

    /** Idiomas que se pueden elegir: código y nombre en su propio idioma. */
    val LANGS = listOf("es" to "Español", "en" to "English")

    /** Idioma de la app → código de 3 letras del audio (como los lista SettingsScreen). */
    val AUDIO_FOR_LANG = mapOf("es" to "spa", "en" to "eng")

    /** Código del idioma actual ("es" si nunca se ha elegido otro). */
    @Volatile var lang = "es"
        private set

    @Volatile private var table: Map<String, String> = emptyMap()
    private var app: Context? = null

    /** Lo llama App al arrancar: recupera el idioma guardado y carga su tabla. */
    fun init(context: Context) {
        app = context.applicationContext
        lang = prefs()?.getString(KEY, null)?.ifEmpty { null } ?: "es"
        table = load(lang)
    }

    /** Cambia el idioma y lo guarda; quien llama reconstruye la actividad si hace falta. */
    fun setLang(code: String) {
        if (code.isEmpty()) return
        if (code != lang) {
            lang = code
            table = load(code)
        }
        prefs()?.edit()?.putString(KEY, code)?.apply()
    }

    fun locale(): Locale = Locale.forLanguageTag(lang)

    /** Fecha larga en el idioma de la app, p. ej. "3 de marzo de 2025" / "March 3, 2025". */
    fun date(epochMs: Long): String = DateFormat.getDateInstance(DateFormat.LONG, locale()).format(Date(epochMs))

    /** Nombre del país (código ISO de 2 letras) en el idioma de la app; el código si no se conoce. */
    fun countryName(iso2: String): String =
        Locale("", iso2.uppercase(Locale.ROOT)).getDisplayCountry(locale()).ifEmpty { iso2 }

    /** País del dispositivo (ISO de 2 letras, de la configuración regional del sistema); null si no hay. */
    fun deviceCountry(): String? = Locale.getDefault().country.takeIf { it.length == 2 }

    internal fun lookup(text: String): String = table[text] ?: text

    private fun prefs() = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Tabla del idioma desde los assets; vacía para el español o si no hay fichero. */
    private fun load(code: String): Map<String, String> {
        val ctx = app ?: return emptyMap()
        if (code == "es") return emptyMap()
        return try {
            val json = JSONObject(ctx.assets.open("i18n/$code.json").bufferedReader(Charsets.UTF_8).use { it.readText() })
            json.keys().asSequence().associateWith { json.getString(it) }.filterValues { it.isNotEmpty() }
        } catch (_: Exception) {
            emptyMap()
        }
    }
}

/**
 * El texto (en español) en el idioma de la app, con sus `{nombre}` rellenados. Un texto sin
 * traducción sale tal cual.
 */
fun t(text: String, vararg args: Pair<String, Any?>): String {
    var out = I18n.lookup(text)
    for ((name, value) in args) out = out.replace("{$name}", value.toString())
    return out
}

/** Marca un texto para traducir donde se declara y lo devuelve tal cual (se traduce luego con [t]). */
fun tk(text: String): String = text
