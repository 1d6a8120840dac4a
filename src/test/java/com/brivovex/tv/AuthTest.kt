/*
 * Checks the sign-in flows end to end through MainActivity: password login with validation,
 * forgotten password, a TV code approved or denied from a phone, the join request and the
 * first-run welcome. It also covers Api error mapping and the translation helper. UI tests start
 * at the login screen, fill fields by hint and click by text. The phone side is played by raw HTTP
 * calls to the stub server, and StubServer.lastBody and requests show what the app sent. The Api
 * test restores the API URL property in finally. The translation test sets Spanish back so that
 * later tests see Spanish text.
 */
package com.brivovex.tv

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.ApiException
import com.brivovex.tv.api.get
import com.brivovex.tv.api.login
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stub.StubServer

/** Jobs 2–5: log in (password, phone), forgotten password, ask to join, welcome; the Api error rules and i18n. */
class AuthTest : AppTestBase() {
    /**
     * launch returns a controller, and get() gives its activity, which is returned once the login
     * title shows.
     */
    private fun loginScreen(): MainActivity = launch().get().also { waitText(it, "Iniciar sesión") }

    /**
     * Empty fields get a local message and a wrong password gets the server's message. Afterwards
     * the button reads its idle label again and no session exists.
     */
    @Test
    fun wrongPasswordAndEmptyFieldsAreRefused() {
        val a = loginScreen()
        click(a, "Entrar")
        waitText(a, "Escribe tu usuario y tu contraseña.")
        fill(a, "Usuario o correo electrónico", "ana")
        fill(a, "Contraseña", "mala")
        click(a, "Entrar")
        waitText(a, "Usuario o contraseña incorrectos.")
        assertFalse(Api.loggedIn)
        assertEquals("Entrar", viewWithText(a, "Entrar").text)
    }

    /**
     * The first click shows the prompt for a login, and the second sends it as {"login": …}. With
     * mail disabled on the server, the same request gives the no-mail message instead of the
     * generic one.
     */
    @Test
    fun forgotPasswordBothOutcomes() {
        val a = loginScreen()
        click(a, "¿Olvidaste tu contraseña?")
        waitText(a, "Escribe tu usuario o tu correo")
        fill(a, "Usuario o correo electrónico", "ana@example.com")
        click(a, "¿Olvidaste tu contraseña?")
        waitText(a, "Si la cuenta existe, te hemos enviado un correo")
        assertEquals("""{"login":"ana@example.com"}""", StubServer.lastBody("POST /auth/forgot"))
        StubServer.setSetting("mail_enabled", false)
        click(a, "¿Olvidaste tu contraseña?")
        waitText(a, "Ahora mismo no se pueden enviar correos")
    }

    @Test
    fun phoneApprovesTheTvCode() {
        val a = loginScreen()
        val code = Regex("[A-Z]{4}-[A-Z]{4}")
        waitFor("the TV code") { texts(a).any { code.matches(it) } }
        val userCode = texts(a).first { code.matches(it) }
        val link = texts(a).first { it.endsWith("/link") }
        assertEquals(StubServer.baseUrl.removePrefix("http://") + "/link", link)
        // The phone opens the page and sends the form.
        val page = http("GET", "/link?code=$userCode")
        assertEquals(200, page.first)
        assertTrue(page.second.contains("value=\"$userCode\""))
        // The form approves the code with the user's credentials. stepMs = 500 moves the looper
        // clock on each turn, so the TV's delayed checks run until the tabs show.
        val sent = http("POST", "/link", "username=ana&password=ana12345&code=$userCode&action=approve",
            type = "application/x-www-form-urlencoded")
        assertTrue(sent.second, sent.second.contains("¡Listo!"))
        waitFor("the tabs", stepMs = 500) { texts(a).contains("Ana García  ▾") }
        assertTrue(Api.loggedIn)
    }

    @Test
    fun phoneDenialGivesANewCode() {
        val a = loginScreen()
        val code = Regex("[A-Z]{4}-[A-Z]{4}")
        waitFor("the TV code") { texts(a).any { code.matches(it) } }
        val first = texts(a).first { code.matches(it) }
        // A deny from the phone must bring a different code together with the cancellation notice.
        // The looper clock again advances 500 ms per turn.
        http("POST", "/link", "code=$first&action=deny", type = "application/x-www-form-urlencoded")
        waitFor("a new code with the reason", stepMs = 500) {
            texts(a).any { code.matches(it) && it != first } && texts(a).contains("Se ha cancelado desde el móvil. Aquí tienes un código nuevo.")
        }
    }

    /**
     * Checks run in order: a missing name first, then a phone number that is too short. The
     * accepted number is sent with its spaces stripped, so "600 11 22 33" becomes "600112233".
     */
    @Test
    fun askToJoinValidatesAndSends() {
        val a = loginScreen()
        click(a, "¿No tienes cuenta? Solicitar unirse")
        click(a, "Enviar solicitud")
        waitText(a, "Escribe tu nombre.")
        fill(a, "Tu nombre", "Rosa Díaz")
        fill(a, "Número de teléfono", "12 34")
        click(a, "Enviar solicitud")
        waitText(a, "Escribe un número de teléfono válido.")
        fill(a, "Número de teléfono", "600 11 22 33")
        click(a, "Enviar solicitud")
        waitText(a, "¡Gracias, Rosa!")
        val sent = JSONObject(StubServer.lastBody("POST /join")!!)
        assertEquals("600112233", sent.getString("phone"))
        assertEquals("Rosa Díaz", sent.getString("name"))
        click(a, "Volver al acceso")
        waitText(a, "Iniciar sesión")
    }

