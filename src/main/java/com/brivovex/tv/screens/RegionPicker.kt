/*
 * Shows single-choice dialogs for the app language and the country of residence. Each dialog marks
 * the current value, closes on selection, saves the choice through Api inside the given coroutine
 * scope, then calls onDone. A failed language save is ignored. A failed country save shows an
 * error and skips onDone.
 */
package com.brivovex.tv.screens

import android.app.AlertDialog
import android.widget.Toast
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Selectores de idioma y país con un AlertDialog estándar. */
object RegionPicker {

    fun chooseLanguage(host: MainActivity, scope: CoroutineScope, onDone: () -> Unit) {
        val langs = I18n.LANGS
        // When no entry matches I18n.lang, indexOfFirst gives -1 and no item starts checked.
        val checked = langs.indexOfFirst { it.first == I18n.lang }
        AlertDialog.Builder(host)
            .setTitle(t("Idioma de la aplicación"))
            .setSingleChoiceItems(langs.map { it.second }.toTypedArray(), checked) { dlg, which ->
                dlg.dismiss()
                val code = langs[which].first
                scope.launch {
                    try {
                        Api.setPreference("app_lang", code)
                        // The audio language is only set when none exists yet. A code missing from
                        // AUDIO_FOR_LANG stores an empty string.
                        if (Api.audioLang.isEmpty())
                            Api.setPreference("audio_lang", I18n.AUDIO_FOR_LANG[code] ?: "")
                    } catch (_: Exception) { }
                    // This runs even after a failed save, because the exception above is
                    // swallowed.
                    I18n.setLang(code)
                    onDone()
                }
            }
            .setNegativeButton(t("Cancelar"), null)
            .show()
    }

    fun chooseCountry(host: MainActivity, scope: CoroutineScope, onDone: () -> Unit) {
        // The list is sorted by localized name, so its order follows the current app locale.
        val codes = Locale.getISOCountries()
            .map { it to I18n.countryName(it) }
            .sortedBy { it.second.lowercase(I18n.locale()) }
        // This falls back to the device country, then to an empty string, which matches no code
        // and leaves nothing checked.
        val current = Api.country.ifEmpty { I18n.deviceCountry() ?: "" }
        val checked = codes.indexOfFirst { it.first == current }
        AlertDialog.Builder(host)
            .setTitle(t("País donde vives"))
            .setSingleChoiceItems(codes.map { it.second }.toTypedArray(), checked) { dlg, which ->
                dlg.dismiss()
                scope.launch {
                    try { Api.setPreference("country", codes[which].first) }
                    catch (e: Exception) {
                        if (!host.handleSessionError(e)) Toast.makeText(host, Api.friendly(e), Toast.LENGTH_SHORT).show()
                        // Returning here means onDone only runs after a successful save.
                        return@launch
                    }
                    onDone()
                }
            }
            .setNegativeButton(t("Cancelar"), null)
            .show()
    }
}
