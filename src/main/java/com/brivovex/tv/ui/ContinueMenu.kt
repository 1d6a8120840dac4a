/*
 * Shows a two-step dialog flow for a continue-watching card. The first dialog offers one removal
 * option. The second asks whether to keep the saved position, and the answer becomes the keep
 * query flag on an Api.delete call. The call runs in a main-thread coroutine scope owned by the
 * object, so onRemoved and the error toast both run on the main thread.
 */
package com.brivovex.tv.ui

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.delete
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.t
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Menú de una tarjeta de "Seguir viendo": una sola opción, quitarla de la lista.
 */
object ContinueMenu {

    const val KEY = "continue_menu"
    /**
     * This single scope belongs to the object, not to a dialog or Context, so launched removals
     * are not tied to either one's lifecycle.
     */
    private val scope = MainScope()

    fun show(context: Context, item: JSONObject, onRemoved: () -> Unit) {
        val content = item.optJSONObject("content") ?: JSONObject()
        // Episodes are labelled with their series name so the dialog names the show. When
        // series_title is absent, the name falls back to the content's own title.
        val seriesTitle = if (content.optString("type") == "EPISODE") content.str("series_title") else null
        val name = seriesTitle ?: content.optString("title")
        AlertDialog.Builder(context)
            .setTitle(name)
            .setItems(arrayOf<CharSequence>(t("✕  Quitar de Seguir viendo"))) { _, _ -> ask(context, item, name, onRemoved) }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    /**
     * Antes de quitarla se pregunta si se conserva por dónde ibas o se empieza de cero.
     */
    private fun ask(ctx: Context, item: JSONObject, name: String, onRemoved: () -> Unit) {
        val id = item.optInt("content_id")
        AlertDialog.Builder(ctx)
            .setTitle(t("Quitar «{name}» de Seguir viendo", "name" to name))
            .setMessage(t("¿Quieres conservar por dónde ibas? Si lo conservas y lo vuelves a poner, seguirá en ese punto."))
            .setPositiveButton(t("Conservar el punto")) { _, _ -> remove(ctx, id, keep = true, onRemoved) }
            .setNeutralButton(t("Empezar de cero")) { _, _ -> remove(ctx, id, keep = false, onRemoved) }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    /** `keep` = conservar el progreso o borrarlo de cero. */
    private fun remove(ctx: Context, id: Int, keep: Boolean, onRemoved: () -> Unit) {
        scope.launch {
            // The boolean becomes 1 or 0, so id 42 kept with progress requests
            // /history/continue/42?keep=1. onRemoved runs only if the call returns without
            // throwing.
            try { Api.delete("/history/continue/$id?keep=${if (keep) 1 else 0}"); onRemoved() }
            catch (e: Exception) { Toast.makeText(ctx, Api.friendly(e, t("No se ha podido quitar. Inténtalo de nuevo.")), Toast.LENGTH_LONG).show() }
        }
    }
}
