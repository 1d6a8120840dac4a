/*
 * Builds a centred card from the update JSON with a title, version text, optional release notes,
 * two action buttons, a status line and numbered manual steps. The primary button calls start(),
 * which uses the working flag to allow one attempt at a time. It downloads in the screen's scope,
 * writes progress into status and then passes the file to Updater.install. On failure it shows the
 * error in the accent colour, and it resets the button either way. The address shown in the manual
 * steps is the same one passed to the download.
 */
package com.brivovex.tv.screens

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.Updater
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Full screen shown when a new version is available. When [mandatory], the secondary button
 * exits the app; otherwise it skips the update.
 *
 * Downloads the APK and opens it with Android's system installer. The manual steps
 * (Downloader) are always listed below in case that doesn't work.
 */
class UpdateScreen(host: MainActivity, private val update: JSONObject, private val mandatory: Boolean = true) : Screen(host) {

    val optional: Boolean get() = !mandatory

    private val root = FrameLayout(host)
    private val status = label(host, "", 15f, Theme.text)
    private val now: TextView = button(host, t("Actualizar ahora"), primary = true) { start() }
    /**
     * Set by start() and cleared in its finally block, so repeated presses while a download runs
     * are ignored.
     */
    private var working = false

    init {
        val box = column(host)
        box.setPadding(dp(host, 40), dp(host, 34), dp(host, 40), dp(host, 34))
        box.background = roundRect(Theme.surface, dp(host, 14), Theme.border, dp(host, 1))

        box.addView(label(host, if (mandatory) t("Hay que actualizar BrivoVex") else t("Hay una versión nueva de BrivoVex"), 28f, Color.WHITE, bold = true), matchWidth())

        val latest = update.str("latest_version")
        // With latest "2.1" this reads "…y la actual es la 2.1."; without latest_version only the
        // installed version is shown. The mandatory sentence is appended after a single space.
        val versions = (if (latest != null) t("Tienes la versión {v} y la actual es la {latest}.", "v" to Api.installedVersion, "latest" to latest) else t("Tienes la versión {v}.", "v" to Api.installedVersion)) +
            (if (mandatory) " " + t("Para seguir usando la aplicación instala la versión nueva.") else "")
        box.addView(label(host, versions, 16f, Theme.text), matchWidth().apply { topMargin = dp(host, 10) })

        // The heading and notes are added only when release_notes is present, and the notes are
        // capped at six lines.
        update.str("release_notes")?.let {
            box.addView(label(host, t("Novedades"), 14f, Theme.muted, bold = true), matchWidth().apply { topMargin = dp(host, 18) })
            box.addView(label(host, it, 14f, Theme.muted, maxLines = 6), matchWidth().apply { topMargin = dp(host, 4) })
        }

        val actions = rowLayout(host)
        actions.addView(now, wrap())
        val later = button(host, if (mandatory) t("Salir") else t("Más tarde")) {
            // In mandatory mode there is no way past this screen except updating or closing the
            // activity.
            if (mandatory) host.finish() else host.skipUpdate()
        }
        actions.addView(later, wrap().apply { leftMargin = dp(host, 12) })
        box.addView(actions, wrap().apply { topMargin = dp(host, 22) })

        box.addView(status, matchWidth().apply { topMargin = dp(host, 12) })

        // Fallback: the manual way, in case the automatic one doesn't work
        box.addView(label(host, t("Si no se puede actualizar desde aquí:"), 13f, Theme.muted, bold = true), matchWidth().apply { topMargin = dp(host, 20) })
        val steps = listOf(
            t("Abre la aplicación «Downloader» en la tele."),
            t("Escribe la dirección") + "  " + address(update),
            t("Cuando termine la descarga pulsa «Instalar» y vuelve a abrir BrivoVex."),
        )
        // Each step is numbered from 1, as "1.  " followed by the step text.
        steps.forEachIndexed { i, s ->
            box.addView(label(host, "${i + 1}.  $s", 13f, Theme.muted), matchWidth().apply { topMargin = dp(host, 4) })
        }

        // The card is a fixed 720dp wide, centred in the frame, and its height follows its
        // content.
        root.addView(box, FrameLayout.LayoutParams(dp(host, 720), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override val view: View get() = root

    override fun onShow(first: Boolean) {
        // Focus moves only on the first show, so later shows leave focus where it is.
        if (first) now.requestFocus()
    }

    private fun start() {
        if (working) return
        working = true
        now.text = t("Descargando…")
        status.setTextColor(Theme.text)
        status.text = t("Descargando la versión nueva…")
        scope.launch {
            try {
                val apk = Updater.download(host, address(update)) { pct ->
                    status.text = t("Descargando la versión nueva…") + if (pct >= 0) " $pct %" else ""
                }
                status.text = t("Abriendo el instalador. Pulsa «Actualizar» o «Instalar» cuando la tele lo pregunte. La primera vez pedirá permiso para instalar aplicaciones desde BrivoVex: acéptalo y vuelve a pulsar «Actualizar ahora».")
                Updater.install(host, apk)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.setTextColor(Theme.accent)
                // Uses the exception message, or the translated "error desconocido" when the
                // message is null.
                status.text = t("No se pudo actualizar desde aquí ({error}). Inténtalo de nuevo o sigue los pasos de abajo.", "error" to (e.message ?: t("error desconocido")))
            } finally {
                working = false
                now.text = t("Actualizar ahora")
            }
        }
    }

    companion object {
        fun address(update: JSONObject): String =
            (update.str("download_url") ?: "player-downloads.example/tv")
                .removePrefix("https://").removePrefix("http://").trimEnd('/')
    }
}
