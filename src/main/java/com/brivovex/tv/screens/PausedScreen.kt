/*
 * Shows the screen for a session paused by another device. A full-size frame holds animated ghost
 * rows behind a centered card with the logo, a heading naming the device from Api.pausedBy, a body
 * line, two buttons and a status line. ghostRows and brandLogo add their animators to one shared
 * list, which the frame starts when attached and cancels when detached. "Continue here" runs
 * resume, which calls Api.resume and then host.enterApp; on failure it restores the button and
 * shows the login screen or an error. The working flag blocks both buttons while a resume is
 * running.
 */
package com.brivovex.tv.screens

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.resume
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import com.brivovex.tv.ui.brandBannerBackground
import com.brivovex.tv.ui.brandLogo
import com.brivovex.tv.ui.ghostRows
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * "Sesión pausada por otro dispositivo". Dos salidas: "Continuar aquí" reanuda la sesión en esta TV
 * (el otro dispositivo se pausa), o "Entrar con otra cuenta" lleva al selector de cuentas.
 *
 * El motivo ("tu cuenta se usa en X") se lee de `Api.pausedBy`.
 */
class PausedScreen(host: MainActivity) : Screen(host) {

    /**
     * Set before the coroutine starts and cleared only on failure, so after a successful resume
     * any further press is ignored.
     */
    private var working = false
    /**
     * Filled while root is built, so it is complete before the first attach starts the animators.
     */
    private val animators = ArrayList<ValueAnimator>()
    private val status = host.label("", 15f, Theme.accent)
    private val go: TextView = host.button(t("Continuar aquí"), primary = true) { resume() }

    private val root = object : FrameLayout(host) {
        override fun onAttachedToWindow() { super.onAttachedToWindow(); animators.forEach { it.start() } }
        // The animators are cancelled before super runs, so they stop with the view and do not
        // keep running off-screen.
        override fun onDetachedFromWindow() { animators.forEach { it.cancel() }; super.onDetachedFromWindow() }
    }.also {
        it.addView(host.ghostRows(animators, 0.5f), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val card = column(host).apply {
            gravity = Gravity.CENTER_HORIZONTAL       // centra los hijos horizontalmente
            setPadding(host.dp(44), host.dp(30), host.dp(44), host.dp(30))
            background = brandBannerBackground(host)
        }
        // Marca arriba, centrada horizontalmente.
        card.addView(host.brandLogo(animators), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, host.dp(52)))

        val by = Api.pausedBy
        // For example, pausedBy "Salón" yields a heading with «Salón», while an empty value falls
        // back to the generic sentence.
        val heading = if (by.isNotEmpty()) t("Tu cuenta se está usando en «{device}»", "device" to by)
                      else t("Tu cuenta se está usando en otro dispositivo")
        card.addView(host.label(heading, 24f, Color.WHITE, bold = true).apply {
            gravity = Gravity.CENTER; maxWidth = host.dp(640)
        }, wrap().apply { topMargin = host.dp(18) })

        val name = Api.userName
        // For example, the name "Ana" gives "Ana, aquí ha quedado…", and an empty name leaves the
        // sentence without a prefix.
        val body = (if (name.isNotEmpty()) "$name, " else "") +
            t("aquí ha quedado en pausa. Si continúas aquí, se pausará en el otro.")
        card.addView(host.label(body, 16f, Theme.text).apply {
            gravity = Gravity.CENTER; maxWidth = host.dp(640)
        }, wrap().apply { topMargin = host.dp(8) })

        // Botones juntos, centrados en la tarjeta.
        card.addView(rowLayout(host).apply {
            addView(go, wrap())
            addView(host.button(t("Entrar con otra cuenta")) { otherAccount() },
                wrap().apply { leftMargin = host.dp(12) })
        }, wrap().apply { topMargin = host.dp(24) })

        status.gravity = Gravity.CENTER
        card.addView(status, wrap().apply { topMargin = host.dp(10) })
        it.addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
            leftMargin = host.dp(24); rightMargin = host.dp(24)
        })
    }
    override val view get() = root

    /**
     * Focus is requested only on the first show, so a later return keeps whatever focus the user
     * had.
     */
    override fun onShow(first: Boolean) { if (first) go.requestFocus() }

    private fun resume() {
        if (working) return
        // Clears any previous error and changes the button label while the request runs.
        working = true; go.text = t("Un momento…"); status.text = ""
        scope.launch {
            try {
                Api.resume()
                host.enterApp()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                working = false
                go.text = t("Continuar aquí")
                // If the failure left the account logged out, the screen goes to login; otherwise
                // it stays here with a readable message.
                if (!Api.loggedIn) host.showLogin()
                else status.text = Api.friendly(e, t("No se pudo continuar. Inténtalo de nuevo."))
            }
        }
    }

    private fun otherAccount() {
        // Ignored while a resume is running, so the two actions cannot overlap.
        if (working) return
        host.showAccounts()              // salir para que entre otra cuenta
    }
}
