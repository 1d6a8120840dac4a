package com.brivovex.tv.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.brivovex.tv.Device
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * JSON null and an empty string are both treated as absent.
 */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // Non-object entries are dropped, so list positions may not match array indexes.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    // Every index is kept, so the list size always equals the array length.
    return (0 until length()).map { optString(it) }
}

/**
 * Cliente del backend y estado de la sesión de este dispositivo: tokens, cuenta en uso, cuentas
 * guardadas (como mucho [MAX_ACCOUNTS]) y preferencias de la cuenta. Todo se guarda en
 * SharedPreferences ("api"); la dirección del servicio es la propiedad de sistema
 * `brivovex.api.url`.
 */
object Api {
    private const val MAX_ACCOUNTS = 5
    /** Claves del sobre de la cuenta (api-calls.md §16) que se guardan entre arranques. */
    private val KEPT = listOf("user", "preferences", "subscription", "radio_enabled")
    /** Calidades de mejor a peor; una calidad desconocida va detrás de todas. */
    private val QUALITY_ORDER = listOf("4K", "UHD", "FHD", "1080P", "HD", "720P", "SD")

    private lateinit var prefs: SharedPreferences
    /** The service address; the setting is read on each call, so a run can point it elsewhere. */
    private val base get() = (System.getProperty("brivovex.api.url") ?: "https://api.brivovex.tv").trimEnd('/')
    private var deviceId = ""
    private var access = ""
    private var refresh = ""
    /** Último sobre de la cuenta en uso (solo las claves de [KEPT]). */
    private var state = JSONObject()

    val loggedIn: Boolean get() = access.isNotEmpty()
    @Volatile var paused = false
    /** Nombre del dispositivo que ha pausado esta sesión; "" si no se sabe. */
    var pausedBy = ""
    var onPaused: (() -> Unit)? = null
    var onUnpaused: (() -> Unit)? = null
    /** Se llama cuando la cuenta trae otro idioma de la app (ya aplicado en I18n). */
    var onLangChanged: (() -> Unit)? = null

    var formFactor = "tv"
        private set
    /** versionName del paquete instalado. */
    var appVersion = ""
        private set
    val installedVersion: String get() = appVersion
    var radioEnabled = true

    var userId = 0
        private set
    var userName = ""
        private set
    /** Fin del acceso (subscription.expiration_date) en ms; 0 = sin fecha. */
    var accessUntil = 0L
        private set
    var appLang = ""
        private set
    var country = ""
        private set
    var audioLang = ""
        private set
    var subtitleLang = ""
        private set
    var autoplay = true
        private set
    var otherLangs = true
        private set

