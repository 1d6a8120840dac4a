/*
 * Uses the same parental PUT as saving, but reports that parental control was disabled.
 */
package com.brivovex.tv.screens

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.put
import com.brivovex.tv.i18n.t

import org.json.JSONObject

internal suspend fun SettingsScreen.disableParentalControl(body: JSONObject) {
    val res = Api.put("/account/parental", body)
    applyParental(res, t("Control parental desactivado."))
}
