/*
 * Drives the Ajustes screen through its own widgets and then reads the stub server's user record,
 * so each check proves that the value was really saved and not only shown. openSettings signs in
 * and opens the screen from the user menu, then submit fills a dialog's text fields and pick
 * chooses a list item. Within each test the steps run in order on shared server state: the
 * parental steps use the PIN set just before them, and the row count after a removal depends on
 * the removal that came first.
 */
package com.brivovex.tv

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.brivovex.tv.api.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import stub.StubServer

/** Ajustes (job 15), opened from the user menu; every save is checked in the stub server's state. */
class SettingsTest : AppTestBase() {
    /**
     * The menu is reached by clicking the label made from the user's name plus "  ▾". The Ajustes
     * item's listener is then called through the popup's shadow, and the screen counts as loaded
     * once "Dispositivos:" is shown.
     */
    private fun openSettings(user: String, password: String): MainActivity {
        val a = loginAs(user, password)
        click(a, Api.userName + "  ▾")
        val pop = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until pop.menu.size()).map { pop.menu.getItem(it) }.first { it.title == "Ajustes" }
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(item)
        waitText(a, "Dispositivos:")
        return a
    }

    /**
     * This is the server-side user record, the same object the app's requests change, so reading
     * it after a wait shows what was stored.
     */
    private fun server(user: String) = StubServer.state.users.first { it.username == user }

    /** Types into the latest dialog's fields in order, then presses its positive button. */
    private fun submit(vararg values: String) {
        // The fields are collected depth-first, in layout order, so the values map onto them in
        // the order they appear. Passing more values than there are fields throws.
        val d = dialog()
        val fields = ArrayList<EditText>()
        fun walk(v: View) { if (v is EditText) fields.add(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(d.window!!.decorView)
        values.forEachIndexed { i, s -> fields[i].setText(s) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    private fun pick(index: Int) { shadowOf(dialog()).clickOnItem(index); settle() }

    @Test
    fun everySettingReachesTheServer() {
        val a = openSettings("carlos", "carlos123")
        val u = server("carlos")
        val t = texts(a)
        // The account summary is a single text: name and username, email and expiry, then the used
        // and allowed device count.
        assertTrue(t.toString(), t.any { it.startsWith("Carlos Ruiz (carlos)\ncarlos@example.com\nTu acceso caduca el") && it.endsWith("Dispositivos: 3 de 4") })
        assertTrue(t.any { it == "BrivoVex para Android TV · versión ${Api.installedVersion}" })

        click(a, "Reproducción automática: activada")
        waitText(a, "Reproducción automática desactivada.")
        assertEquals(false, u.prefs.get("autoplay"))
        click(a, "Mostrar películas y series en otros idiomas: sí")
        waitText(a, "Mostrar películas y series en otros idiomas: no")
        assertEquals(false, u.prefs.get("other_langs"))
        // The third entry of the audio list stores "eng". In the subtitles list the first entry
        // means none and is stored as an empty string.
        click(a, "Audio: Español"); pick(2)
        waitText(a, "Audio: Inglés")
        assertEquals("eng", u.prefs.get("audio_lang"))
        click(a, "Subtítulos: Español"); pick(0)
        waitText(a, "Subtítulos: sin subtítulos")
        assertEquals("", u.prefs.get("subtitle_lang"))

        // Parental control: enable (age 12, PIN 1234), unlock, lock, change the age, disable.
        click(a, "Activar…"); pick(3); submit("1234", "carlos123")
        // The fourth age choice, pick(3), gives a limit of 12, and the first value typed becomes
        // the PIN.
        waitText(a, "Activado · Hasta 12 años")
        assertTrue(u.parentalEnabled); assertEquals("1234", u.pin); assertEquals(12, u.ageLimit)
        click(a, "Desbloquear este dispositivo"); submit("1234")
        waitText(a, "Este dispositivo está desbloqueado hasta las")
        click(a, "Volver a bloquear")
        waitText(a, "Bloqueado de nuevo.")
        // Locking again resets unlockedUntil to 0 for the device the user is on.
        assertEquals(0L, StubServer.state.devices[u.activeDevice]!!.unlockedUntil)
        // The first age choice removes the limit, and the empty PIN leaves the stored 1234 in
        // place.
        click(a, "Cambiar PIN o edad…"); pick(0); submit("", "carlos123")
        waitText(a, "Activado · Sin límite de edad")
        assertNull(u.ageLimit); assertEquals("1234", u.pin)
        click(a, "Desactivar…"); submit("carlos123")
        waitText(a, "Control parental desactivado.")
        assertFalse(u.parentalEnabled)

        // Devices: a removal that fails says why and keeps the row; then the tablet is removed.
        waitFor("the device rows") { texts(a).contains("Tablet de Carlos") }
        val tabletRow = viewWithText(a, "Tablet de Carlos").parent.parent as android.view.ViewGroup
        // The gate throws for every device removal, and the app shows the server's internal-error
        // message with that text while the row stays. Setting the gate to null lets the retry
        // through.
        StubServer.gate = { if (it.startsWith("DELETE /account/devices/")) error("sin servicio") }
        (find(tabletRow) { it is android.widget.TextView && it.text == "Quitar" } as View).performClick(); settle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the failure dialog") { shadowOf(dialog()).message?.toString() == "Error interno del servidor: sin servicio" }
        dialog().dismiss()
        StubServer.gate = null
        assertTrue(texts(a).contains("Tablet de Carlos"))
        (find(tabletRow) { it is android.widget.TextView && it.text == "Quitar" } as View).performClick(); settle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the tablet gone") { !texts(a).contains("Tablet de Carlos") }
        assertFalse(StubServer.state.devices.containsKey(22))
        // The count drops from 3 to 2 of 4 once the removal succeeds.
        waitText(a, "Dispositivos: 2 de 4")

        fill(a, "Contraseña actual", "carlos123")
        fill(a, "Contraseña nueva (mínimo 8 caracteres)", "nueva-clave-1")
        click(a, "Guardar contraseña")
        waitText(a, "Contraseña cambiada.")
        assertEquals("nueva-clave-1", u.password)

        click(a, "País donde vives: España")
        // The country is chosen by its label, not by a fixed index, and saved as the code "AR".
        pick(dialog().listView.adapter.let { ad -> (0 until ad.count).first { ad.getItem(it) == "Argentina" } })
        waitFor("the country saved") { u.prefs.optString("country") == "AR" }
    }

    @Test
    fun parentalAndPasswordRulesAndErrors() {
        // This user starts with parental control on and a limit of 12, as the first wait shows.
        val a = openSettings("lucia", "lucia1234")
        val u = server("lucia")
        waitText(a, "Activado · Hasta 12 años")
        // A wrong PIN leaves the device locked, so the unlock button is still offered.
        click(a, "Desbloquear este dispositivo"); submit("9999")
        waitText(a, "El PIN no es correcto.")
        assertTrue(texts(a).contains("Desbloquear este dispositivo"))
        // A PIN under 4 digits never leaves the device; an empty one keeps the old PIN.
        click(a, "Cambiar PIN o edad…"); pick(4); submit("123", "lucia1234")
        waitText(a, "El PIN debe tener de 4 a 8 cifras.")
        // A wrong account password rejects the change, so the limit and the PIN stay as they were.
        click(a, "Cambiar PIN o edad…"); pick(4); submit("", "mala-clave")
        waitText(a, "La contraseña no es correcta.")
        assertEquals(12, u.ageLimit); assertEquals("1234", u.pin)
        fill(a, "Contraseña actual", "lucia1234")
        fill(a, "Contraseña nueva (mínimo 8 caracteres)", "corta")
        click(a, "Guardar contraseña")
        waitText(a, "La contraseña nueva debe tener al menos 8 caracteres.")
        // The too-short new password is refused on the device, before any request is sent.
        assertFalse(StubServer.requests().any { it.startsWith("PUT /account/password") })
        fill(a, "Contraseña actual", "otra-cosa")
        fill(a, "Contraseña nueva (mínimo 8 caracteres)", "larga-de-sobra")
        click(a, "Guardar contraseña")
        // The PIN dialog's earlier error is still on screen, so the server's refusal shows up as a
        // second copy of the same text.
        waitFor("the server's refusal") { texts(a).count { it == "La contraseña no es correcta." } == 2 }
        assertEquals("lucia1234", u.password)
    }
}
