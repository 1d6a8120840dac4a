package com.brivovex.tv

import android.content.Intent
import android.view.View
import com.brivovex.tv.api.Api
import com.brivovex.tv.radio.RadioPlayer
import com.brivovex.tv.radio.RadioService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stub.StubServer

/** Radio (job 11): browse, favourite, play / pause / stop, the mini-player and the notification's way back. */
class RadioTest : AppTestBase() {
    /** The player outlives the test's application, so it is let go as MainActivity.onDestroy does. */
    @After
    fun stopRadio() { RadioPlayer.stop(); RadioPlayer.releaseIfIdle() }

    @Test
    fun browseFavouritePlayAndComeBackFromTheNotification() {
        val controller = launch()
        val a = controller.get()
        signIn(a, "ana", "ana12345")
        waitText(a, "Ana García  ▾")
        tab(a, "Radio")
        waitText(a, "Todas las emisoras  ·  5")
        assertTrue(texts(a).containsAll(listOf("Tus favoritas", "Onda Centro", "España  ▾")))
        click(a, "Rock")
        waitText(a, "Rock  ·  1")
        click(a, "España  ▾")
        val countries = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem((0 until countries.count).first { countries.getItem(it).toString().startsWith("Argentina") })
        waitText(a, "Todas las emisoras  ·  2")
        assertTrue(StubServer.requests().contains("GET /radio/tags?country=AR"))
        fill(a, "Buscar emisora…", "rock")
        waitFor("the results", stepMs = 100) { texts(a).contains("Resultados  ·  2") }

        val card = viewWithText(a, "Thames Rock").parent.parent as View
        card.performLongClick(); settle()
        waitFor("the favourite saved") { 12 in StubServer.state.users.first { it.username == "ana" }.radioFavs }
        card.performClick(); settle()
        assertEquals(12, RadioPlayer.station?.optInt("id"))
        assertEquals(RadioService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        assertTrue(texts(a).any { it == "Conectando…" || it == "En directo" })
        click(a, "❚❚  Pausa")
        waitText(a, "▶  Reproducir")

        // Away from the Radio tab the floating mini-player carries the station.
        tab(a, "Inicio")
        waitFor("the mini-player") { texts(a).containsAll(listOf("Thames Rock", "En pausa")) }
        controller.newIntent(Intent(a, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_RADIO, true))
        waitText(a, "Todas las emisoras")
        assertNull(find(a.window.decorView) { it.isShown && it.contentDescription == "Cerrar la radio" })
        click(a, "✕")
        assertNull(RadioPlayer.station)
        assertTrue(Api.loggedIn)
    }

    @Test
    fun favouriteRolledBackWhenTheServerRefuses() {
        val a = loginAs("ana", "ana12345")
        tab(a, "Radio")
        waitText(a, "Todas las emisoras  ·  5")
        StubServer.setSetting("radio_enabled", false)
        val card = viewWithText(a, "Rock Norte FM").parent.parent as View
        card.performLongClick()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "No se ha podido guardar. Inténtalo de nuevo." }
        // Rolled back: the next long press adds it again.
        StubServer.setSetting("radio_enabled", true)
        card.performLongClick()
        waitFor("the favourite saved") { 2 in StubServer.state.users.first { it.username == "ana" }.radioFavs }
    }
}
