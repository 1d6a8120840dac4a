/*
 * Saves the parental settings with a PUT and passes the server's reply and a saved message to
 * applyParental.
 */
package com.brivovex.tv.screens

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.put
import com.brivovex.tv.i18n.t

import org.json.JSONObject

/** Guarda la configuración parental y la aplica. */
internal suspend fun SettingsScreen.applyParentalConfig(body: JSONObject) {
    val res = Api.put("/account/parental", body)
    applyParental(res, t("Control parental guardado."))
}
