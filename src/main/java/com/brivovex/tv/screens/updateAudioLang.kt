/*
 * Saves the audio_lang preference, then refreshes the audio button's label.
 */
package com.brivovex.tv.screens

import com.brivovex.tv.api.Api

internal suspend fun SettingsScreen.updateAudioLang(code: String) {
    Api.setPreference("audio_lang", code); audioButton.text = audioLabel()
}
