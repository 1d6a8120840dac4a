/*
 * Shows a centred, scrollable card in which someone without an account enters a name, a preferred
 * language, a phone prefix and a number. The two picker dialogs change the `talk` and `country`
 * state, and `paint()` then rewrites the button labels from that state. When the user submits, the
 * input is validated, the send button is locked, and a coroutine launched in `scope` posts a JSON
 * body to `/join`. If the post succeeds, the card's children are replaced by a thank-you message
 * and a back button. If it fails, the error label shows a message and the button is unlocked
 * again.
 */
package com.brivovex.tv.screens

import android.app.AlertDialog
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivovex.tv.Device
import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.post
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.PhoneCodes
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Alta de usuario sin cuenta: recoge nombre, idioma en el que prefiere que le hablen,
 * país y teléfono, y lo manda al servidor (`POST /join`).
 */
class JoinScreen(host: MainActivity) : Screen(host) {
    private val root = FrameLayout(host)

    /**
     * Single-line text field that capitalises each word. Its trimmed text is what `submit()` sends
     * as the name.
     */
    private val name = field(t("Tu nombre"), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
    private val phone = field(t("Número de teléfono"), InputType.TYPE_CLASS_PHONE)
    /**
     * Starts empty, and `submit()` treats an empty label as meaning that validation passed.
     */
    private val error = host.label("", 14f, Theme.accent)

    /** Código del idioma con el que prefiere que le hablen. Por defecto, el de la app. */
    private var talk = I18n.lang

    /** Código ISO del país. Por defecto, el del dispositivo si está en la lista de prefijos; si no, "ES". */
    private var country = (I18n.deviceCountry() ?: "ES").takeIf(PhoneCodes.ALL::containsKey) ?: "ES"

    /**
     * Both selector buttons are created with empty text; the `paint()` call at the end of `init`
     * gives them their first labels.
     */
    private val langButton = host.button("") { chooseLang() }
    private val prefixButton = host.button("") { choosePrefix() }
    private val send = host.button(t("Enviar solicitud"), true) { submit() }
    /**
     * The card itself. `submit()` empties it and refills it with the confirmation on success, so
     * the form views stop being shown.
     */
    private val box = host.column()

    init {
        box.setPadding(host.dp(36), host.dp(28), host.dp(36), host.dp(28))
        box.background = roundRect(Theme.surface, host.dp(14), Theme.border, host.dp(1))

        box.addView(host.label(t("Solicitar unirse"), 28f, Color.WHITE, true), matchWidth())
        box.addView(
            host.label(
                t("¿Todavía no tienes cuenta? Déjanos tus datos y te llamaremos o te escribiremos para darte de alta."),
                15f, Theme.muted,
            ),
            matchWidth().apply { topMargin = host.dp(6); bottomMargin = host.dp(18) },
        )

        box.addView(name, matchWidth())
        box.addView(host.label(t("Idioma en el que prefieres que te hablemos"), 13f, Theme.muted), matchWidth().apply { topMargin = host.dp(14) })
        box.addView(langButton, matchWidth().apply { topMargin = host.dp(4) })

        // Teléfono: prefijo (con selector) + número.
        box.addView(host.label(t("Teléfono"), 13f, Theme.muted), matchWidth().apply { topMargin = host.dp(14) })
        box.addView(host.rowLayout().apply {
            addView(prefixButton, wrap())
            // A width of 0 with weight 1 makes the number field take whatever row width is left
            // after the prefix button.
            addView(phone, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = host.dp(10) })
        }, matchWidth().apply { topMargin = host.dp(4) })

        box.addView(error, matchWidth().apply { topMargin = host.dp(12) })
        box.addView(send, matchWidth().apply { topMargin = host.dp(12) })
        // This button, and the one shown after a successful send, both leave the screen through
        // `host.pop()`.
        box.addView(host.button(t("Ya tengo cuenta: entrar")) { host.pop() }, matchWidth().apply { topMargin = host.dp(10) })

        // The card is fixed at 520dp wide and centred in `root`; the ScrollView lets it scroll
        // when it is taller than the screen.
        root.addView(ScrollView(host).apply { addView(box) }, FrameLayout.LayoutParams(host.dp(520), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Must run after both buttons exist, or they would keep their empty labels.
        paint()
    }

    private fun field(hint: String, type: Int): EditText = EditText(host).apply {
        this.hint = hint
        setHintTextColor(Theme.muted)
        setTextColor(Theme.text)
        textSize = 16f
        isSingleLine = true
        inputType = type
        setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12))
        // Two backgrounds are built once per field. The focus listener swaps them, giving a 2dp
        // white border while focused and a 1dp theme border otherwise.
        val normal = roundRect(Theme.surface2, host.dp(6), Theme.border, host.dp(1))
        val focused = roundRect(Theme.surface2, host.dp(6), Color.WHITE, host.dp(2))
        background = normal
        setOnFocusChangeListener { _, hasFocus -> background = if (hasFocus) focused else normal }
    }