    /** Lo llama App tras I18n.init: carga la sesión guardada. */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("api", Context.MODE_PRIVATE)
        formFactor = Device.formFactor(context)
        appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) { null } ?: ""
        deviceId = prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
        val s = JSONObject(prefs.getString("session", null) ?: "{}")
        access = s.optString("access")
        refresh = s.optString("refresh")
        state = s.optJSONObject("state") ?: JSONObject()
        paused = false; pausedBy = ""; radioEnabled = true
        onPaused = null; onUnpaused = null; onLangChanged = null
        apply(state)
    }

    // ── Transporte ───────────────────────────────────────────────────────────

    /** Petición con el token de la sesión en uso. Devuelve JSONObject, JSONArray o null. */
    suspend fun call(method: String, path: String, body: JSONObject?): Any? =
        request(method, path, body, access.ifEmpty { null }, session = true)

    /** Petición con un token explícito (null = sin autenticar). */
    suspend fun raw(method: String, path: String, body: JSONObject?, token: String?): Any? =
        request(method, path, body, token, session = false)

    /**
     * Un fallo de red es ApiException(0, "NETWORK"); una respuesta no 2xx, ApiException con el
     * `code` y `message` de su cuerpo. Con [session], SESSION_PAUSED pausa esta sesión y
     * SESSION_EXPIRED la cierra.
     */
    private suspend fun request(method: String, path: String, body: JSONObject?, token: String?, session: Boolean): Any? =
        withContext(Dispatchers.IO) {
            val (status, text) = try {
                val c = URL(base + path).openConnection() as HttpURLConnection
                c.requestMethod = method
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                c.setRequestProperty("Accept", "application/json")
                if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
            } catch (e: IOException) {
                throw ApiException(0, "NETWORK", t("No hay conexión con el servidor. Comprueba la conexión a internet."))
            }
            val json = text.trim().takeIf { it.startsWith("{") || it.startsWith("[") }?.let { JSONTokener(it).nextValue() }
            if (status in 200..299) return@withContext json
            val err = json as? JSONObject ?: JSONObject()
            val code = err.str("code") ?: "HTTP_$status"
            if (session && code == "SESSION_PAUSED") {
                paused = true
                pausedBy = err.str("paused_by") ?: ""
                onPaused?.invoke()
            } else if (session && code == "SESSION_EXPIRED") {
                clearSession()
            }
            throw ApiException(status, code, err.str("message") ?: t("El servidor no ha podido atender la petición ({n}).", "n" to status))
        }

    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ── Sesión ───────────────────────────────────────────────────────────────

    /** Datos de este dispositivo que acompañan al inicio de sesión. */
    fun devicePayload(): JSONObject = JSONObject()
        .put("device_id", deviceId)
        .put("device_name", Build.MODEL ?: "Android TV")
        .put("platform", "androidtv")
        .put("form_factor", formFactor)
        .put("app_version", appVersion)

    fun setTokens(access: String, refresh: String) {
        this.access = access
        this.refresh = refresh
        save()
    }

    /**
     * Toma los datos del sobre de la cuenta (api-calls.md §16), guarda la cuenta entre las de este
     * dispositivo y, si la cuenta usa otro idioma de la app, lo aplica y avisa a [onLangChanged].
     */
    fun rememberUser(json: JSONObject) {
        for (k in KEPT) if (json.has(k)) state.put(k, json.get(k))
        apply(state)
        save()
        if (userId != 0) {
            val user = state.optJSONObject("user") ?: JSONObject()
            val record = JSONObject().put("id", userId).put("name", user.str("name") ?: "")
                .put("username", user.str("username") ?: "")
                .put("access", access).put("refresh", refresh).put("state", state)
            val list = accounts()
            val i = list.indexOfFirst { it.optInt("id") == userId }
            if (i >= 0) list[i] = record else list.add(record)
            saveAccounts(list)
            // Una cuenta de más desplaza a la más antigua, que se cierra en el servidor.
            while (list.size > MAX_ACCOUNTS) forgetAccount(list.removeAt(0).optInt("id"))
        }
        if (appLang.isNotEmpty() && appLang != I18n.lang) {
            I18n.setLang(appLang)
            onLangChanged?.invoke()
        }
    }

    /** Olvida la sesión en uso y la quita de las cuentas guardadas. */
    fun clearSession() {
        val id = userId
        if (id != 0) saveAccounts(accounts().filter { it.optInt("id") != id })
        reset()
    }

    /** El inbox de casteo dice que otro dispositivo usa la cuenta. */
    fun pausedFromInbox(by: String?) {
        paused = true
        pausedBy = by ?: ""
        onPaused?.invoke()
    }

    // ── Cuentas de este dispositivo ──────────────────────────────────────────

    /** Cuentas guardadas en este dispositivo: `id`, `name`, `username`. */
    fun savedAccounts(): List<JSONObject> = accounts().map {
        JSONObject().put("id", it.optInt("id")).put("name", it.optString("name")).put("username", it.optString("username"))
    }

    /** Pasa a la sesión guardada de esa cuenta; false si ya no está en este dispositivo. */
    fun switchTo(id: Int): Boolean {
        val a = accounts().firstOrNull { it.optInt("id") == id } ?: return false
        access = a.optString("access")
        refresh = a.optString("refresh")
        state = a.optJSONObject("state") ?: JSONObject()
        paused = false; pausedBy = ""
        apply(state)
        save()
        return true
    }

    /** Deja la cuenta en uso guardada (sin cerrar su sesión) para entrar con otra. */
    fun detachForNewAccount() = reset()

    /** Quita la cuenta del dispositivo y cierra su sesión en el servidor, en segundo plano. */
    fun forgetAccount(id: Int) {
        val list = accounts()
        val a = list.firstOrNull { it.optInt("id") == id } ?: return
        saveAccounts(list.filter { it !== a })
        val token = a.optString("access")
        if (token.isNotEmpty()) CoroutineScope(Dispatchers.IO).launch { forgetAccount(token) }
    }

    // ── Ajustes y reproductor ────────────────────────────────────────────────

    /**
     * PUT /account/preferences {key: value}; la respuesta es el sobre de la cuenta. El idioma de la
     * app elegido aquí se aplica ya, porque la pantalla que lo cambia reconstruye la actividad.
     */
    suspend fun setPreference(key: String, value: Any) {
        val reply = put("/account/preferences", JSONObject().put(key, value))
        if (key == "app_lang") I18n.setLang(value.toString())
        rememberUser(reply)
    }

    suspend fun setAutoplay(on: Boolean) = setPreference("autoplay", on)

    suspend fun setOtherLangs(on: Boolean) = setPreference("other_langs", on)

    /** Desbloquea el control parental en este dispositivo; devuelve el estado parental. */
    suspend fun unlockParental(pin: String): JSONObject =
        post("/account/parental/unlock", JSONObject().put("pin", pin))

    suspend fun report(contentId: Int, reason: String) {
        post("/playback/report", JSONObject().put("content_id", contentId).put("reason", reason))
    }

    // ── Textos ───────────────────────────────────────────────────────────────

    /** Mensaje legible de un error: el del servidor, el de conexión perdida o [fallback]. */
    fun friendly(e: Throwable, fallback: String = t("Ha ocurrido un error. Inténtalo de nuevo.")): String = when {
        e is ApiException && !e.message.isNullOrBlank() -> e.message!!
        e is IOException -> t("No hay conexión con el servidor. Comprueba la conexión a internet.")
        else -> fallback
    }

    /** Bandera de un país (ISO de 2 letras); null si el código no lo es. */
    fun flagEmoji(countryCode: String?): String? {
        val cc = countryCode?.uppercase(Locale.ROOT)?.takeIf { it.length == 2 && it.all { c -> c in 'A'..'Z' } }
            ?: return null
        return cc.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    /** Etiqueta del idioma de un título: bandera y código; null si no trae ninguno. */
    fun langLabel(lang: String?, flag: String?): String? =
        listOfNotNull(flagEmoji(flag), lang?.uppercase(Locale.ROOT)).joinToString(" ").ifEmpty { null }

    /** Etiqueta de una versión: bandera, nombre del idioma (o su código) y calidad. */
    fun versionLabel(version: JSONObject): String {
        val lang = listOfNotNull(flagEmoji(version.str("lang_flag")),
            version.str("lang_name")?.let { t(it) } ?: version.str("lang")?.uppercase(Locale.ROOT)).joinToString(" ")
        return listOfNotNull(lang.ifEmpty { null }, version.str("quality")).joinToString(" · ")
            .ifEmpty { t("Versión {n}", "n" to version.optInt("id")) }
    }

    /**
     * Orden preferido de las versiones de un canal (el mismo para todos los canales): primero las
     * del idioma de audio de la cuenta (`lang`, de 2 o 3 letras, igual a [audioLang]), y dentro de
     * cada parte de mejor a peor calidad ([QUALITY_ORDER]; a igual calidad, en el orden recibido).
     */
    fun playOrder(@Suppress("UNUSED_PARAMETER") channelId: Int, versions: List<JSONObject>): List<JSONObject> {
        val byQuality = versions.groupingBy { it.optString("quality") }.fold(emptyList<JSONObject>()) { acc, v -> acc + v }
        return byQuality.entries.sortedBy { qualityRank(it.key) }.flatMap { it.value }
            .sortedBy { audioLang.isNotEmpty() && iso3(it.optString("lang")) != audioLang }
    }

    /** Código de 3 letras de un idioma ("es" o "spa" → "spa"); el mismo texto si no se conoce. */
    private fun iso3(lang: String): String =
        try { Locale.forLanguageTag(lang).isO3Language } catch (_: Exception) { lang }

    private fun qualityRank(quality: String): Int =
        QUALITY_ORDER.indexOf(quality.uppercase(Locale.ROOT)).let { if (it < 0) QUALITY_ORDER.size else it }

    // ── Estado guardado ──────────────────────────────────────────────────────

    /** Rellena el estado de la cuenta desde un sobre guardado. */
    private fun apply(s: JSONObject) {
        val user = s.optJSONObject("user") ?: JSONObject()
        userId = user.optInt("id")
        userName = user.str("name") ?: user.str("username") ?: ""
        val p = s.optJSONObject("preferences") ?: JSONObject()
        appLang = p.str("app_lang") ?: ""
        country = p.str("country") ?: ""
        audioLang = p.str("audio_lang") ?: ""
        subtitleLang = p.str("subtitle_lang") ?: ""
        autoplay = p.optBoolean("autoplay", true)
        otherLangs = p.optBoolean("other_langs", true)
        accessUntil = s.optJSONObject("subscription")?.str("expiration_date")?.let { epochMs(it) } ?: 0L
        if (s.has("radio_enabled")) radioEnabled = s.optBoolean("radio_enabled", true)
    }

    /** Los 19 primeros caracteres (yyyy-MM-ddTHH:mm:ss) en la zona del dispositivo; 0 si no se leen. */
    private fun epochMs(iso: String): Long = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(iso.take(19))?.time ?: 0L
    } catch (_: Exception) { 0L }

    /** Sin sesión en uso; las cuentas guardadas quedan como están. */
    private fun reset() {
        access = ""; refresh = ""; state = JSONObject()
        paused = false; pausedBy = ""
        apply(state)
        save()
    }

    private fun save() {
        prefs.edit().putString("session", JSONObject().put("access", access).put("refresh", refresh)
            .put("state", state).toString()).apply()
    }

    private fun accounts(): MutableList<JSONObject> =
        JSONArray(prefs.getString("accounts", null) ?: "[]").objects().toMutableList()

    private fun saveAccounts(list: List<JSONObject>) {
        prefs.edit().putString("accounts", JSONArray(list).toString()).apply()
    }
}
