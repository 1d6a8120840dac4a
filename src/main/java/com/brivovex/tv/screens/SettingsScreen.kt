/*
 * Builds a scrolling settings page out of bordered sections, which init creates in display order
 * with section(). Every change sent to the server goes through run(), which shows a waiting text,
 * runs the suspend block in scope through runGuarded and then writes either the success text or a
 * readable error into that section's label (session errors go to the host). Parental control
 * state lives in the parental JSONObject. Only
 * applyParental and the account status loaded in onShow replace it, and paintParental must follow
 * each replacement so the text and the three parental buttons match it. The account summary and
 * the device list are fetched only on the first show.
 */
package com.brivovex.tv.screens

import android.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.getList
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.post
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.input
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.passwordRow
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.shortDate
import com.brivovex.tv.ui.wrap
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Ajustes: cuenta y suscripción, idioma y país, reproducción, control parental,
 * dispositivos y cambio de contraseña.
 */
class SettingsScreen(host: MainActivity) : ScrollScreen(host) {

    /**
     * Assigned in init and relabelled in paintAccount when the account status arrives, so init
     * must finish before onShow; reading one earlier throws, because these are lateinit.
     */
    internal lateinit var autoplayButton: TextView
    internal lateinit var audioButton: TextView
    internal lateinit var subtitleButton: TextView

    /** Idiomas que se pueden elegir para el audio y los subtítulos, por código de 3 letras. */
    private val languages = listOf(
        "spa" to t("Español"), "eng" to t("Inglés"), "fra" to t("Francés"),
        "deu" to t("Alemán"), "ita" to t("Italiano"), "por" to t("Portugués"),
        "cat" to t("Catalán"), "jpn" to t("Japonés")
    )

    /** Lista con `none` en primer lugar; elegirlo devuelve "". */
    private fun chooseLanguage(title: String, none: String, onChosen: (String) -> Unit) {
        // The `none` entry sits at index 0, so every other index is one ahead of languages. For
        // example, choosing "Inglés" gives which = 2, which maps to languages[1].first = "eng".
        val labels = (listOf(none) + languages.map { it.second }).toTypedArray()
        AlertDialog.Builder(host).setTitle(title)
            .setItems(labels) { _, which -> onChosen(if (which == 0) "" else languages[which - 1].first) }
            .show()
    }
    /**
     * Filled by paintAccount, one line per available piece: name and username, email, access state
     * and device count.
     */
    private val accountText = host.label("", 15f, Theme.text)
    /**
     * Cleared and rebuilt by paintDevices, both after the first load and after a device is
     * removed.
     */
    private val devicesBox = host.column()
    /** Estado del control parental, tal como lo devuelve el servidor. */
    private var parental = JSONObject()
    /**
     * Written only by paintParental. It describes the state and, when the device is unlocked, the
     * unlock end time.
     */
    private val parentalText = host.label("", 15f, Theme.text)
    /**
     * Every parental action writes its status line here through run and applyParental, so a later
     * action overwrites the text of an earlier one.
     */
    private val parentalMsg = host.label("", 14f, Theme.muted)

    /** Edades que se pueden elegir; null = sin límite (solo se oculta el contenido para adultos). */
    private val ages: List<Pair<Int?, String>> = listOf(
        null to t("Sin límite de edad (solo se oculta el contenido para adultos)"),
        0 to t("Solo «todos los públicos»"),
        7 to t("Hasta 7 años"),
        12 to t("Hasta 12 años"),
        16 to t("Hasta 16 años")
    )

    // Los botones del control parental, como campo para poder repintarlos.
    private lateinit var unlockButton: TextView
    /**
     * The same configureParental call handles both enabling and changing; paintParental switches
     * this label according to enabled.
     */
    private lateinit var configButton: TextView
    private lateinit var disableButton: TextView

