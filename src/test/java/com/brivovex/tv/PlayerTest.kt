/*
 * Checks PlayerActivity against StubServer: resume and heartbeats, the parental PIN, fallback when
 * a stream is blocked, quality switching, the live watchdog, intro skip and the next-episode
 * countdown. It also covers problem reports and background audio on live channels. startedPlayer
 * is the entry point for every test here and in CastTest. It builds the activity from the intent
 * MainActivity queued, then waits for an open session, an error or a new dialog. Counts of calls
 * to playback endpoints are the main evidence of what the player did.
 */
package com.brivovex.tv

import android.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.brivovex.tv.radio.LiveAudio
import com.brivovex.tv.radio.LiveAudioService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stub.StubServer

/** Builds the PlayerActivity that [main] started and waits for its /playback/start answer. */
fun AppTestBase.startedPlayer(main: MainActivity): ActivityController<PlayerActivity> {
    // Captured before the build, so only a different dialog counts as the player's answer and one
    // left from earlier cannot end the wait.
    val before = ShadowAlertDialog.getLatestAlertDialog()
    // nextStartedActivity takes the intent queued by main.play, so each call consumes one started
    // activity.
    val c = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    waitFor("the player to start") {
        c.get().sessionId != 0 || c.get().errorBox.isShown || ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== before }
    }
    return c
}

/** Count of received calls starting with [prefix]. */
fun calls(prefix: String) = StubServer.requests().count { it.startsWith(prefix) }

class PlayerTest : AppTestBase() {
    /**
     * Opens the player's options with the MENU key and clicks the given item of that dialog.
     */
    private fun menu(p: PlayerActivity, item: Int) {
        p.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        settle()
    }

    @Test
    fun titlePlaysFromItsResumePointBeatsAndEndsOnClose() {
        val main = loginAs("ana", "ana12345")
        main.play(1003)
        val c = startedPlayer(main)
        val p = c.get()
        assertTrue(StubServer.lastBody("POST /playback/start")!!.contains("1003"))
        // Resume point 1800 s; the stub's media lasts 6 s, so the player sits at its end.
        waitFor("the resume seek") { p.player.currentPosition >= 5000 }
        waitFor("a heartbeat", stepMs = 5_000) { calls("POST /playback/heartbeat") > 0 }
        // Meanwhile the short media ended and the countdown may be opening the next title.
        waitFor("an open session") { p.sessionId != 0 }
        // Captured before teardown, because the countdown may already have replaced the session
        // with the next title's.
        val session = p.sessionId
        // Stopping and destroying the activity must end exactly the session that was open then.
        c.pause().stop().destroy()
        waitFor("the end of session $session") { StubServer.lastBody("POST /playback/end")?.contains("\"session_id\":$session") == true }
    }

    @Test
    fun parentalPinIsAskedAgainWhenWrongAndPlaysWhenRight() {
        val main = loginAs("lucia", "lucia1234")
        main.play(1004)
        val p = startedPlayer(main).get()
        for (pin in listOf("0000", "1234")) {
            val d = ShadowAlertDialog.getLatestAlertDialog()
            (find(d.window!!.decorView) { it is EditText } as EditText).setText(pin)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle(800)
            // The wrong PIN 0000 must bring the dialog back with the error. 1234 then opens
            // playback, which makes two unlock calls in all.
            if (pin == "0000") waitFor("the PIN asked again") {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "El PIN no es correcto. Inténtalo de nuevo."
            }
        }
        waitFor("playback after the PIN") { p.sessionId != 0 }
        assertEquals(2, calls("POST /account/parental/unlock"))
    }

