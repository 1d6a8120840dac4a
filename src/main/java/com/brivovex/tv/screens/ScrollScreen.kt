package com.brivovex.tv.screens

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivovex.tv.MainActivity
import com.brivovex.tv.Screen
import com.brivovex.tv.api.Api
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Card
import com.brivovex.tv.ui.LoadingView
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.wrap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Cabecera y contenido vertical compartidos.
 *  `header`  = cabecera ANCLADA arriba, NO se desplaza con el contenido.
 *  `content` = columna dentro del scroll. */
abstract class ScrollScreen(host: MainActivity) : Screen(host) {

    /**
     * Hidden until a subclass fills it, so an empty header takes no space.
     */
    protected val header = column(host).apply { visibility = View.GONE }
    protected val content = column(host).apply {
        clipChildren = false
        setPadding(0, 0, 0, host.dp(40))
    }
    private val scroll = ScrollView(host).apply {
        isVerticalScrollBarEnabled = false
        isFocusable = false  // el scroll no recibe foco
        addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    private val status = column(host).apply { gravity = Gravity.CENTER }
    private val root = FrameLayout(host).apply {
        // columna = (cabecera fija arriba) + (scroll que ocupa el resto)
        val col = column(host)
        col.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 makes the scroll take exactly the space left below the header.
        col.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the column so the loading or message layer draws on top of the content.
        addView(status, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    override val view: View get() = root

    /** Token del indicador de carga que debe cerrarse; 0 = sin indicador. */
    protected var loadId = 0

    /** Indicador de carga a pantalla completa. */
    protected fun showLoading() {
        status.removeAllViews()
        status.addView(LoadingView(host), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        status.visibility = View.VISIBLE
    }

    /** true = contenido entregado por partes: `load` no cierra el indicador
     *  de carga al terminar el bloque. */
    protected open val progressiveLoad = false
    /**
     * Resetting to 0 means a later call reports an already closed token as 0 rather than closing
     * the same one twice.
     */
    protected fun loadFinished() { host.loadDone(loadId); loadId = 0 }

    /** Mensaje centrado (ocupa toda la pantalla). Con `retry`, ofrece un
     *  botón para repetir la carga. */
    protected fun showMessage(text: String, retry: (() -> Unit)? = null) {
        status.removeAllViews()
        status.addView(label(host, text, 17f, Theme.text).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(host.dp(620), ViewGroup.LayoutParams.WRAP_CONTENT))
        if (retry != null) {
            val b = button(host, t("Reintentar"), primary = true) { retry() }
            status.addView(b, wrap().apply { topMargin = host.dp(18) })
            b.requestFocus()
        }
        status.visibility = View.VISIBLE
    }

    protected fun hideStatus() { status.visibility = View.GONE }

    /** Ejecuta `block` en el scope de la pantalla. Con `showSpinner` muestra
     *  el indicador de carga y, si falla, un mensaje con reintento. */
    protected fun load(showSpinner: Boolean, block: suspend () -> Unit) {
        // loadId is only assigned when the spinner is shown.
        if (showSpinner) { showLoading(); loadId = host.loadStart() }
        scope.launch {
            // With progressiveLoad, the subclass must call loadFinished itself once the last part
            // arrives; hideStatus still runs here.
            try { block(); hideStatus(); if (showSpinner && !progressiveLoad) loadFinished() }
            catch (ce: CancellationException) {
                // Rethrown first because the generic Exception handler below would otherwise catch
                // it and show a failure message.
                throw ce  // la cancelación se propaga, no es un error
            }
            catch (e: Exception) {
                // Only a spinner load owns the token; it is reset so a later finish closes nothing.
                if (showSpinner) { host.loadCancel(loadId); loadId = 0 }
                // Session errors are left to the host and never get a retry message.
                if (host.handleSessionError(e)) return@launch  // error de sesión: sin reintento
                // Loads without a spinner fail silently and show no message.
                if (showSpinner)
                    // The retry reruns the same block, always with the spinner.
                    Api.friendly(e, t("No se pudo cargar el contenido.")).let { msg ->
                        showMessage(msg, retry = { load(true, block) })
                    }
            }
        }
    }

    /** Abre el detalle de una tarjeta (resuelve el id desde los datos crudos). */
    protected fun openTitle(card: Card) {
        // optInt yields 0 when the card data has no id.
        host.push(TitleScreen(host, card.data.optInt("id")))
    }

    /** Click de tarjeta en filas que mezclan películas y series:
     *  - PELÍCULA → reproduce directo con su `play_id`.
     *  - Lo demás → abre el detalle. */
    protected fun playTitle(t: JSONObject) {
        // Only an exact "MOVIE" type plays directly; a missing type opens the detail screen.
        if (t.optString("type") == "MOVIE") host.play(t.optInt("play_id"))
        else host.push(TitleScreen(host, t.optInt("id")))
    }
}
