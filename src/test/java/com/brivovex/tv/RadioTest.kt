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
import org.robolectric.shadows.ShadowToast
import stub.Station
import stub.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Radio (job 11): browse, favourite, play / pause / stop, the mini-player and the notification's way back. */
class RadioTest : AppTestBase() {
    /** The player outlives the test's application, so it is let go as MainActivity.onDestroy does. */
    @After
    fun stopRadio() { RadioPlayer.stop(); RadioPlayer.releaseIfIdle() }

    /** Opens the radio's country picker and chooses the country whose name starts with [name]. */
    private fun pickCountry(a: MainActivity, name: String) {
        viewWithText(a, texts(a).first { it.endsWith("  ▾") && it != "Ana García  ▾" }).performClick(); settle()
        val list = dialog().listView.adapter
        shadowOf(dialog()).clickOnItem((0 until list.count).first { list.getItem(it).toString().startsWith(name) })
        settle()
    }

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
        pickCountry(a, "Argentina")
        waitText(a, "Todas las emisoras  ·  2")
        assertTrue(StubServer.requests().contains("GET /radio/tags?country=AR"))
        fill(a, "Buscar emisora…", "rock")
        waitFor("the results", stepMs = 100) { texts(a).contains("Resultados  ·  2") }

        val card = viewWithText(a, "Thames Rock").parent.parent as View
        card.performLongClick(); settle()
        waitFor("the favourite saved") { 12 in StubServer.state.users.first { it.username == "ana" }.radioFavs }
        // The stand-in's 4 s stream would end at once under Robolectric and the queue go on to the next favourite,
        // so station 12's stream is held back until the checks are done.
        val streamHeld = CountDownLatch(1)
        StubServer.gate = { if (it == "GET /media/radio.wav?s=12") streamHeld.await(60, TimeUnit.SECONDS) }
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
        streamHeld.countDown()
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

    @Test
    fun lateAnswersAndDoublePressesDoNotMixLists() {
        // 65 Portuguese stations: more than a page; every second one carries "pop" and a blank tag.
        for (i in 1..65) StubServer.state.stations += Station(org.json.JSONObject().put("id", 100 + i).put("name", "Lisboa $i")
            .put("country", "PT").put("tags", org.json.JSONArray(if (i % 2 == 0) listOf("fado") else listOf("pop", ""))))
        val a = loginAs("ana", "ana12345")
        tab(a, "Radio")
        waitText(a, "Todas las emisoras  ·  5")
        fun stations() = texts(a).count { it.startsWith("Lisboa ") }
        fun release(latch: CountDownLatch, line: String) {
            latch.countDown()
            waitFor("the held answer") { StubServer.requests().contains(line) }
            settle(600)
        }

        // Argentina's genres arrive after Portugal was picked: the chips stay Portugal's, with no blank one.
        val tagsHeld = CountDownLatch(1)
        StubServer.gate = { if (it == "GET /radio/tags?country=AR") tagsHeld.await(10, TimeUnit.SECONDS) }
        pickCountry(a, "Argentina")
        pickCountry(a, "Portugal")
        waitText(a, "Todas las emisoras  ·  65")
        release(tagsHeld, "GET /radio/tags?country=AR")
        val chips = viewWithText(a, "Todas").parent as android.view.ViewGroup
        assertEquals(listOf("Todas", "★ Favoritas", "Pop", "Fado"), (0 until chips.childCount).map { (chips.getChildAt(it) as android.widget.TextView).text.toString() })

        // Two quick presses of "load more" fetch the second page once.
        assertEquals(60, stations())
        viewWithText(a, "Cargar más").let { it.performClick(); it.performClick() }
        waitFor("the second page") { stations() == 65 }
        settle(600)
        assertEquals(65, stations())
        assertEquals(1, StubServer.requests().count { it.startsWith("GET /radio/stations?page=2") })

        // A page asked for before the genre changed is not added to the new genre's list.
        click(a, "Fado"); click(a, "Todas")
        waitFor("page 1 again") { stations() == 60 }
        val pageHeld = CountDownLatch(1)
        StubServer.gate = { if (it.startsWith("GET /radio/stations?page=2")) pageHeld.await(10, TimeUnit.SECONDS) }
        click(a, "Cargar más")
        click(a, "Pop")
        waitText(a, "Pop  ·  33")
        release(pageHeld, StubServer.requests().last { it.startsWith("GET /radio/stations?page=2") })
        assertEquals(33, stations())
    }
}
