/*
 * Saves the subtitle_lang preference, then refreshes the subtitle button's label.
 */
package com.brivovex.tv.screens

import com.brivovex.tv.api.Api

internal suspend fun SettingsScreen.updateSubtitleLang(code: String) {
    Api.setPreference("subtitle_lang", code); subtitleButton.text = subtitleLabel()
}
