package com.brivovex.tv

import org.junit.Test
import stub.StubServer

class HomeBrowseTest : AppTestBase() {
    companion object {
        /** Loads AppTestBase (which sets the server address) before the first App is created. */
        @JvmStatic @org.junit.BeforeClass fun server() {}
    }

    @Test
    fun homeShowsHeroAndRows() {
        val activity = launch().get()
        waitText(activity, "Iniciar sesión")
        println("TEXTS0: " + texts(activity))
        fill(activity, "Usuario o correo electrónico", "ana")
        fill(activity, "Contraseña", "ana12345")
        click(activity, "Entrar")
        settle(3000)
        println("TEXTS: " + texts(activity))
        println("REQ: " + StubServer.requests())
    }
}
