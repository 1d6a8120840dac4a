/*
 * Exercises the library tabs after login. Items are found by their text, and each check rests on
 * StubServer's recorded requests and on the item count shown in the tab header.
 */
package com.brivovex.tv

import android.app.AlertDialog
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import stub.StubServer

/** Job 12: Continue watching, Favourites, Pending and History. */
class LibraryTest : AppTestBase() {
    @Test
    fun continueTabRemovesKeepingThePoint() {
        val a = loginAs("ana", "ana12345")
        tab(a, "Seguir viendo")
        waitText(a, "2 elementos")
        var card: View = viewWithText(a, "Ruta al norte")
        // The title text sits inside the card, so parents are climbed until the view that accepts
        // long clicks.
        while (!card.isLongClickable) card = card.parent as View
        card.performLongClick(); settle()
        shadowOf(dialog()).clickOnItem(0)   // ✕ Quitar de Seguir viendo
        settle()
        // The positive button keeps the resume point, which reaches the server as keep=1.
        // Reopening the tab then shows one item fewer.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // Conservar el punto
        waitFor("the removal") { StubServer.requests().contains("DELETE /history/continue/1003?keep=1") }
        tab(a, "Seguir viendo")
        waitText(a, "1 elemento")
    }

    @Test
    fun favouritesPendingAndHistoryOpenTheirItems() {
        val a = loginAs("ana", "ana12345")
        tab(a, "Favoritos")
        waitText(a, "1 elemento")
        tap(a, "El último faro")   // a film with its title: the page opens
        waitFor("the title page") { StubServer.requests().contains("GET /titles/1") }
        tab(a, "Pendientes")
        waitText(a, "2 elementos")
        tap(a, "Órbita cero")
        waitFor("the pending title page") { StubServer.requests().contains("GET /titles/4") }
        click(a, "Ana García  ▾")
        val pop = ShadowPopupMenu.getLatestPopupMenu()
        // Item 0 of the profile menu is the history. Its listener is invoked directly because the
        // popup itself is not clicked.
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(pop.menu.getItem(0))   // Historial
        settle()
        waitText(a, "3 elementos")
        tap(a, "Los Montero")   // an episode: plays it
        // An episode in history starts the player for its content rather than opening a title
        // page.
        assertEquals(3002, shadowOf(a).nextStartedActivity.getIntExtra("content_id", 0))
        assertTrue(texts(a).contains("Historial"))
    }
}
