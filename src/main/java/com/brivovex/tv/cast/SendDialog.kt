/*
 * Builds a list dialog that gathers send targets from three sources at once: the account's own
 * screens from the API, DLNA renderers found on the network, and Chromecast routes when a helper
 * is given. Each source fills its own list and calls paint. Paint rebuilds the shown entries in a
 * fixed order and refills the adapter. A click reads the entry at the same position in shown.
 * Closing the dialog stops Chromecast discovery and cancels the DLNA job.
 */
package com.brivovex.tv.cast

import android.app.Activity
import android.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.ListView
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.getList
import com.brivovex.tv.api.objects
import com.brivovex.tv.i18n.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Diálogo para enviar a una pantalla: teles con BrivoVex, Chromecast
 ** y teles LG/Samsung (DLNA) por la wifi. */
class SendDialog(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val chromecast: Chromecast?,
    private val onBrivoVex: (id: Int, name: String) -> Unit,
    private val onChromecast: (routeId: String) -> Unit,
    private val onDlna: (Dlna.Renderer) -> Unit,
) {
    /** Entrada pintada. "Buscando…" y los avisos NO son seleccionables. */
    private sealed class Entry(val label: String) {
        /**
         * Own, Cast and Tv carry what their callback needs; Info carries only a label and does
         * nothing on click.
         */
        class Own(val id: Int, val name: String, label: String) : Entry(label)
        class Cast(val routeId: String, label: String) : Entry(label)
        class Tv(val renderer: Dlna.Renderer, label: String) : Entry(label)
        class Info(label: String) : Entry(label)
    }

    /**
     * casts is replaced on every Chromecast update, while own and tvs only grow.
     */
    private val own = mutableListOf<Entry.Own>()
    private val casts = mutableListOf<Entry.Cast>()
    private val tvs = mutableListOf<Entry.Tv>()

    /**
     * The "Buscando…" row stays until both the API fetch and DLNA discovery have ended.
     */
    private var ownLoaded = false
    private var dlnaDone = false
    private var dlnaJob: Job? = null

    /**
     * paint must not run before show assigns this adapter.
     */
    private lateinit var adapter: ArrayAdapter<String>
    private var shown = mutableListOf<Entry>()

    fun show() {
        val list = ListView(activity)
        adapter = ArrayAdapter(
            activity, android.R.layout.simple_list_item_1, mutableListOf<String>()
        )
        list.adapter = adapter
        val dialog = AlertDialog.Builder(activity)
            .setTitle(t("📺  Enviar a la tele"))
            .setView(list)
            .setNegativeButton(t("Cancelar"), null)
            .create()

        // position matches shown because paint fills the adapter from shown in the same order.
        list.setOnItemClickListener { _, _, position, _ ->
            // Las entradas "Info" (Buscando…, avisos) no hacen nada al pulsarlas
            when (val entry = shown.getOrNull(position)) {
                is Entry.Own -> { dialog.dismiss(); onBrivoVex(entry.id, entry.name) }
                is Entry.Cast -> { dialog.dismiss(); onChromecast(entry.routeId) }
                is Entry.Tv -> { dialog.dismiss(); onDlna(entry.renderer) }
                else -> {}
            }
        }
        dialog.setOnDismissListener {
            chromecast?.stopDiscovery()
            dlnaJob?.cancel()
        }
        dialog.show()
        paint()

        // Teles con BrivoVex: las propias, con cuenta
        scope.launch {
            try {
                // An exception keeps any targets added before it and is otherwise dropped.
                Api.getList("/cast/targets").objects().forEach { target ->
                    val desktop = target.optString("form_factor") == "desktop" ||
                        target.optString("platform") == "windows"
                    // A target is desktop if form_factor is "desktop" or platform is "windows", so
                    // a Windows target with any form factor gets 💻.
                    val icon = if (desktop) "💻" else "📺"
                    own.add(
                        Entry.Own(
                            target.optInt("id"), target.optString("name"),
                            icon + "  " + target.optString("name") +
                                (if (target.optBoolean("paused")) "  ·  " + t("pasará a verse allí") else "") +
                                "  ·  BrivoVex",
                        ),
                    )
                }
            } catch (e: Exception) {
            }
            // This is set even after a failure, so a failed fetch does not leave the searching row
            // showing.
            ownLoaded = true
            paint()
        }
        // DLNA
        dlnaJob = scope.launch {
            Dlna.discover(activity) { r ->
                if (tvs.none { it.renderer.id == r.id }) {
                    tvs.add(Entry.Tv(r, "📺  " + r.name + "  ·  " + r.brand + " (DLNA)"))
                    paint()
                }
            }
            dlnaDone = true
            paint()
        }
        // Chromecast
        chromecast?.startDiscovery { routes ->
            casts.clear()
            // Routes missing from a later update drop out of the list.
            routes.forEach { (routeId, name) ->
                casts.add(Entry.Cast(routeId, "📡  " + name + "  ·  Chromecast"))
            }
            paint()
        }
    }

    private fun paint() {
        shown = mutableListOf<Entry>().apply {
            addAll(own); addAll(casts); addAll(tvs)
        }
        // Example: with two own targets, ownLoaded true and dlnaDone false, three rows show, and
        // the last is "Buscando…".
        if (!ownLoaded || !dlnaDone) shown.add(Entry.Info(t("Buscando…")))
        // This list is empty only when both searches have finished and no source found a screen;
        // the two hint rows then replace it.
        if (shown.isEmpty()) {
            shown.add(Entry.Info(t("No hay ninguna tele disponible.")))
            shown.add(
                Entry.Info(
                    t(
                        "Abre BrivoVex en la tele con la misma cuenta, " +
                            "o enciende una tele LG o Samsung (o un Chromecast) " +
                            "conectada a esta wifi."
                    ),
                ),
            )
        }
        adapter.clear()
        adapter.addAll(shown.map { it.label })
        adapter.notifyDataSetChanged()
    }
}
