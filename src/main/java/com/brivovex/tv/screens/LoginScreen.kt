/*
 * Builds a centred, scrollable row: the password form box on the left and PhoneLogin's view on the
 * right. Password login and the forgot-password request share the working flag, so only one of
 * them runs at a time. Both run in scope, rethrow cancellation, and show any other failure in the
 * message label through Api.friendly. A successful password or phone login calls host.enterApp.
 * Saved accounts become buttons that call host.switchAccount directly. The first onShow focuses
 * the user field and starts PhoneLogin.
 */
package com.brivovex.tv.screens

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.forgotPassword
import com.brivovex.tv.api.login
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.input
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.passwordRow
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Acceso: usuario y contraseña, «¿Olvidaste tu contraseña?», entrada con el móvil (PhoneLogin),
 * solicitud de alta (JoinScreen) y las cuentas guardadas en este dispositivo.
 */
class LoginScreen(host: MainActivity) : Screen(host) {

    /**
     * Everything is added to this FrameLayout, and view returns it.
     */
    private val root = FrameLayout(host)
    override val view: View get() = root

    private val user = host.input(t("Usuario o correo electrónico"))
    private val pass = host.input(t("Contraseña"), true)
    /**
     * The label starts empty. say() is the only place that changes its text and colour.
     */
    private val message = host.label("", 14f, Theme.muted)
    /**
     * This is kept as a field so submit can switch its text to "Entrando…" and back to "Entrar" on
     * failure.
     */
    private val enter: TextView = host.button(t("Entrar"), true) { submit() }
    /**
     * PhoneLogin shares this screen's coroutine scope and is only started on the first show.
     */
    private val phone = PhoneLogin(host, scope) { host.enterApp() }

    /** Hay una petición en curso (entrar o recuperar la contraseña). */
    private var working = false

    init {
        val box = host.column()
        box.setPadding(host.dp(36), host.dp(28), host.dp(36), host.dp(28))
        box.background = roundRect(Theme.surface, host.dp(14), Theme.border, host.dp(1))

        box.addView(host.label(t("Iniciar sesión"), 28f, Color.WHITE, true), matchWidth())
        box.addView(host.label(t("Entra con tu usuario y tu contraseña."), 15f, Theme.muted),
            matchWidth().apply { topMargin = host.dp(6); bottomMargin = host.dp(18) })
        box.addView(user, matchWidth())
        box.addView(host.passwordRow(pass), matchWidth().apply { topMargin = host.dp(12) })
        // «Hecho» en el teclado de la contraseña también entra.
        pass.imeOptions = EditorInfo.IME_ACTION_DONE
        // The listener ignores which editor action arrived and returns true, so any action from
        // this field submits and the event is consumed.
        pass.setOnEditorActionListener { _, _, _ -> submit(); true }
        box.addView(message, matchWidth().apply { topMargin = host.dp(12) })
        box.addView(enter, matchWidth().apply { topMargin = host.dp(12) })
        box.addView(host.button(t("¿Olvidaste tu contraseña?")) { forgot() },
            matchWidth().apply { topMargin = host.dp(10) })
        box.addView(host.button(t("¿No tienes cuenta? Solicitar unirse")) { host.push(JoinScreen(host)) },
            matchWidth().apply { topMargin = host.dp(10) })

        // Cuentas ya usadas en este dispositivo: se entra sin escribir la contraseña.
        val saved = Api.savedAccounts()
        // The saved-accounts heading and buttons are only added when at least one account is
        // saved.
        if (saved.isNotEmpty()) {
            box.addView(host.label(t("Cuentas de este dispositivo"), 13f, Theme.muted, true),
                matchWidth().apply { topMargin = host.dp(22) })
            saved.forEach { account ->
                val id = account.optInt("id")
                box.addView(host.button("👤  " + host.accountLabel(account)) { host.switchAccount(id) },
                    matchWidth().apply { topMargin = host.dp(8) })
            }
        }

        val row = host.rowLayout().apply { gravity = Gravity.CENTER_VERTICAL }
        // Box 520dp, gap 24dp and phone panel 360dp make a 904dp wide row.
        row.addView(box, LinearLayout.LayoutParams(host.dp(520), ViewGroup.LayoutParams.WRAP_CONTENT))
        row.addView(phone.view, LinearLayout.LayoutParams(host.dp(360), ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { leftMargin = host.dp(24) })
        // The ScrollView wraps the content and is centred, so the form scrolls only when it is
        // taller than the screen.
        root.addView(ScrollView(host).apply { addView(row) },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    override fun onShow(first: Boolean) {
        // Later shows change nothing, so typed text and PhoneLogin keep their state.
        if (!first) return
        user.requestFocus()
        phone.start()
    }


    private fun say(text: String, error: Boolean = false) {
        message.text = text
        // Errors use the accent colour; other messages use the muted colour.
        message.setTextColor(if (error) Theme.accent else Theme.muted)
    }

    /** Comprueba los campos y entra. */
    private fun submit() {
        if (working) return
        // The user name is trimmed, but the password is not, so spaces in it are sent as typed.
        val u = user.text.toString().trim()
        val p = pass.text.toString()
        if (u.isEmpty() || p.isEmpty()) {
            say(t("Escribe tu usuario y tu contraseña."), true)
            (if (u.isEmpty()) user else pass).requestFocus()
            return
        }
        working = true
        enter.text = t("Entrando…")
        // This clears any message left by an earlier attempt.
        say("")
        scope.launch {
            try {
                Api.login(u, p)
                host.enterApp()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // working is reset only on failure. After a successful login it stays true, so
                // later taps on Entrar or the forgot button are ignored.
                working = false
                enter.text = t("Entrar")
                say(Api.friendly(e, t("No se pudo iniciar sesión. Revisa el usuario y la contraseña.")), true)
                // Focus returns to the password field so it can be retyped.
                pass.requestFocus()
            }
        }
    }

    /** Pide el correo para cambiar la contraseña de la cuenta escrita en el campo de usuario. */
    private fun forgot() {
        if (working) return
        val u = user.text.toString().trim()
        if (u.isEmpty()) {
            say(t("Escribe tu usuario o tu correo y vuelve a pulsar «¿Olvidaste tu contraseña?»."), true)
            user.requestFocus()
            return
        }
        working = true
        say(t("Un momento…"))
        scope.launch {
            try {
                // A true result gets a message that does not say whether the account exists. False
                // means mail cannot be sent right now and is shown as an error.
                if (Api.forgotPassword(u))
                    say(t("Si la cuenta existe, te hemos enviado un correo para cambiar la contraseña."))
                else
                    say(t("Ahora mismo no se pueden enviar correos. Escríbenos para cambiar la contraseña."), true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                say(Api.friendly(e, t("No se pudo enviar el correo. Inténtalo de nuevo.")), true)
            } finally {
                // The finally block clears the flag after success, failure or cancellation alike.
                working = false
            }
        }
    }
}
