package com.brivovex.tv.screens

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.api.Api
import com.brivovex.tv.i18n.I18n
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

/** Bienvenida: idioma de la app y país. */
class WelcomeScreen(host: MainActivity) : Screen(host) {

    /**
     * Created per screen instance; the whole layout is built once in init and only re-inflated
     * through host.recreate().
     */
    private val root = FrameLayout(host)
    override val view: View get() = root
    private val start: TextView

    init {
        start = host.button(t("Empezar"), true) { host.enterApp() }

        // Assigned inside the apply block and read later by the coroutine, so it must be set
        // before the launch below.
        val country: String
        val box = host.column().apply {
            setPadding(host.dp(40), host.dp(34), host.dp(40), host.dp(34))
            background = roundRect(Theme.surface, host.dp(14), Theme.border, host.dp(1))
            addView(host.label(t("Bienvenido a BrivoVex"), 28f, Color.WHITE, true), matchWidth())
            addView(host.label(
                t("Elige el idioma de la aplicación y el país donde vives. Podrás cambiarlos cuando quieras en Ajustes."),
                16f, Theme.text), matchWidth().apply { topMargin = host.dp(10) })

            val row = host.rowLayout()
            row.addView(host.button(t("Idioma de la aplicación") + ": " +
                (I18n.LANGS.firstOrNull { it.first == I18n.lang }?.second ?: "")) {
                // Recreating the activity rebuilds every screen so the new language takes effect
                // in all labels.
                RegionPicker.chooseLanguage(host, scope) { host.recreate() }
            }, wrap())
            // A stored country wins over the device's; with neither, country stays empty and the
            // button shows a dash.
            country = Api.country.ifEmpty { I18n.deviceCountry() ?: "" }
            row.addView(host.button(
                t("País donde vives") + ": " + (if (country.isNotEmpty()) I18n.countryName(country) else "—")
            ) { RegionPicker.chooseCountry(host, scope) { host.recreate() } },
                wrap().apply { leftMargin = host.dp(12) })
            addView(row, wrap().apply { topMargin = host.dp(22) })
            addView(start, wrap().apply { topMargin = host.dp(22) })
        }

        root.addView(box, FrameLayout.LayoutParams(host.dp(820), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Siembra las preferencias por defecto solo si aún no existen.
        scope.launch {
            // All three writes share one try, so a failure skips every later preference as well.
            try {
                if (Api.appLang.isEmpty()) Api.setPreference("app_lang", I18n.lang)
                if (Api.audioLang.isEmpty())
                    Api.setPreference("audio_lang", I18n.AUDIO_FOR_LANG[I18n.lang] ?: "")
                // The country is seeded only when one could be found; an empty country never
                // overwrites anything.
                if (Api.country.isEmpty() && country.isNotEmpty()) Api.setPreference("country", country)
            } catch (e: Exception) {
                // Los fallos se ignoran; el resto de preferencias queda sin guardar.
            }
        }
    }

    override fun onShow(first: Boolean) {
        // Focus is requested only on the first show so returning to the screen keeps the user's
        // focus.
        if (first) start.requestFocus()
    }
}
