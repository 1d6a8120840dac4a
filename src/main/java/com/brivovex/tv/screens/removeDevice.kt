/*
 * Deletes a device on the server, then repaints the account status and the device list; failures
 * that are not handled as session errors show a dialog.
 */
package com.brivovex.tv.screens

import android.app.AlertDialog

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.delete
import com.brivovex.tv.api.get
import com.brivovex.tv.i18n.t

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Quita un dispositivo y refresca la cuenta y la lista. */
internal suspend fun SettingsScreen.removeDevice(device: JSONObject) {
    try {
        // optInt yields 0 when the id is missing.
        Api.delete("/account/devices/${device.optInt("id")}")
        paintAccount(Api.get("/account/status")); paintDevices()
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { if (!host.handleSessionError(e))
        AlertDialog.Builder(host).setMessage(Api.friendly(e, t("No se pudo quitar."))).setPositiveButton(t("Aceptar"), null).show() }
}
