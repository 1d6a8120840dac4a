/*
 * Follows notifications from the start-up popup through the bell count, the banner and the list,
 * then a support ticket from creation to reply. Each check rests on the screen and on the request
 * bodies StubServer received. Reading order matters: dismissing the popup, opening one entry and
 * marking all each lower the bell, taking it from 3 to 2, then 1, then empty.
 */
package com.brivovex.tv

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stub.StubServer

/** Jobs 13 and 14: notifications (popup, bell, banner, list) and contact tickets. */
class NotificationsContactTest : AppTestBase() {
    /** The unread count beside the bell; "" when hidden. */
    private fun bell(a: Activity): String {
        // The tab is found by its tag, an array whose second element is the label TextView. The
        // count is read from the tab's last child.
        val tab = find(a.window.decorView) { (it.tag as? Array<*>)?.getOrNull(1).let { l -> l is TextView && l.text.toString() == "Notificaciones" } } as LinearLayout
        val count = tab.getChildAt(tab.childCount - 1) as TextView
        return if (count.visibility == View.VISIBLE) count.text.toString() else ""
    }

    @Test
    fun popupBellBannerListAndMarkAllRead() {
        val a = loginAs("ana", "ana12345")
        fun popup() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .firstOrNull { shadowOf(it).title.toString() == "✨  Nuevas series este mes" }
        waitFor("the start-up popup") { popup() != null }
        assertEquals("3", bell(a))
        // The maintenance notice shows as a banner while still unread.
        assertTrue(texts(a).any { it.startsWith("🛠  Corte de servicio programado: Mantenimiento de los servidores") })
        popup()!!.dismiss(); settle()
        assertEquals("2", bell(a))
        // The read call for the dismissed popup sends only that popup's key, news-2.
        waitFor("the popup read") { StubServer.lastBody("POST /notifications/read") == "{\"keys\":[\"news-2\"]}" }
        tab(a, "Notificaciones")
        waitText(a, "Marcar todo como leído")
        tap(a, "🛠  Mantenimiento de los servidores")   // open = read, body shown
        waitText(a, "El servicio puede interrumpirse unos minutos durante el mantenimiento.")
        assertEquals("1", bell(a))
        click(a, "Marcar todo como leído")
        // The bell is checked straight after the click, without waiting for the server, so the
        // count must clear locally.
        assertEquals("", bell(a))
        assertFalse(texts(a).contains("Marcar todo como leído"))
        waitFor("mark all") { StubServer.lastBody("POST /notifications/read") == "{\"all\":true}" }
    }

    @Test
    fun contactSendsListsOpensAndReplies() {
        val a = loginAs("ana", "ana12345")
        click(a, "Ana García  ▾")
        val pop = ShadowPopupMenu.getLatestPopupMenu()
        // Item 1 of the profile menu opens contact, which already lists an existing ticket.
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(pop.menu.getItem(1))   // Contacto
        waitText(a, "No carga Canal Dos")
        fill(a, "Asunto", "Wi")
        fill(a, "Cuéntanos qué necesitas", "No va la radio")
        click(a, "Enviar")
        // A two-letter subject is rejected with the same message as an empty one. Only the longer
        // subject is sent, giving exactly one POST /tickets.
        waitText(a, "Escribe un asunto y un mensaje.")
        fill(a, "Asunto", "Radio muda")
        click(a, "Enviar")
        waitText(a, "Consulta enviada. Te responderemos aquí mismo.")
        waitText(a, "Radio muda")
        assertEquals(1, StubServer.requests().count { it == "POST /tickets" })
        tap(a, "No carga Canal Dos")
        waitText(a, "No carga Canal Dos  ·  Respondido")
        fill(a, "Escribe tu respuesta", "Ok")
        click(a, "Responder")
        // The short reply "Ok" is rejected the same way. The longer reply is posted once, and the
        // ticket's status moves from Respondido to Abierto.
        waitText(a, "Escribe un mensaje.")
        fill(a, "Escribe tu respuesta", "Sigue en negro, gracias")
        click(a, "Responder")
        waitText(a, "Mensaje enviado.")
        assertEquals(1, StubServer.requests().count { it == "POST /tickets/1/reply" })
        waitText(a, "No carga Canal Dos  ·  Abierto")
        assertTrue(texts(a).contains("Sigue en negro, gracias"))
        a.onBackPressed(); settle()
        tap(a, "Cambio de correo")   // a closed ticket takes no reply
        waitText(a, "Cambio de correo  ·  Cerrado")
        assertFalse(texts(a).contains("Responder"))
    }
}
