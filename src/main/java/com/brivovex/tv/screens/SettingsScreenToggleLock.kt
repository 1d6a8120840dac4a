/*
 * Unlocks parental controls with the entered PIN, then applies the returned state with a
 * translated confirmation.
 */
package com.brivovex.tv.screens

import android.widget.EditText
import com.brivovex.tv.api.Api
import com.brivovex.tv.i18n.t

internal suspend fun SettingsScreen.unlockWithPin(pin: EditText) {
    val parental = Api.unlockParental(pin.text.toString())
    applyParental(parental, t("Desbloqueado durante 2 horas."))
}
