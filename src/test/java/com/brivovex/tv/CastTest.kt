/*
 * Drives the player's send-to-screen flow under Robolectric and checks what StubServer, DlnaTv or
 * the Cast session received. A companion init points SSDP discovery at DlnaTv and declares one
 * Cast route before any test runs. sendTo then opens the player menu and picks a target by name.
 * Delivery to an own device goes through POST /cast/send and the target's inbox. A DLNA TV is
 * driven through the on-screen cast box, and a Chromecast route gets the player's stream URL.
 * DlnaTv is reset before each test and the cached device kind is cleared after each, so TV mode
 * does not leak into the next test.
 */
package com.brivovex.tv

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import androidx.media3.common.Player
import com.brivovex.tv.cast.CastReceiver
import com.google.android.gms.cast.framework.CastContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stub.DlnaTv
import stub.StubServer

class CastTest : AppTestBase() {
    companion object {
        init {
            // Set when CastTest is first initialised, before any test starts an activity. The
            // address returned by DlnaTv.start() becomes the SSDP target, and "cc1=Cocina"
            // declares the single Cast route that the Chromecast test picks by name.
            System.setProperty("brivovex.ssdp", DlnaTv.start())
            System.setProperty("brivovex.cast.routes", "cc1=Cocina")
        }
    }

    @Before
    fun resetTv() = DlnaTv.reset()

    /** The device kind is worked out once per process: back to unknown after each test, without the TV poller. */
    @After
    fun forgetDeviceKind() {
        CastReceiver.stop()
        // Device is a Kotlin object, so that same instance is the receiver passed to Field.set.
        // isAccessible lifts the visibility check on the field.
        Device::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(Device, null)
    }