    /** Emoji de la bandera del país, o el código si no hay emoji. */
    private fun flag(cc: String): String = Api.flagEmoji(cc) ?: cc

    /** Pinta los dos botones con lo que hay elegido ahora mismo. */
    private fun paint() {
        // Shows the display name paired with `talk` in `I18n.LANGS`, or the raw code if none
        // matches, followed by the ▾ marker.
        langButton.text = "${I18n.LANGS.firstOrNull { it.first == talk }?.second ?: talk}  ▾"
        // If `country` has no entry in `PhoneCodes.ALL`, the prefix part is left blank between the
        // flag and the arrow.
        prefixButton.text = "${flag(country)}  ${PhoneCodes.ALL[country] ?: ""}  ▾"
    }

    /** Selector de idioma. */
    private fun chooseLang() {
        val langs = I18n.LANGS
        AlertDialog.Builder(host)
            .setTitle(t("Idioma en el que prefieres que te hablemos"))
            .setSingleChoiceItems(langs.map { it.second }.toTypedArray(), langs.indexOfFirst { it.first == talk }) { dialog, which ->
                talk = langs[which].first
                paint()
                dialog.dismiss()
            }
            .setNegativeButton(t("Cancelar"), null)
            .show()
    }

    /** Selector del prefijo del país, por nombre y con su bandera. */
    private fun choosePrefix() {
        // Countries are ordered by their name from `I18n.countryName`, not by code.
        val codes = PhoneCodes.ALL.keys.sortedBy { I18n.countryName(it) }
        // El país elegido ahora mismo va arriba del todo.
        val ordered = listOf(country) + codes.filter { it != country }
        val labels = ordered.map { "${flag(it)}  ${I18n.countryName(it)}  ${PhoneCodes.ALL[it]}" }
        AlertDialog.Builder(host)
            .setTitle(t("Prefijo del país"))
            .setItems(labels.toTypedArray()) { _, which ->
                country = ordered[which]
                paint()
                // After a prefix is chosen, focus moves on to the number field.
                phone.requestFocus()
            }
            .setNegativeButton(t("Cancelar"), null)
            .show()
    }

    /**
     * Focus goes to the name field only on the first display.
     */
    override fun onShow(first: Boolean) { if (first) name.requestFocus() }

    /** Valida, manda el alta al servidor y sustituye el formulario por la confirmación. */
    private fun submit() {
        val who = name.text.toString().trim()
        // Keeps digits only, so "612 34-56 78" becomes "612345678", which is 9 digits and passes
        // the 6..15 check. A typed "+" is dropped too.
        val digits = phone.text.toString().filter(Char::isDigit)
        // The checks run in order, so a name shorter than 2 characters after trimming hides any
        // phone error and only one message shows at a time.
        error.text = when {
            who.length < 2 -> t("Escribe tu nombre.")
            digits.length !in 6..15 -> t("Escribe un número de teléfono válido.")
            else -> ""
        }
        if (error.text.isNotEmpty()) return
        // The button stays disabled while the request runs, which blocks duplicate submissions
        // until the catch block re-enables it.
        send.isEnabled = false
        send.text = t("Enviando…")
        scope.launch {
            try {
                val prefix = PhoneCodes.ALL[country] ?: ""
                // The prefix is sent separately from the digits. The platform value depends on
                // `Device.isTv(host)`.
                Api.post("/join", JSONObject()
                    .put("name", who)
                    .put("lang", talk)
                    .put("country", country)
                    .put("phone_prefix", prefix)
                    .put("phone", digits)
                    .put("platform", if (Device.isTv(host)) "androidtv" else "android"))
                // Reached only if `Api.post` did not throw.
                box.removeAllViews()
                box.addView(host.label(t("Solicitar unirse"), 28f, Color.WHITE, true), matchWidth())
                // Only the first word of the name is used, so "Ana María López" is greeted as
                // "Ana". The phone appears as prefix, a space, then the digits.
                box.addView(
                    host.label(
                        t(
                            "¡Gracias, {name}! Hemos recibido tu solicitud y te contactaremos pronto en el {phone}.",
                            "name" to who.substringBefore(' '),
                            "phone" to "$prefix $digits",
                        ),
                        17f, Theme.text,
                    ),
                    matchWidth().apply { topMargin = host.dp(14) },
                )
                val back = host.button(t("Volver al acceso"), true) { host.pop() }
                box.addView(back, matchWidth().apply { topMargin = host.dp(20) })
                // Focus goes to the new button so a D-pad user lands on it straight away.
                back.requestFocus()
            } catch (e: Exception) {
                // Any exception ends up here. `Api.friendly` supplies the message, with the given
                // fallback text, and the fields keep their input so the user can retry.
                error.text = Api.friendly(e, t("No se ha podido enviar la solicitud. Inténtalo de nuevo."))
                send.isEnabled = true
                send.text = t("Enviar solicitud")
            }
        }
    }

    /**
     * The host displays `root`, which holds the scrollable card.
     */
    override val view: View
        get() = root
}