    @Test
    fun blockedStreamTriesAnotherProviderAccountThenAlternativeThenError() {
        val main = loginAs("ana", "ana12345")
        main.play(1017)
        val p = startedPlayer(main).get()
        // p=2 in the stream URL marks the second provider account, and the retry body flags the
        // first one as blocked.
        waitFor("another provider account", stepMs = 500) { p.streamUrl.contains("p=2") }
        assertTrue(StubServer.lastBody("POST /playback/retry")!!.contains("\"blocked\":true"))
        p.finish()

        // No other provider account: the next quality of the channel, then the error.
        StubServer.setSetting("provider_accounts", 1)
        // With a single account left, channel 5 falls back from 4007 to its alternative 4008.
        main.play(4007, alts = "4008:HD", channelId = 5)
        val live = startedPlayer(main).get()
        waitFor("the alternative", stepMs = 500) { live.contentId == 4008 }
        // The film has no alternative, so the same block ends in the error box that names the
        // blocked domain.
        main.play(1017)
        val film = startedPlayer(main).get()
        waitFor("the error", stepMs = 500) { film.errorBox.isShown }
        assertTrue(film.errorBox.text.contains("bloquea este dominio"))
    }

    @Test
    fun qualitySwitchAndLiveWatchdog() {
        val main = loginAs("ana", "ana12345")
        main.play(4001, channelId = 1, versions = "4001:FHD,4002:HD")
        val p = startedPlayer(main).get()
        // The button starts on the first listed version. One click ends that session and starts
        // 4002, giving exactly one /playback/end.
        assertEquals("Calidad: FHD", p.qualityButton.text.toString())
        p.qualityButton.performClick()
        waitFor("the other quality") { p.sessionId != 0 && p.contentId == 4002 && calls("POST /playback/end") == 1 }
        assertTrue(StubServer.lastBody("POST /playback/start")!!.contains("4002"))
        // The stub's live media stops after 6 s; the watchdog opens it again.
        val opened = calls("GET /media/live.avi")
        waitFor("the watchdog", stepMs = 5_000) { calls("GET /media/live.avi") > opened }
    }

    @Test
    fun episodeSkipsIntroAndCountdownPlaysTheNext() {
        val main = loginAs("ana", "ana12345")
        main.play(3001)
        val p = startedPlayer(main).get()
        assertEquals(View.VISIBLE, p.skipButton.visibility)
        p.skipButton.performClick()
        assertEquals(View.GONE, p.skipButton.visibility)
        waitFor("the countdown", stepMs = 500) { p.nextBox.isShown }
        assertEquals("Siguiente episodio", p.nextReason.text.toString())
        // The countdown opens episode 3002 on its own and a new session starts for it.
        waitFor("the next episode", stepMs = 1_000) { p.contentId == 3002 && p.sessionId != 0 }
    }

    @Test
    fun problemReportIsSent() {
        val main = loginAs("ana", "ana12345")
        main.play(1001)
        val p = startedPlayer(main).get()
        menu(p, 0)
        // Item 0 opens the report dialog, and its item 1 sends reason "buffering" for the current
        // content.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        waitFor("the thanks") { ShadowToast.getTextOfLatestToast() == "Gracias por avisar. Lo revisaremos." }
        assertEquals("{\"content_id\":1001,\"reason\":\"buffering\"}", StubServer.lastBody("POST /playback/report"))
    }

    @Test
    fun liveWithBackgroundAudioKeepsItsSessionWhenLeft() {
        val main = loginAs("ana", "ana12345")
        main.play(4005, channelId = 4, backgroundAudio = true)
        val c = startedPlayer(main)
        // Leaving with background audio hands the player to LiveAudio and starts LiveAudioService
        // instead of ending the session, so no /playback/end is made.
        c.pause().stop()
        settle()
        assertSame(c.get().player, LiveAudio.player)
        assertEquals(LiveAudioService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        assertEquals(0, calls("POST /playback/end"))
        // The service takes the player into its media session instead of stopping.
        val service = Robolectric.buildService(LiveAudioService::class.java).create().get()
        assertFalse(shadowOf(service).isStoppedBySelf)
        service.onDestroy()
        // After the service is destroyed the player is still set to play. Returning to the
        // activity takes it back, so LiveAudio.player is null and the activity keeps running.
        assertTrue(c.get().player.playWhenReady)
        c.start()
        assertNull(LiveAudio.player)
        assertFalse(c.get().isFinishing)
    }
}