    @Test
    fun welcomeAsksLanguageAndEnglishRebuildsTheApp() {
        val c = launch()
        var a = c.get()
        signIn(a, "pablo", "pablo1234")
        waitText(a, "Bienvenido a BrivoVex")
        // Waits until the welcome screen has sent the default preferences (at least two PUTs)
        // before the test changes any.
        waitFor("the default preferences") { StubServer.requests().count { it == "PUT /account/preferences" } >= 2 }
        click(a, "Idioma de la aplicación: Español")
        // Item 1 of the language dialog is English. Choosing it rebuilds the activity, so the
        // controller's activity is read again. The country choice also recreates it, and the value
        // is stored in user 5's prefs as "AR".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        waitFor("the rebuilt activity") { c.get() !== a }
        a = c.get()
        waitText(a, "Welcome to BrivoVex")
        assertEquals("en", Api.appLang)
        click(a, texts(a).first { it.startsWith("Country you live in: ") })
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        d.clickOnItem(d.items.indexOfFirst { it == "Argentina" })
        waitFor("the country") { c.get() !== a }
        a = c.get()
        waitText(a, "Country you live in: Argentina")
        assertEquals("AR", StubServer.state.user(5).prefs.getString("country"))
        click(a, "Start")
        waitText(a, "Pablo Sanz  ▾")
        assertTrue(a.window.decorView.let { find(it) { v -> v.contentDescription == "Home" } } != null)
    }

    @Test
    fun apiErrorsMapToCodesAndSessionState() = runBlocking {
        // Error body → code and message; a body that is not JSON → HTTP_<status>.
        val wrong = runCatching { Api.login("ana", "mala") }.exceptionOrNull() as ApiException
        assertEquals(401, wrong.status); assertEquals("INVALID_CREDENTIALS", wrong.code)
        assertEquals("Usuario o contraseña incorrectos.", wrong.message)
        // Posting JSON to the form-only /link path gives a 404 whose body is not JSON, so the code
        // falls back to HTTP_404.
        val html = runCatching { Api.raw("POST", "/link", JSONObject().put("code", "X"), null) }.exceptionOrNull() as ApiException
        assertEquals("HTTP_404", html.code)
        // Another device signs in: this one is paused, with the other's name.
        Api.login("ana", "ana12345")
        val other = JSONObject(http("POST", "/auth/login", JSONObject().put("username", "ana").put("password", "ana12345")
            .put("device_id", "otro").put("device_name", "Móvil de Ana").toString()).second).getJSONObject("tokens").getString("access_token")
        var called = false
        Api.onPaused = { called = true }
        // After the other device's login, the status call fails with SESSION_PAUSED. It sets
        // paused and pausedBy and fires onPaused, but keeps the session logged in.
        val paused = runCatching { Api.get("/account/status") }.exceptionOrNull() as ApiException
        assertEquals("SESSION_PAUSED", paused.code)
        assertTrue(Api.paused && called); assertEquals("Móvil de Ana", Api.pausedBy)
        assertTrue(Api.loggedIn)
        // The other device removes this one: the session is gone here, saved account included.
        val mine = Api.savedAccounts().single().optInt("id")
        val devices = org.json.JSONArray(http("GET", "/account/devices", token = other).second)
        val id = (0 until devices.length()).map { devices.getJSONObject(it) }.first { !it.getBoolean("current") }.getInt("id")
        http("DELETE", "/account/devices/$id", token = other)
        val expired = runCatching { Api.get("/account/status") }.exceptionOrNull() as ApiException
        assertEquals(401, expired.status); assertEquals("SESSION_EXPIRED", expired.code)
        assertFalse(Api.loggedIn)
        assertTrue(Api.savedAccounts().none { it.optInt("id") == mine })
        // No server: status 0.
        System.setProperty("brivovex.api.url", "http://127.0.0.1:1")
        try {
            val down = runCatching { Api.raw("GET", "/config", null, null) }.exceptionOrNull() as ApiException
            assertEquals(0, down.status); assertEquals("NETWORK", down.code)
            assertEquals(Api.friendly(down), down.message)
        } finally {
            System.setProperty("brivovex.api.url", StubServer.baseUrl)
        }
    }

    @Test
    fun translationsFillPlaceholdersAndKeepUntranslatedText() {
        I18n.setLang("en")
        try {
            assertEquals("Loaded in 1.5 s", t("Cargado en {s} s", "s" to "1.5"))
            assertEquals("Your account expires on May 3", t("Tu cuenta caduca el {date}", "date" to "May 3"))
            // A key with no English entry stays in Spanish but still has its placeholder filled.
            // After the reset to Spanish, {n} is filled the same way.
            assertEquals("Sin traducir: 7", t("Sin traducir: {n}", "n" to 7))
        } finally {
            I18n.setLang("es")
        }
        assertEquals("3 días", t("{n} días", "n" to 3))
    }
}
