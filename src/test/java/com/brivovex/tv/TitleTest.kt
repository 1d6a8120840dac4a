/*
 * Checks the title page of a film and of a series, and the long-press menu on a home card. Each
 * button press is matched against what the app sent to the stub server (the request lines and
 * their bodies) or against the intent it started. Every test signs in first and waits for the home
 * rows.
 */
package com.brivovex.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/** Job 9: the title page and the long-press card menu. */
class TitleTest : AppTestBase() {
    @Test
    fun filmPageTrailerTogglesVersionAndPlay() {
        val a = loginAs("ana", "ana12345")
        waitText(a, "El último faro")
        tap(a, "El último faro")
        waitText(a, "♥  En favoritos")   // ana's favourite
        waitText(a, "Más de Drama")
        tap(a, "Tráiler")
        // The trailer opens as a view intent with a vnd.youtube URI built from the title's trailer
        // key.
        assertEquals("vnd.youtube:faroTrailr1", shadowOf(a).nextStartedActivity.dataString)
        tap(a, "♥  En favoritos")
        waitText(a, "♡  Añadir a favoritos")
        tap(a, "+  Pendiente")
        waitText(a, "✓  En pendientes")
        assertTrue(StubServer.requests().containsAll(listOf("DELETE /favorites/1001", "POST /watchlist")))
        // Adding to the watchlist sends only the title id.
        assertEquals("{\"title_id\":1}", StubServer.lastBody("POST /watchlist"))
        tap(a, "Versión: 🇪🇸 Español · FHD  ▾")
        // The second version in the picker is 1002. The page is fetched again for that version,
        // and play then starts with its content id.
        shadowOf(dialog()).clickOnItem(1)
        waitText(a, "Versión: 🇬🇧 Inglés · HD  ▾")
        assertTrue(StubServer.requests().contains("GET /titles/1?version=1002"))
        tap(a, "▶  Reproducir")
        assertEquals(1002, shadowOf(a).nextStartedActivity.getIntExtra("content_id", 0))
    }

    @Test
    fun seriesPageContinueRandomAndSeasons() {
        val a = loginAs("ana", "ana12345")
        waitText(a, "Más información")
        tap(a, "Más información")   // hero: Los Montero
        waitText(a, "▶  Continuar T1 E2")
        assertTrue(texts(a).containsAll(listOf("La mudanza", "El negocio")))
        tap(a, "🔀 Aleatorio")
        val i = shadowOf(a).nextStartedActivity
        // Shuffle starts a random episode of the series, so only the id range and the shuffle flag
        // are checked.
        assertTrue(i.getIntExtra("content_id", 0) in 3001..3006 && i.getBooleanExtra("shuffle", false))
        tap(a, "Marcar temporada como vista")
        waitText(a, "✓  Temporada vista · desmarcar")
        // Marking the season sends the season number together with a content id.
        assertEquals("{\"content_id\":2001,\"watched\":true,\"season\":1}", StubServer.lastBody("POST /watched"))
        tap(a, "Temporada 1  ▾")
        shadowOf(dialog()).clickOnItem(1)
        waitText(a, "Vuelta al cole")
    }

    @Test
    fun longPressMenuTogglesPendingOnTheCard() {
        val a = loginAs("ana", "ana12345")
        waitText(a, "Mi lista")
        var card = viewWithText(a, "Código rojo") as android.view.View
        // The text view itself is not long-clickable, so the loop walks up to the card that owns
        // the long press.
        while (!card.isLongClickable) card = card.parent as android.view.View
        card.performLongClick(); settle()
        assertTrue(shadowOf(dialog()).items.map { it.toString() }.contains("✕  Quitar de pendientes"))
        // The second item is the watchlist toggle. After the DELETE the same card's menu offers to
        // add it back.
        shadowOf(dialog()).clickOnItem(1)
        waitFor("the watchlist call") { StubServer.requests().contains("DELETE /watchlist/21") }
        card.performLongClick(); settle()
        assertTrue(shadowOf(dialog()).items.map { it.toString() }.contains("+  Añadir a pendientes"))
    }
}