    /**
     * The order of calls here is the order on screen, because section() appends each card to
     * content as soon as it is created.
     */
    init {
        content.setPadding(host.dp(48), host.dp(8), host.dp(48), host.dp(40))

        content.addView(host.label(t("Ajustes"), 24f, Theme.text, true), matchWidth())

        section(t("Cuenta y suscripción")).addView(accountText, matchWidth())

        // Idioma de la aplicación y país; al cambiarlos se vuelve a crear la actividad.
        val region = section(t("Idioma y país"))
        val langNote = host.label(t("El país decide las tendencias que ves en el inicio. El idioma cambia los textos de la aplicación y, cuando están disponibles, los títulos y las sinopsis."), 14f, Theme.muted)
        val regionRow = host.rowLayout()
        // The current code is looked up in I18n.LANGS, and an empty name is shown when it is
        // absent. After a choice the activity is recreated, so every text is built again in the
        // new language.
        regionRow.addView(host.button(t("Idioma de la aplicación") + ": " + (I18n.LANGS.firstOrNull { it.first == I18n.lang }?.second ?: "")) {
            RegionPicker.chooseLanguage(host, scope) { host.recreate() }
        }, wrap())
        // An empty Api.country shows a dash instead of a country name.
        regionRow.addView(host.button(t("País donde vives") + ": " + (Api.country.takeIf { it.isNotEmpty() }?.let { I18n.countryName(it) } ?: "—")) {
            RegionPicker.chooseCountry(host, scope) { host.recreate() }
        }, wrap().apply { leftMargin = host.dp(12) })
        region.addView(regionRow, wrap())
        region.addView(langNote, matchWidth().apply { topMargin = host.dp(8) })

        // Títulos sin versión en tu idioma: mostrarlos con la bandera de su idioma o no.
        val fallbackNote = host.label(t("Las que no tienen versión en tu idioma salen con la bandera de su idioma. Desactívalo para ver solo lo que está en tu idioma."), 14f, Theme.muted)
        // Declared before it is assigned because the click lambda refers to its own button; the
        // lambda only runs on a click, by which time the button is set.
        lateinit var fallbackButton: TextView
        // A lambda rather than a string, so it reads Api.otherLangs again each time it is called
        // after a save.
        val fallbackLabel = { t("Mostrar películas y series en otros idiomas") + ": " + if (Api.otherLangs) t("sí") else t("no") }
        fallbackButton = host.button(fallbackLabel()) {
            // The new value is computed before the save. The label is refreshed only if
            // setOtherLangs returns without throwing; on failure the old label stays and the
            // error appears in fallbackNote.
            val next = !Api.otherLangs
            run(fallbackNote, t("Preferencia guardada.")) {
                Api.setOtherLangs(next)
                fallbackButton.text = fallbackLabel()
            }
        }
        region.addView(fallbackButton, wrap().apply { topMargin = host.dp(16) })
        region.addView(fallbackNote, matchWidth().apply { topMargin = host.dp(8) })

        // Reproducción automática de episodios; vale para todos los dispositivos de la cuenta.
        val playback = section(t("Reproducción"))
        val playbackNote = host.label(t("Al terminar un episodio empieza el siguiente tras una cuenta atrás. Vale para todos tus dispositivos."), 14f, Theme.muted)
        // The success text is picked from next before the save, so it always describes the value
        // being sent.
        autoplayButton = host.button(autoplayLabel()) {
            val next = !Api.autoplay
            run(playbackNote, if (next) t("Reproducción automática activada.") else t("Reproducción automática desactivada.")) {
                updateAutoplay(next)
            }
        }
        playback.addView(autoplayButton, wrap())
        playback.addView(playbackNote, matchWidth().apply { topMargin = host.dp(8) })

        // Idioma de audio y de subtítulos preferidos; se guardan en la cuenta.
        val languageNote = host.label(t("Se aplican solos cuando la película o el episodio trae ese idioma. En el reproductor se puede cambiar de pista con el botón de subtítulos y la rueda de ajustes."), 14f, Theme.muted)
        // The chosen code is passed on as typed, or as "" for the default entry. audioLabel maps
        // "" or an unknown code back to the default-track text.
        audioButton = host.button(audioLabel()) {
            chooseLanguage(t("Idioma del audio"), t("El que traiga por defecto")) { code ->
                run(languageNote, t("Idioma del audio guardado.")) {
                    updateAudioLang(code)
                }
            }
        }
        // Same flow as audio, except that "" here means no subtitles.
        subtitleButton = host.button(subtitleLabel()) {
            chooseLanguage(t("Subtítulos"), t("Sin subtítulos")) { code ->
                run(languageNote, t("Subtítulos guardados.")) {
                    updateSubtitleLang(code)
                }
            }
        }
        playback.addView(host.rowLayout().apply {
            addView(audioButton, wrap())
            addView(subtitleButton, wrap().apply { leftMargin = host.dp(12) })
        }, wrap().apply { topMargin = host.dp(16) })
        playback.addView(languageNote, matchWidth().apply { topMargin = host.dp(8) })

        // Control parental.
        val parentalBox = section(t("Control parental"))
        parentalBox.addView(parentalText, matchWidth())
        val parentalRow = host.rowLayout()
        // Hidden by paintParental while parental control is off, because there is then nothing to
        // unlock.
        unlockButton = host.button(t("Desbloquear este dispositivo"), true) { toggleLock() }
        parentalRow.addView(unlockButton, wrap())
        configButton = host.button(t("Activar…")) { configureParental() }
        parentalRow.addView(configButton, wrap().apply { leftMargin = host.dp(12) })
        disableButton = host.button(t("Desactivar…")) { disableParental() }
        parentalRow.addView(disableButton, wrap().apply { leftMargin = host.dp(12) })
        parentalBox.addView(parentalRow, wrap().apply { topMargin = host.dp(12) })
        parentalBox.addView(parentalMsg, matchWidth().apply { topMargin = host.dp(8) })
        // At this point parental is an empty object, so optBoolean yields false for every key and
        // the section starts out as disabled until the account status arrives.
        paintParental()

        section(t("Dispositivos")).addView(devicesBox, matchWidth())

        val password = section(t("Cambiar la contraseña"))
        val current = host.input(t("Contraseña actual"), true)
        val newPassword = host.input(t("Contraseña nueva (mínimo 8 caracteres)"), true)
        val passMsg = host.label("", 14f, Theme.muted)
        // The height wraps the content, and the width is fixed at 500 dp.
        password.addView(host.passwordRow(current), LinearLayout.LayoutParams(host.dp(500), ViewGroup.LayoutParams.WRAP_CONTENT))
        password.addView(host.passwordRow(newPassword), LinearLayout.LayoutParams(host.dp(500), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = host.dp(10)
        })
        password.addView(host.button(t("Guardar contraseña"), true) {
            // Only the new password's length is checked locally, so anything under 8 characters
            // never reaches the server. changePassword clears both fields after a success.
            if (newPassword.text.length < 8) {
                message(passMsg, t("La contraseña nueva debe tener al menos 8 caracteres."), true)
            } else run(passMsg, t("Contraseña cambiada.")) {
                changePassword(current, newPassword)
            }
        }, wrap().apply { topMargin = host.dp(12) })
        password.addView(passMsg, matchWidth().apply { topMargin = host.dp(8) })

        // Last view on the page; it shows Api.installedVersion below all the sections.
        content.addView(
            host.label(t("BrivoVex para Android TV · versión {v}", "v" to Api.installedVersion), 13f, Theme.muted),
            matchWidth().apply { topMargin = host.dp(24) }
        )
    }