    /** Opens "Enviar a una pantalla" in the player and picks the entry that contains [name]. */
    private fun sendTo(p: PlayerActivity, name: String) {
        p.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        // Item 1 of the options dialog is the send entry, which opens a second dialog listing
        // targets.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        settle()
        // The target list is the ListView inside the newest dialog. Targets may arrive later as
        // discovery runs, so the row is found by name and waited for rather than taken at a fixed
        // index.
        val list = find(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView) { it is ListView } as ListView
        fun index() = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString().contains(name) }
        waitFor("'$name' in the send dialog") { index() != null }
        val i = index()!!
        // performItemClick needs a row view, so one is built with getView; the same index serves
        // as both position and id.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        settle()
    }

    private fun play(user: String, password: String, id: Int): PlayerActivity {
        val main = loginAs(user, password)
        main.play(id)
        return startedPlayer(main).get()
    }

    @Test
    fun sendToOwnDeviceIsDeliveredOrPlaybackStaysHere() {
        val main = loginAs("carlos", "carlos123")
        main.play(1001)
        val p = startedPlayer(main).get()
        sendTo(p, "TV del salón")
        // The body of the last send must name content 1001, showing the own device was addressed
        // through the server.
        assertTrue(StubServer.lastBody("POST /cast/send")!!.contains("\"content_id\":1001"))
        // The TV of the living room polls its inbox (as the app on it would).
        val inbox = JSONObject(http("GET", "/cast/inbox", token = "tok-carlos-salon").second)
        // The first queued command for that device's token carries the same content id.
        assertEquals(1001, inbox.getJSONArray("commands").getJSONObject(0).getInt("content_id"))
        // Once the command is delivered, the player finishes itself and a toast names the
        // receiving device.
        waitFor("the delivery", stepMs = 500) { p.isFinishing }
        assertEquals("📺 Reproduciendo en TV del salón", ShadowToast.getTextOfLatestToast())

        main.play(1001)
        val q = startedPlayer(main).get()
        // Counted before sending, so any later increase proves a fresh local start. Nothing polls
        // the tablet's inbox, so the player shows the "no ha respondido" notice and opens a new
        // session here.
        val starts = calls("POST /playback/start")
        sendTo(q, "Tablet de Carlos")
        waitFor("the fallback", stepMs = 500) { q.notice.text.contains("no ha respondido") }
        waitFor("local playback again") { calls("POST /playback/start") > starts && q.sessionId != 0 }
    }

    @Test
    fun tvReceivesACastAndResumesItsPausedSessionFirst() {
        // Robolectric's UiModeManager is not in TV mode whatever the qualifiers say; the device kind is
        // computed once, so it is worked out again in TV mode.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        Device::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(Device, null)
        loginAs("carlos", "carlos123")
        val tablet = "tok-carlos-tablet"
        http("POST", "/session/claim", "{}", tablet)
        // The tablet lists the cast targets and takes the first one whose id is not 21.
        val me = JSONArray(http("GET", "/cast/targets", token = tablet).second).let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("id") != 21 }.getInt("id")
        }
        // The send from the tablet must be accepted with 200. The app, now in TV mode, then has to
        // pick it up on its own.
        assertEquals(200, http("POST", "/cast/send", "{\"device_id\":$me,\"content_id\":1005,\"position\":0}", tablet).first)
        var started: android.content.Intent? = null
        // nextStartedActivity removes one queued intent per call. Non-player intents are skipped,
        // and a player intent once found is kept in started across later iterations.
        waitFor("the player opened by the cast", stepMs = 1_000) { started = shadowOf(app).nextStartedActivity.takeIf { it?.component?.className == PlayerActivity::class.java.name } ?: started; started != null }
        assertEquals(1005, started!!.getIntExtra("content_id", 0))
        // Exactly one POST /session/resume must have been made.
        assertTrue(calls("POST /session/resume") == 1)
    }

    @Test
    fun dlnaTvPlaysPausesSeeksAndStopsBackToHere() {
        val p = play("ana", "ana12345", 1001)
        sendTo(p, "Salón")
        // castBox showing means the player has switched to controlling the TV.
        waitFor("watching on the TV", stepMs = 1_000) { p.castBox.isShown }
        assertTrue(p.castText.text.contains("Viéndose en Salón"))
        assertTrue(DlnaTv.uri!!.contains("/media/video.avi"))
        // castPause toggles: the first click pauses the TV and the second resumes it.
        p.castPause.performClick(); settle()
        assertEquals("PAUSED_PLAYBACK", DlnaTv.state)
        p.castPause.performClick(); settle()
        assertEquals("PLAYING", DlnaTv.state)
        viewWithText(p, "30 s ⏩").performClick(); settle()
        assertTrue(DlnaTv.position >= 30)
        viewWithText(p, "⏹ Dejar de enviar").performClick(); settle()
        assertEquals("STOPPED", DlnaTv.state)
        assertEquals(View.GONE, p.castBox.visibility)
        // Local playback again, from where the TV got to.
        assertTrue(p.remotePos >= 30)
        assertTrue(p.player.playbackState != Player.STATE_IDLE)
    }

    @Test
    fun dlnaTvThatNeverPlaysLeavesPlaybackHere() {
        // refusePlay keeps DlnaTv from ever reaching playing. The player gives up, shows the
        // message and keeps playback local.
        DlnaTv.refusePlay = true
        val p = play("ana", "ana12345", 1001)
        sendTo(p, "Salón")
        waitFor("the message", stepMs = 1_000) { p.notice.text.contains("Salón no ha podido reproducir este contenido.") }
        assertEquals(View.GONE, p.castBox.visibility)
        assertTrue(p.player.playbackState != Player.STATE_IDLE)
    }

    @Test
    fun chromecastRouteIsListedAndGetsTheStream() {
        val p = play("ana", "ana12345", 1001)
        sendTo(p, "Cocina")
        // Picking the route must leave a current session on the shared CastContext, with a media
        // client carrying the player's stream URL as its content id.
        val media = CastContext.getSharedInstance(p).sessionManager.currentCastSession!!.remoteMediaClient!!.mediaInfo!!
        assertEquals(p.streamUrl, media.contentId)
        assertEquals("Cocina", CastContext.getSharedInstance(p).sessionManager.currentCastSession!!.castDevice.friendlyName)
    }
}
