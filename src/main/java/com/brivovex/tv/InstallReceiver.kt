/*
 * Turns package installer status broadcasts into user actions. A pending confirmation opens the
 * system installer and success stays silent. Each failure kind shows a long toast with a
 * translated message.
 */
package com.brivovex.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast
import com.brivovex.tv.i18n.t

class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra counts as a generic failure and falls to the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // The new-task flag is required to start an activity from a receiver's context.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(confirm)
                } catch (_: Exception) {
                    Toast.makeText(context, t("No se pudo abrir el instalador del sistema."), Toast.LENGTH_LONG).show()
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            // Both failure kinds share one message that asks the user to uninstall and reinstall.
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_CONFLICT ->
                Toast.makeText(
                    context,
                    t("La versión descargada no es compatible con la instalada. Desinstala BrivoVex e instálala de nuevo."),
                    Toast.LENGTH_LONG,
                ).show()
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                Toast.makeText(context, t("No hay espacio suficiente en el dispositivo."), Toast.LENGTH_LONG).show()
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                Toast.makeText(context, t("Instalación cancelada."), Toast.LENGTH_LONG).show()
            else -> Toast.makeText(context, t("No se pudo instalar la actualización."), Toast.LENGTH_LONG).show()
        }
    }
}