    /** La etiqueta del botón de reproducción automática. */
    internal fun autoplayLabel(): String =
        t("Reproducción automática") + ": " + if (Api.autoplay) t("activada") else t("desactivada")

    /** Nombre del idioma con ese código, o `none` si no está en la lista. */
    private fun languageName(code: String, none: String): String =
        languages.firstOrNull { it.first == code }?.second ?: none

    /**
     * Api.audioLang "" matches no entry in languages, so it reads as the default-track text.
     */
    internal fun audioLabel(): String =
        t("Audio") + ": " + languageName(Api.audioLang, t("el que traiga por defecto"))

    internal fun subtitleLabel(): String =
        t("Subtítulos") + ": " + languageName(Api.subtitleLang, t("sin subtítulos"))

    /**
     * Builds everything from parental. When enabled is false, only the description and the
     * configure button are shown. An age that is not in ages, such as 14, falls back to the
     * generic "Hasta 14 años" text. While the device is unlocked, the second line shows the end
     * time through clockOf.
     */
    private fun paintParental() {
        val enabled = parental.optBoolean("enabled")
        val unlocked = parental.optBoolean("unlocked")
        val age = if (parental.isNull("age_limit")) null else parental.optInt("age_limit")
        parentalText.text = if (!enabled)
            t("Desactivado. Con un PIN, el contenido para adultos deja de aparecer y los títulos por encima de la edad que elijas se ven con candado y piden el PIN. Vale para todos tus dispositivos.")
        else t("Activado") + " · " + (ages.firstOrNull { it.first == age }?.second ?: t("Hasta {n} años", "n" to age)) + "\n" +
            if (unlocked) t("Este dispositivo está desbloqueado hasta las {time}.",
                "time" to clockOf(parental.str("unlocked_until")))
            else t("El PIN desbloquea solo este dispositivo, durante 2 horas.")
        // GONE rather than INVISIBLE, so the hidden buttons also give up their space in the row.
        unlockButton.visibility = if (enabled) View.VISIBLE else View.GONE
        unlockButton.text = if (unlocked) t("Volver a bloquear") else t("Desbloquear este dispositivo")
        configButton.text = if (enabled) t("Cambiar PIN o edad…") else t("Activar…")
        disableButton.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /** "…T04:00:00.000000Z" → "04:00". */
    private fun clockOf(iso: String?) = iso?.substringAfter('T', "")?.take(5).orEmpty()

    /** Campo numérico oculto, de hasta 8 cifras. */
    private fun numberField(hint: String) =
        host.input(hint).apply {
            // Digits only, masked like a password. The length filter caps input at 8 digits, so
            // configureParental only needs to check the 4-digit minimum.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(8))
        }

    /**
     * Wraps the dialog fields in a padded column, each field full width with an 8 dp gap above it.
     */
    private fun form(vararg fields: View): View = host.column().apply {
        setPadding(host.dp(24), host.dp(8), host.dp(24), 0)
        for (field in fields) addView(field, matchWidth().apply { topMargin = host.dp(8) })
    }

    /** Aplica el estado que acaba de devolver el servidor. */
    internal fun applyParental(state: JSONObject, done: String) {
        // Called inside run with the parsed server response, so a failed post never reaches this
        // line: the old state stays and the error is shown instead.
        parental = state
        paintParental()
        message(parentalMsg, done, false)
    }

    /** Desbloquear este dispositivo (o bloquearlo otra vez). */
    private fun toggleLock() {
        // When already unlocked, one tap locks the device again without a PIN. Otherwise a PIN
        // dialog comes first.
        if (parental.optBoolean("unlocked")) {
            run(parentalMsg, t("Bloqueado de nuevo.")) { applyParental(Api.post("/account/parental/lock"), t("Bloqueado de nuevo.")) }
            return
        }
        // A new field is made for each dialog, so the PIN entry always starts empty.
        val pin = numberField("PIN")
        AlertDialog.Builder(host)
            .setTitle(t("Desbloquear este dispositivo"))
            .setView(form(pin))
            .setPositiveButton(t("Desbloquear")) { _, _ ->
                run(parentalMsg, t("Desbloqueado durante 2 horas.")) {
                    // The PIN is read when the button is pressed, not when the dialog opens.
                    unlockWithPin(pin)
                }
            }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    /** Activar o cambiar el control parental: primero la edad, luego el PIN y la
     *  contraseña de la cuenta. */
    private fun configureParental() {
        // Read once, when the age list opens. It decides whether an empty PIN is accepted and
        // which hint and title the second dialog uses.
        val enabled = parental.optBoolean("enabled")
        AlertDialog.Builder(host)
            .setTitle(t("Edad máxima sin PIN"))
            .setItems(ages.map { it.second }.toTypedArray()) { _, which ->
                val age = ages[which].first
                val pin = numberField(if (enabled) t("PIN nuevo (vacío para no cambiarlo)") else "PIN (de 4 a 8 cifras)")
                val pass = host.input(t("Contraseña de tu cuenta"), true)
                AlertDialog.Builder(host)
                    .setTitle(if (enabled) t("Cambiar el control parental") else t("Activar el control parental"))
                    .setView(form(pin, host.passwordRow(pass)))
                    .setPositiveButton(t("Guardar")) { _, _ ->
                        // Sin PIN solo se puede guardar si ya estaba activado (se conserva el anterior).
                        if (pin.text.isEmpty() && !enabled || pin.text.isNotEmpty() && pin.text.length < 4) {
                            // Reached when enabling without a PIN, or when a PIN has 1 to 3
                            // digits. For example, an empty PIN passes if control is already on
                            // and keeps the old PIN, while "123" always fails. The dialog has
                            // already closed, so the error goes to parentalMsg.
                            message(parentalMsg, t("El PIN debe tener de 4 a 8 cifras."), true)
                            return@setPositiveButton
                        }
                        // org.json drops a key that is put with a Kotlin null, so JSONObject.NULL
                        // keeps age_limit in the body as an explicit null for the no-limit choice.
                        val body = JSONObject().put("password", pass.text.toString())
                            .put("age_limit", age ?: JSONObject.NULL)
                        // The pin key is sent only when something was typed, which leaves the
                        // stored PIN unchanged otherwise.
                        if (pin.text.isNotEmpty()) body.put("pin", pin.text.toString())
                        run(parentalMsg, t("Control parental guardado.")) {
                            applyParentalConfig(body)
                        }
                    }
                    .setNegativeButton(t("Cancelar"), null).show()
            }.show()
    }

    /**
     * Asks only for the account password and sends enabled=false to the same endpoint that
     * configureParental uses. The response then replaces parental through applyParental.
     */
    private fun disableParental() {
        val pass = host.input(t("Contraseña de tu cuenta"), true)
        AlertDialog.Builder(host)
            .setTitle(t("Desactivar el control parental"))
            .setView(form(host.passwordRow(pass)))
            .setPositiveButton(t("Desactivar")) { _, _ ->
                val body = JSONObject().put("password", pass.text.toString()).put("enabled", false)
                run(parentalMsg, t("Control parental desactivado.")) {
                    disableParentalControl(body)
                }
            }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    /**
     * Creates a card with a bold title, appends it to content at once and returns it for the
     * caller to fill.
     */
    private fun section(title: String): LinearLayout {
        val box = host.column().apply {
            background = roundRect(Theme.surface, host.dp(12), Theme.border, host.dp(1))
            setPadding(host.dp(22), host.dp(18), host.dp(22), host.dp(20))
        }
        box.addView(host.label(title, 17f, Theme.text, true), matchWidth().apply { bottomMargin = host.dp(10) })
        content.addView(box, matchWidth().apply { topMargin = host.dp(16) })
        return box
    }

    /** Mensaje bajo una sección: los errores en `accent` y el resto en `muted`. */
    internal fun message(view: TextView, text: String, error: Boolean) {
        // Both the text and its colour are set on every call, so a success after an error also
        // resets the colour to muted.
        view.text = text
        view.setTextColor(if (error) Theme.accent else Theme.muted)
    }

    /** Muestra «Un momento…», ejecuta la acción y deja en `view` el resultado o el error. */
    private fun run(view: TextView, ok: String, block: suspend () -> Unit) {
        // The waiting text is written before launch, so it shows even if the block fails at once.
        message(view, t("Un momento…"), false)
        scope.launch { runGuarded(block, view, ok) }
    }

    override fun onShow(first: Boolean) {
        // Solo se carga la primera vez que se muestra.
        if (!first) return
        // load(true) receives the fetching block. Because of the first check above, this runs once
        // per screen instance.
        load(true) {
            val account = Api.get("/account/status")
            // paintAccount runs before paintDevices, so the account text is already shown if the
            // device request then fails.
            paintAccount(account)
            paintDevices()
        }
    }

    /**
     * When the status carries a parental object it replaces the local state and is repainted. When
     * it is absent, the current parental state stays as it is.
     */
    internal fun paintAccount(status: JSONObject) {
        Api.rememberUser(status)
        // Los ajustes guardados en la cuenta llegan con el estado: se repintan sus botones.
        autoplayButton.text = autoplayLabel()
        audioButton.text = audioLabel()
        subtitleButton.text = subtitleLabel()
        status.optJSONObject("parental")?.let { parental = it; paintParental() }

        // A missing user becomes an empty object. Its name line then joins to "", which
        // listOfNotNull keeps, because it drops only nulls.
        val user = status.optJSONObject("user") ?: JSONObject()
        val sub = status.optJSONObject("subscription")
        val dev = status.optJSONObject("devices")
        // until is null when there is no subscription or no expiration date.
        val until = sub?.str("expiration_date")
        accountText.text = listOfNotNull(
            listOfNotNull(user.str("name"), user.str("username")?.let { "($it)" }).joinToString(" "),
            user.str("email"),
            // Días que quedan, redondeando hacia arriba.
            when {
                sub == null -> t("Todavía no tienes acceso al contenido. Contacta con soporte.")
                sub.optString("state") == "active" && until != null -> {
                    // Only the first 19 characters, up to the seconds, are parsed, so any fraction
                    // or zone suffix is ignored. The pattern has no zone, so the device's default
                    // time zone applies. Any parse failure gives null, and the day count is then
                    // left out.
                    val end = try {
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                            .parse(until.take(19))?.time
                    } catch (e: Exception) {
                        null
                    }
                    // Adding 86 399 999 before dividing by 86 400 000 gives whole days. With 25
                    // hours left, (90 000 000 + 86 399 999) / 86 400 000 = 2. Any date already
                    // past is clamped to 0 and reads "Caduca hoy."
                    val days = end?.let {
                        ((it - System.currentTimeMillis() + 86_399_999) / 86_400_000).coerceAtLeast(0)
                    }
                    t("Tu acceso caduca el {date}", "date" to until.shortDate()) + when (days) {
                        null -> ""
                        0L -> " · " + t("Caduca hoy.")
                        1L -> " · " + t("Queda 1 día.")
                        else -> " · " + t("Quedan {n} días.", "n" to days)
                    }
                }
                // An active subscription with no expiration date gets no date line.
                sub.optString("state") == "active" -> t("Tienes acceso al contenido.")
                else -> t("Tu acceso ha caducado. Contacta con soporte para renovarlo.")
            },
            dev?.let {
                // A null max means no device limit, so only the count in use is shown; a missing
                // used count reads as 0.
                if (it.isNull("max")) t("Dispositivos en uso: {n}", "n" to it.optInt("used"))
                else t("Dispositivos: {a} de {b}", "a" to it.optInt("used"), "b" to it.optInt("max"))
            }
        ).joinToString("\n")
    }

    /**
     * Waits for the device list before clearing, so the old rows stay on screen if the request
     * throws.
     */
    internal suspend fun paintDevices() {
        val list = Api.getList("/account/devices").objects()
        devicesBox.removeAllViews()
        for (device in list) {
            val row = host.rowLayout()
            // Zero width with weight 1 lets the text column take whatever space the button leaves
            // on the row.
            row.addView(host.column().apply {
                addView(host.label(device.optString("name") + if (device.optBoolean("current")) "  ·  " + t("este dispositivo") else "", 15f, Theme.text, true, 1), matchWidth())
                // Joins platform, version prefixed with v, and last use with dots, leaving out any
                // piece that str returns as null.
                addView(
                    host.label(
                        listOfNotNull(device.str("platform"), device.str("app_version")?.let { "v$it" },
                            device.str("last_seen")?.let { t("último uso {date}", "date" to it.shortDate()) }).joinToString(" · "),
                        13f, Theme.muted
                    ), matchWidth()
                )
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // The current device gets no remove button, so the session in use cannot be removed
            // from this list.
            if (!device.optBoolean("current")) {
                row.addView(host.button(t("Quitar")) { confirmRemove(device) }, wrap().apply { leftMargin = host.dp(12) })
            }
            devicesBox.addView(row, matchWidth().apply { topMargin = host.dp(8) })
        }
        // The placeholder is shown only when the server returns an empty list.
        if (list.isEmpty()) devicesBox.addView(host.label(t("No hay dispositivos."), 14f, Theme.muted), matchWidth())
    }

    /**
     * Unlike the parental actions, this path launches directly in scope without run, so it writes
     * no waiting or status text.
     */
    private fun confirmRemove(device: JSONObject) {
        AlertDialog.Builder(host)
            .setTitle(t("¿Quitar «{name}»?", "name" to device.optString("name")))
            .setMessage(t("Se cerrará su sesión y dejará libre un hueco de dispositivo."))
            .setPositiveButton(t("Quitar")) { _, _ ->
                scope.launch {
                    // removeDevice fetches the account and the device list again once the
                    // removal has finished, and shows its own error dialog.
                    removeDevice(device)
                }
            }
            .setNegativeButton(t("Cancelar"), null).show()
    }
}
