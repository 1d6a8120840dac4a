/*
 * Sends the autoplay choice to the API, then relabels the autoplay button.
 */
package com.brivovex.tv.screens

import com.brivovex.tv.api.Api

/** Aplica el autoplay y refresca el botón. */
internal suspend fun SettingsScreen.updateAutoplay(wanted: Boolean) {
    Api.setAutoplay(wanted); autoplayButton.text = autoplayLabel()
}
