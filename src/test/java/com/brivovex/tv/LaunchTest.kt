/*
 * Starts the app with no session and expects the login screen. After a login it checks that Api
 * reports the session and the account's display name.
 */
package com.brivovex.tv

import com.brivovex.tv.api.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTestBase() {
    @Test
    fun freshStartShowsLogin() {
        val activity = launch().get()
        waitText(activity, "Iniciar sesión")
    }

    @Test
    fun loginEntersTheApp() {
        val activity = loginAs("ana", "ana12345")
        assertTrue(Api.loggedIn)
        assertEquals("Ana García", Api.userName)
        println("TEXTS: " + texts(activity))
    }
}
