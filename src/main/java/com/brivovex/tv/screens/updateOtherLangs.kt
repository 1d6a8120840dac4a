/*
 * Sends the other-languages flag, then relabels the button held in the given reference cell.
 */
package com.brivovex.tv.screens

import android.widget.TextView

import com.brivovex.tv.api.Api

import kotlin.jvm.internal.Ref

private suspend fun SettingsScreen.updateOtherLangs(wanted: Boolean, otherButton: Ref.ObjectRef<TextView>, otherLabel: () -> String) {
    Api.setOtherLangs(wanted)
    // El botón es un lateinit local: sin asignar falla como tal.
    (otherButton.element ?: throw UninitializedPropertyAccessException("lateinit property otherButton has not been initialized")).text = otherLabel()
}
