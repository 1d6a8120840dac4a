package com.brivovex.tv

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** Contrato de una pantalla. */
abstract class Screen(val host: MainActivity) {
    /** Ámbito de corrutinas de la pantalla; se cancela en [onDestroy]. */
    val scope = MainScope()

    /** Vista raíz de la pantalla. */
    abstract val view: View

    /** Última vista enfocada en esta pantalla. */
    var lastFocus: View? = null

    /** Se llama al mostrarse la pantalla; [first] indica si es la primera vez. */
    open fun onShow(first: Boolean) {}

    /** Gestión específica de teclas en esta pantalla (p. ej. Atrás).
     *  Devuelve true si la ha consumido. Por defecto no intercepta nada. */
    open fun onKey(keyCode: Int): Boolean = false

    /** Se llama al cerrarse la pantalla; cancela [scope]. */
    open fun onDestroy() = scope.cancel()
}
