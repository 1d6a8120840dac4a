/*
 * Checks the Deportes tab: its sections and the sport filter chips, then what a tap on an event
 * card does. A live event opens a channel picker that starts the player, a future one only tells
 * when it begins, and one with no channel gives a toast. card polls the view tree until the wanted
 * SportCardView is laid out and visible.
 */
package com.brivovex.tv

import android.app.Activity
import android.view.View
import com.brivovex.tv.ui.SportCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Deportes (job 10). */
class SportsTest : AppTestBase() {
    /** The sport card showing [name], once its row has been laid out. */
    private fun card(a: Activity, name: String): View {
        var card: View? = null
        // Rows are filled after layout, so the search runs again every 50 ms until a shown
        // SportCardView holds the name.
        waitFor("the card $name", stepMs = 50) {
            card = find(a.window.decorView) { it is SportCardView && it.isShown && texts(it).contains(name) }
            card != null
        }
        return card!!
    }

    @Test
    fun liveEventPlaysThroughTheChannelPicker() {
        val a = loginAs("ana", "ana12345")
        tab(a, "Deportes")
        waitText(a, "En directo ahora")
        assertTrue(texts(a).containsAll(listOf("En emisión ahora", "En diferido ahora", "Liga", "Copa de Europa",
            "Otros deportes y competiciones", "Liga ACB")))
        click(a, "\uD83C\uDFC0")
        // The chip whose heading reads Baloncesto hides the live section. The following chip
        // brings that section back.
        waitText(a, "\uD83C\uDFC0  Baloncesto")
        assertFalse(texts(a).contains("En directo ahora"))
        assertTrue(texts(a).containsAll(listOf("En diferido ahora", "Liga ACB")))
        click(a, "\uD83C\uDFDF\uFE0F")
        waitText(a, "En directo ahora")

        card(a, "Atlético Norte").performClick(); settle()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Atlético Norte - Real Sur  ·  en directo", shadowOf(picker).title)
        // The first channel in the picker starts PlayerActivity with background audio on and that
        // channel's ids as extras.
        shadowOf(picker).clickOnItem(0); settle()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("background_audio", false))
        assertEquals(4, started.getIntExtra("channel_id", 0))
        assertEquals(4005, started.getIntExtra("content_id", 0))
    }

    @Test
    fun upcomingAndChannellessEvents() {
        val a = loginAs("ana", "ana12345")
        tab(a, "Deportes")
        val upcoming = card(a, "Milán Azul")
        // The kickoff is the next day, so the card and the dialog title both say "mañana" and a
        // time.
        assertTrue(texts(upcoming).toString(), texts(upcoming).any { it.matches(Regex("mañana \\d\\d:\\d\\d")) })
        upcoming.performClick(); settle()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
            .matches(Regex("Milán Azul - Múnich Rojo  ·  Empieza mañana \\d\\d:\\d\\d")))
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        card(a, "C. Ruiz").performClick(); settle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Este partido no se emite"))
        // An event with no channel starts no activity.
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }
}
