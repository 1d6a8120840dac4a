/*
 * Sends both typed passwords to the account password endpoint.
 */
package com.brivovex.tv.screens

import android.widget.EditText

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.put

import org.json.JSONObject

/** Cambia la contraseña y limpia los campos. */
internal suspend fun SettingsScreen.changePassword(current: EditText, next: EditText) {
    val body = JSONObject()
        .put("current_password", current.text.toString())
        .put("new_password", next.text.toString())
    Api.put("/account/password", body)
    // The fields are cleared only after the request returns, so a thrown error leaves both fields
    // filled.
    current.setText("")
    next.setText("")
}
