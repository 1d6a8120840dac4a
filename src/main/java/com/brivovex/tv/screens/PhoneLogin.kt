/*
 * Shows a login panel with a QR code, a short link and a user code taken from a device-login
 * session, and polls the server until a phone approves that session. The constructor builds the
 * views once. start() launches one coroutine in the given scope: it requests a session, fills the
 * views, then polls at the server's interval. Denial, expiry or a 4xx error requests a new
 * session, approval calls onApproved and ends the loop, and a disabled feature hides the whole
 * box. Because the coroutine writes to views, the scope must dispatch on the main thread.
 */
package com.brivovex.tv.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.ApiException
import com.brivovex.tv.api.pollDeviceLogin
import com.brivovex.tv.api.startDeviceLogin
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.wrap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * "Con el móvil": el usuario escanea el QR con el móvil y el flujo
 * device-login hace entrar a la tele sin escribir la contraseña.
 *
 * Si el servidor lo tiene desactivado, la caja se oculta. El enlace y el
 * código quedan a la vista como segunda opción para quien no tenga cámara.
 */
class PhoneLogin(
    private val host: MainActivity,
    private val scope: CoroutineScope,
    private val onApproved: () -> Unit,
) {
    private val box = host.column().apply {
        setPadding(host.dp(28), host.dp(26), host.dp(28), host.dp(26))
        background = roundRect(Theme.surface, host.dp(14), Theme.border, host.dp(1))
        gravity = Gravity.CENTER_HORIZONTAL
    }
    /**
     * The white background and padding keep a light margin around the symbol even when FIT_CENTER
     * scales the bitmap inside the 220dp square.
     */
    private val qr = ImageView(host).apply {
        setBackgroundColor(Color.WHITE)                 // fondo blanco para el QR
        setPadding(host.dp(6), host.dp(6), host.dp(6), host.dp(6))
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private val link = host.label("", 13f, Color.WHITE, bold = true)
    /**
     * This placeholder stays visible until the first session arrives.
     */
    private val code = host.label("····-····", 18f, Color.WHITE, bold = true)
    private val note = host.label("", 13f, Theme.muted)

    /**
     * This holds the single running login loop, kept so start() can cancel it.
     */
    private var job: Job? = null

    /**
     * The column stacks children in the order they are added, so the order of these calls is the
     * on-screen order from top to bottom.
     */
    init {
        box.addView(host.label(t("Con el móvil"), 22f, Color.WHITE, bold = true), wrap())
        box.addView(
            host.label(
                t("Escanea el QR con la cámara del móvil y pon allí tu usuario y contraseña: la tele entrará sola."),
                14f, Theme.text,
            ).apply { gravity = Gravity.CENTER_HORIZONTAL },
            matchWidth().apply { topMargin = host.dp(10) },
        )
        box.addView(qr, LinearLayout.LayoutParams(host.dp(220), host.dp(220)).apply {
            topMargin = host.dp(14)
        })
        box.addView(
            host.label(t("¿Sin cámara? Entra en"), 12f, Theme.muted),
            wrap().apply { topMargin = host.dp(12) },
        )
        box.addView(link, wrap())
        box.addView(host.label(t("y escribe"), 12f, Theme.muted), wrap())
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
        box.addView(code, wrap())
        note.gravity = Gravity.CENTER_HORIZONTAL
        box.addView(note, matchWidth().apply { topMargin = host.dp(8) })
    }

    /** Vista para embeberla en la pantalla de acceso. */
    val view: View
        get() = box

    /** Empieza (o reinicia) la sesión de entrada. */
    fun start() {
        // Cancelling first stops two loops from polling and overwriting the same views at once.
        job?.cancel()
        job = scope.launch {
            while (true) {
                val session: JSONObject = try {
                    Api.startDeviceLogin()
                } catch (e: ApiException) {
                    // These two codes mean the feature is unavailable, so the box is hidden and
                    // the loop ends for good. Any other error shows a message and retries after 10
                    // seconds.
                    if (e.code == "DEVICE_LOGIN_DISABLED" || e.code == "NOT_FOUND") {
                        box.visibility = View.GONE
                    } else {
                        note.text = t("Sin conexión con el servidor: se reintenta en unos segundos.")
                        delay(10_000)
                        continue
                    }
                    return@launch
                }
                link.text = session.optString("verification_url")
                    .removePrefix("https://").removePrefix("http://")
                code.text = session.optString("user_code")
                // A missing "qr" array becomes empty, which draws a blank 64-pixel white square
                // with no logo.
                qr.setImageDrawable(qrDrawable(session.optJSONArray("qr") ?: JSONArray()))
                // The interval is clamped to 2–30 seconds and defaults to 3. For example, 1
                // becomes 2000 ms and 60 becomes 30000 ms.
                val everyMs = (session.optInt("interval", 3).coerceIn(2, 30)) * 1000L

                while (true) {
                    // Waiting comes before the request, so the first poll happens one interval
                    // after the code is shown.
                    delay(everyMs)
                    try {
                        val ready = Api.pollDeviceLogin(session.optString("device_code"))
                        if (ready) {
                            onApproved()
                            return@launch
                        }
                        // A successful poll that is not yet approved clears any earlier error
                        // text.
                        note.text = ""              // esperando que apruebe el móvil
                    } catch (e: ApiException) {
                        when {
                            e.code == "DEVICE_LOGIN_DENIED" -> {
                                note.text = t("Se ha cancelado desde el móvil. Aquí tienes un código nuevo.")
                                break
                            }
                            e.code == "DEVICE_CODE_EXPIRED" || e.code == "DEVICE_CODE_INVALID" -> break
                            // Other 4xx errors show a readable message and start a new session.
                            // Anything else keeps polling the same device_code.
                            e.status in 400..499 -> { note.text = Api.friendly(e); break }
                            else -> note.text = t("Sin conexión con el servidor: se reintenta en unos segundos.")
                        }
                    }
                }
                // Fuera del bucle interno = sesión perdida o caducada: se vuelve a pedir una.
            }
        }
    }

    /** Dibuja la matriz del QR en un mapa de bits. */
    private fun qrDrawable(rows: JSONArray): BitmapDrawable {
        // Each row is a string where '1' marks a dark module. Any other character, or a short row,
        // is left white.
        val n = rows.length()
        val quiet = 4                                       // zona de silencio
        val module = 8
        // For a 25-row matrix the side is (25 + 8) * 8 = 264 px, including a 4-module white margin
        // on every side.
        val size = (n + quiet * 2) * module
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)
        val paint = Paint().apply { color = Color.BLACK; isAntiAlias = false }
        for (y in 0 until n) {
            val row = rows.optString(y)
            for (x in row.indices) {
                if (row[x] != '1') continue
                val left = ((x + quiet) * module).toFloat()
                val top = ((y + quiet) * module).toFloat()
                canvas.drawRect(left, top, left + module, top + module, paint)
            }
        }
        // Logo sobre un recuadro blanco en el centro (~22% del lado).
        val logo = host.resources.getIdentifier("qr_icon", "drawable", host.packageName)
        if (logo != 0 && n > 0) {
            // The backdrop is 22% of the symbol width without the margin. For n = 25 that gives
            // 200 * 0.22 = 44 px, an inset of 5.28 px, and left = (264 − 44) / 2 = 110, which
            // centres it because the bitmap is square.
            val box = n * module * 0.22f
            val inset = box * 0.12f
            val left = (size - box) / 2f
            val backdrop = Paint().apply { color = Color.WHITE; isAntiAlias = true }
            canvas.drawRoundRect(RectF(left, left, left + box, left + box),
                box * 0.18f, box * 0.18f, backdrop)
            host.resources.getDrawable(logo, null)?.apply {
                setBounds((left + inset).toInt(), (left + inset).toInt(),
                    (left + box - inset).toInt(), (left + box - inset).toInt())
                draw(canvas)
            }
        }
        return BitmapDrawable(host.resources, bitmap)
    }
}
