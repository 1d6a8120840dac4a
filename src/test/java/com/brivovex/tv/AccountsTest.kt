/*
 * Drives MainActivity under Robolectric against the in-process stub server to check the account
 * switcher, the five-account limit, paused and removed sessions, the refresh heartbeat, the expiry
 * line and the notification prompt. Each test logs in through loginAs, then acts through the
 * user-name menu, dialogs and view clicks. Each action is followed by settle, so background calls
 * and main-looper tasks finish before the assertions. StubServer is reset before every test by the
 * base class. The results are read from the Api object (saved accounts, userId, paused, loggedIn)
 * and from StubServer.state. The private helpers wrap the repeated steps: opening the menu,
 * picking a dialog item, refreshing, and acting as a second device.
 */
package com.brivovex.tv

import android.app.AlertDialog
import android.view.View
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.login
import com.brivovex.tv.radio.RadioPlayer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.time.Duration

/** Jobs 16 (accounts), 17 (paused / expired session, refresh) and 21 (expiry line, load time, notification prompt). */
class AccountsTest : AppTestBase() {
    /**
     * Opens the popup under the user-name button, whose text is the display name plus two spaces
     * and a caret. It then fires the listener for the item whose title matches exactly; first
     * throws if no item has that title. settle lets the resulting dialog or screen appear.
     */
    private fun menu(a: MainActivity, title: String) {
        click(a, Api.userName + "  ▾")
        val pop = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until pop.menu.size()).map { pop.menu.getItem(it) }.first { it.title == title }
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(item)
        settle()
    }

    /** Clicks the item of the latest dialog that contains [text]. */
    private fun pick(text: String) {
        // Item texts are read first so a failure message can list them. indexOfFirst gives -1 when
        // nothing matches, and the also-block fails the test on that before clickOnItem gets the
        // bad index.
        val items = shadowOf(dialog()).items.map { it.toString() }
        shadowOf(dialog()).clickOnItem(items.indexOfFirst { it.contains(text) }.also { assertTrue("$text in $items", it >= 0) })
        settle()
    }

    /**
     * Waits until the menu button shows [name], so callers know the new account is the active one
     * and not just that the form was sent.
     */
    private fun signIn(a: MainActivity, user: String, password: String, name: String) {
        signIn(a, user, password)
        waitText(a, "$name  ▾")
    }

    /**
     * The refresh control is found by its content description, not by text. The tests click it to
     * make the app see changes made on the server.
     */
    private fun brand(a: MainActivity) { find(a.window.decorView) { it.contentDescription == "Actualizar" }!!.performClick(); settle() }

    /** Another device of the same account signs in (and so becomes the active one); its token. */
    private fun otherDevice(user: String, password: String): String =
        JSONObject(http("POST", "/auth/login", JSONObject().put("username", user).put("password", password)
            .put("device_id", "otro").put("device_name", "Móvil de prueba").toString()).second)
            .getJSONObject("tokens").getString("access_token")

    /**
     * With one account, the switcher lists only that account, marked in use, plus the add entry.
     * After a second sign-in, picking the first account switches back and Api.userId becomes 1.
     * Saved accounts are kept in sign-in order.
     */
    @Test
    fun addSwitchAndSavedAccountsOnLogin() {
        val a = loginAs("ana", "ana12345")
        menu(a, "Cambiar de cuenta")
        assertEquals(listOf("✓  Ana García (ana) · en uso", "＋  Añadir cuenta"), shadowOf(dialog()).items.map { it.toString() })
        pick("Añadir cuenta")
        waitText(a, "Cuentas de este dispositivo")
        signIn(a, "marta", "marta1234", "Marta López")
        menu(a, "Cambiar de cuenta")
        pick("Ana García")
        waitText(a, "Ana García  ▾")
        assertEquals(1, Api.userId)
        menu(a, "Cambiar de cuenta")
        pick("Añadir cuenta")
        click(a, "👤  Marta López (marta)")                 // a saved account enters without its password
        waitText(a, "Marta López  ▾")
        assertEquals(listOf("ana", "marta"), Api.savedAccounts().map { it.optString("username") })
        // A saved account whose device was removed elsewhere leads to the login screen.
        synchronized(StubServer) { StubServer.state.devices.values.removeIf { it.userId == 1 } }
        // Picking the account whose device was deleted on the server must end on the login screen
        // with a toast. That account is also dropped from the saved list, leaving only the second
        // one.
        menu(a, "Cambiar de cuenta"); pick("Ana García")
        waitText(a, "Iniciar sesión")
        assertEquals("La sesión de esa cuenta ha caducado. Vuelve a iniciar sesión.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("marta"), Api.savedAccounts().map { it.optString("username") })
    }

    /**
     * Removing the account that is not active asks for confirmation, drops it from the saved list
     * and logs out its device on the server. Logging out the active account returns to the login
     * screen with no device left for user 4.
     */
    @Test
    fun removeFromDeviceAndLogOut() {
        val a = loginAs("ana", "ana12345")
        menu(a, "Cambiar de cuenta"); pick("Añadir cuenta")
        signIn(a, "marta", "marta1234", "Marta López")
        menu(a, "Cambiar de cuenta"); pick("Quitar una cuenta")
        pick("Ana García")
        assertEquals("¿Quitar «Ana García (ana)» de este dispositivo?", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        assertEquals(listOf("marta"), Api.savedAccounts().map { it.optString("username") })
        // This is polled rather than asserted once, so the server-side logout has time to arrive.
        waitFor("ana's device logged out") { StubServer.state.devicesOf(StubServer.state.user(1)).isEmpty() }

        menu(a, "Cerrar sesión")
        assertEquals("¿Cerrar sesión en este dispositivo?", shadowOf(dialog()).title)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        waitText(a, "Iniciar sesión")
        assertFalse(Api.loggedIn)
        assertFalse(texts(a).contains("Cuentas de este dispositivo"))
        assertTrue(StubServer.state.devicesOf(StubServer.state.user(4)).isEmpty())
    }

    /**
     * Four accounts are signed in through Api, with detachForNewAccount after each. With the UI
     * login that follows, the device holds five.
     */
    @Test
    fun atMostFiveAccountsOnTheDevice() {
        launch()
        runBlocking {
            for ((u, p) in listOf("ana" to "ana12345", "carlos" to "carlos123", "lucia" to "lucia1234", "marta" to "marta1234")) {
                Api.login(u, p); Api.detachForNewAccount()
            }
        }
        val a = loginAs("sergio", "sergio123")
        // The fifth user's expiry line ends with the expired marker, so this test also covers an
        // expired account.
        assertTrue(texts(a).any { it.startsWith("Tu cuenta caduca el") && it.endsWith("(caducada)") })
        menu(a, "Cambiar de cuenta"); pick("Añadir cuenta")
        // With five saved accounts, adding another is refused with a toast and the active user
        // does not change.
        assertEquals("Como mucho puede haber 5 cuentas en este dispositivo. Quita una para añadir otra.", ShadowToast.getTextOfLatestToast())
        assertEquals("Sergio Mora", Api.userName)
        // A sixth sign-in pushes out the oldest account, whose session is closed on the server.
        runBlocking { Api.detachForNewAccount(); Api.login("pablo", "pablo1234") }
        // The first account signed in is gone and the new one is added at the end, so the list
        // stays at five, in sign-in order.
        assertEquals(listOf("carlos", "lucia", "marta", "sergio", "pablo"), Api.savedAccounts().map { it.optString("username") })
        waitFor("ana's session closed") { StubServer.state.devicesOf(StubServer.state.user(1)).isEmpty() }
    }

    /**
     * A second sign-in of the same account pauses this TV on its next refresh, which shows the
     * other device's name. Continuing here clears Api.paused and moves the pause to the other
     * token.
     */
    @Test
    fun pausedElsewhereThenContinueHere() {
        val a = loginAs("ana", "ana12345")
        val other = otherDevice("ana", "ana12345")
        brand(a)
        waitText(a, "Tu cuenta se está usando en «Móvil de prueba»")
        assertTrue(Api.paused)
        click(a, "Continuar aquí")
        waitText(a, "Ana García  ▾")
        assertFalse(Api.paused)
        assertEquals(409, http("GET", "/account/status", token = other).first)   // now the other one is paused
    }

    @Test
    fun sessionRemovedElsewhereGoesToLogin() {
        val a = loginAs("ana", "ana12345")
        val other = otherDevice("ana", "ana12345")
        // The devices endpoint returns a bare JSON array, so it is wrapped in an object to parse
        // it with JSONObject. The entry not marked current for the other token is this TV's
        // device.
        val mine = JSONObject("{\"d\":" + http("GET", "/account/devices", token = other).second + "}").getJSONArray("d")
            .let { d -> (0 until d.length()).map { d.getJSONObject(it) } }.first { !it.getBoolean("current") }.getInt("id")
        http("DELETE", "/account/devices/$mine", token = other)
        brand(a)
        waitText(a, "Iniciar sesión")
        assertFalse(Api.loggedIn)
        assertFalse(texts(a).contains("Cuentas de este dispositivo"))
    }

    /**
     * One refresh sends exactly one heartbeat. A second heartbeat is sent only once five minutes
     * have passed since lastRefresh.
     */
    @Test
    fun brandRefreshAndFiveMinuteHeartbeat() {
        val a = loginAs("ana", "ana12345")
        fun beats() = StubServer.requests().count { it == "POST /device/heartbeat" }
        brand(a)
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() == "Actualizado" }
        assertEquals(1, beats())
        // The loop looks every 30 s at the wall clock, which the test cannot move: the last refresh is set back.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); settle()
        // The looper clock moved 31 s, but the wall-clock gap since the refresh is far under five
        // minutes, so the count stays at one.
        assertEquals(1, beats())
        // Reflection sets the field to exactly 5 × 60 000 ms in the past. The check after the next
        // 31 s idle then sees the five minutes as elapsed.
        MainActivity::class.java.getDeclaredField("lastRefresh").apply { isAccessible = true }
            .setLong(a, System.currentTimeMillis() - 5 * 60_000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("the silent heartbeat") { beats() == 2 }
    }

    @Test
    fun expiryLineAndLoadTime() {
        // User 4's account expires in three days, which falls in the week-or-less band, so the
        // line is yellow and ends with the day count.
        val a = loginAs("marta", "marta1234")
        val expiry = viewWithText(a, texts(a).first { it.startsWith("Tu cuenta caduca el") })
        assertTrue(expiry.text.endsWith("(3 días)"))
        assertEquals(0xFFFBBF24.toInt(), expiry.currentTextColor)       // a week or less: yellow
        find(a.window.decorView) { it.contentDescription == "Radio" }!!.performClick()
        waitText(a, "Cargado en")
        // The load time uses a decimal comma with one or two decimals, for example "Cargado en
        // 0,42 s". After 9 s of looper time the text is gone.
        assertTrue(Regex("Cargado en \\d+,\\d{1,2} s").matches(texts(a).first { it.startsWith("Cargado en") }))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertFalse(texts(a).any { it.startsWith("Cargado en") })
    }

    @Test
    fun notificationPermissionIsAskedOnceWhenRadioPlays() {
        val a = loginAs("ana", "ana12345")
        find(a.window.decorView) { it.contentDescription == "Radio" }!!.performClick()
        waitText(a, "Rock Norte FM")
        fun station(name: String) {
            var v: View = viewWithText(a, name)
            // Walks up from the label to the first clickable ancestor, because the station row
            // takes the click and not its text.
            while (!v.isClickable) v = v.parent as View
            v.performClick(); settle()
        }
        try {
            station("Rock Norte FM")
            // The first station records a request for notification permission. The second station
            // leaves the same request object in place, which shows no new request was made.
            val asked = shadowOf(a).lastRequestedPermission
            assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions.toList())
            station("Jazz de Noche")
            assertTrue(asked === shadowOf(a).lastRequestedPermission)         // not asked a second time
        } finally { RadioPlayer.stop() }
    }
}
