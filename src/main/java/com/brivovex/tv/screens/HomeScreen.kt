package com.brivovex.tv.screens

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.brivovex.tv.MainActivity
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.objects
import com.brivovex.tv.api.str
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.Card
import com.brivovex.tv.ui.CardKind
import com.brivovex.tv.ui.HeroView
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.cardRow
import com.brivovex.tv.ui.continueCard
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.matchWidth
import com.brivovex.tv.ui.titleCard
import org.json.JSONObject

/** Inicio: hero de destacadas, «Seguir viendo», el top 10 del país de la cuenta y las filas
 *  que manda el servidor (`GET /home`). Al volver a mostrarse se recarga en silencio. */
class HomeScreen(host: MainActivity) : ScrollScreen(host) {

    /** Última respuesta pintada: si la recarga trae lo mismo, no se repinta (ni se pierde el foco). */
    private var shown: String? = null

    override fun onShow(first: Boolean) {
        // La primera vez con indicador de carga; después, en silencio y sin mensajes de error.
        load(first) {
            val data = Api.get("/home")
            val text = data.toString()
            if (text != shown) {
                // Con el foco dentro del inicio (o la primera vez) se lleva al principio al repintar.
                val focus = first || view.findFocus() != null
                render(data, focus)
                shown = text
            }
        }
    }

    private fun render(data: JSONObject, focus: Boolean) {
        content.removeAllViews()
        var firstFocus: View? = null

        // Hero de destacadas.
        val featured = data.optJSONArray("featured").objects()
        if (featured.isNotEmpty()) {
            val hero = HeroView(host, featured, { playTitle(it) },
                { host.push(TitleScreen(host, it.optInt("id"))) })
            content.addView(hero, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (host.resources.displayMetrics.heightPixels * 0.56f).toInt()))
            firstFocus = hero.firstFocus()
        }

        // Seguir viendo (pulsación larga: quitar de la lista).
        val cont = data.optJSONArray("continue").objects()
        if (cont.isNotEmpty()) {
            content.addView(host.cardRow(t("Seguir viendo"), cont.map { continueCard(it) },
                CardKind.WIDE) { openContinue(it) })
        }

        // Top 10 del país de la cuenta.
        val trending = data.optJSONArray("trending").objects()
        if (trending.isNotEmpty()) {
            val code = data.str("trending_country")
            val heading = if (code != null) t("Top 10 en {country}", "country" to I18n.countryName(code))
                else t("Top 10")
            content.addView(host.cardRow(heading, trending.map { titleCard(it, false) },
                CardKind.RANKED) { openTitle(it) })
        }

        // Filas del servidor; las vacías no se pintan.
        for (row in data.optJSONArray("rows").objects()) {
            val items = row.optJSONArray("items").objects()
            if (items.isEmpty()) continue
            content.addView(host.cardRow(row.optString("name"), items.map { titleCard(it, true) },
                CardKind.WIDE) { openTitle(it) })
        }

        // Sin nada que mostrar, un aviso dentro del contenido (load oculta la capa de mensajes al terminar).
        if (content.childCount == 0) {
            content.addView(host.label(t("Todavía no hay contenido en el catálogo."), 17f, Theme.text).apply {
                gravity = Gravity.CENTER
                setPadding(host.dp(48), host.dp(80), host.dp(48), 0)
            }, matchWidth())
            return
        }
        if (focus) (firstFocus ?: content.getChildAt(0)).requestFocus()
    }

    /** Una tarjeta de «Seguir viendo»: las series abren su ficha; lo demás sigue reproduciéndose. */
    private fun openContinue(card: Card) {
        val d = card.data
        val c = d.optJSONObject("content") ?: JSONObject()
        if (c.optString("type") == "SERIES" && !c.isNull("title_id"))
            host.push(TitleScreen(host, c.optInt("title_id")))
        else host.play(d.optInt("content_id"))
    }
}
