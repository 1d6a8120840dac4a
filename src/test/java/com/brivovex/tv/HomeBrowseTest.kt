/*
 * Logs in through AppTestBase and checks the browsing screens by their visible texts and by the
 * requests StubServer recorded. Home rows and the continue card start PlayerActivity, and a live
 * channel builds its launch intent. The Films tab covers its rows, the random pick and the
 * explorer. Explorer queries are asserted as whole request lines, so parameter order and URL
 * encoding are part of what is checked.
 */
package com.brivovex.tv

import android.app.AlertDialog
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.StubServer

/** Jobs 6, 7 and 8: Home, Live TV, Films with its rows, dice and explorer. */
class HomeBrowseTest : AppTestBase() {
    /**
     * Requests are recorded as "METHOD path?query" strings in arrival order, so a prefix selects
     * one endpoint and last() is its latest call.
     */
    private fun asked(prefix: String) = StubServer.requests().filter { it.startsWith(prefix) }

    @Test
    fun homeShowsHeroRowsAndContinuePlaysOn() {
        val a = loginAs("ana", "ana12345")
        waitText(a, "Seguir viendo")
        assertTrue(texts(a).containsAll(listOf("Más información", "Top 10 en España", "Añadidos recientemente", "Mi lista")))
        tap(a, "Ruta al norte")   // a film half watched: plays on
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(1003, i.getIntExtra("content_id", 0))
    }

    @Test
    fun liveChannelStartsThePlayerWithItsVersions() {
        val a = loginAs("ana", "ana12345")
        tab(a, "TV en directo")
        waitText(a, "Canal Uno")
        tap(a, "Canal Uno")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, i.component?.className)
        assertEquals(4001, i.getIntExtra("content_id", 0))   // FHD before HD
        assertEquals(1, i.getIntExtra("channel_id", 0))
        // Both extras are "id:label" lists: alts holds the other version first, and versions holds
        // all of them with the FHD id leading.
        assertTrue(i.getStringExtra("alts")!!.startsWith("4002:"))
        assertTrue(i.getStringExtra("versions")!!.startsWith("4001:"))
    }

    @Test
    fun filmsTabRowsDiceAndExplorerSearch() {
        val a = loginAs("ana", "ana12345")
        tab(a, "Películas")
        waitText(a, "¿No sabes qué ver?")
        assertTrue(texts(a).containsAll(listOf("Top 10 películas en España", "Recién añadidas", "Estrenos", "Thriller")))
        tap(a, "Al azar")
        // The random title page is opened by id, so any GET /titles/<digits> proves it. The regex
        // cannot match /titles/random itself, because "random" is not digits.
        waitFor("the random title page", stepMs = 100) { StubServer.requests().any { Regex("GET /titles/\\d+").matches(it) } }
        assertEquals(1, asked("GET /titles/random?type=MOVIE").size)
        a.onBackPressed(); settle()
        tap(a, "Ver más →")   // «Recién añadidas»
        waitText(a, "títulos"); waitText(a, "Buscar…")
        // The "Recién añadidas" preset asks for movies, released only, 60 per page, page 1, sorted
        // by recent.
        assertEquals("GET /titles?type=MOVIE&released=1&page_size=60&page=1&sort=recent", asked("GET /titles?").last())
        tap(a, "Buscar…")
        (find(dialog().window!!.decorView) { it is EditText } as EditText).setText("último faro")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        waitText(a, "1 título")
        // The search is appended as q after sort, percent-encoded as UTF-8 with %20 for the space.
        assertTrue(asked("GET /titles?").last().endsWith("&sort=recent&q=%C3%BAltimo%20faro"))
    }

    /** Explore's query: a genre row's preset, age 0 kept as a filter, "Quitar filtros" keeps the order. */
    @Test
    fun explorerQueryFromGenreRowAndFilters() {
        val a = loginAs("ana", "ana12345")
        tab(a, "Películas")
        // Several rows have a "Ver más →" link. The wanted one is found through its row's first
        // child reading "Ciencia ficción".
        fun more() = find(a.window.decorView) { it is TextView && it.text.toString() == "Ver más →" &&
            ((it.parent as ViewGroup).getChildAt(0) as TextView).text.toString() == "Ciencia ficción" }
        waitFor("the genre row") { more() != null }
        more()!!.performClick()
        settle()
        waitText(a, "Género: Ciencia ficción")
        // A genre row presets sort=release plus the genre, encoded the same way as a search term.
        assertEquals("GET /titles?type=MOVIE&released=1&page_size=60&page=1&sort=release&genres=Ciencia%20ficci%C3%B3n", asked("GET /titles?").last())
        tap(a, "Edad: todas")
        shadowOf(dialog()).clickOnItem(1)   // the first age offered is 0: all audiences
        settle()
        waitFor("the age query") { asked("GET /titles?").last().endsWith("&age_max=0") }
        tap(a, "Orden: Estreno más reciente")
        // The cleared query below ends in sort=title while genre and age are gone, so item 4 must
        // be the title order and clearing must keep it.
        shadowOf(dialog()).clickOnItem(4)
        settle()
        tap(a, "Quitar filtros")
        waitFor("the cleared query") { asked("GET /titles?").last() == "GET /titles?type=MOVIE&released=1&page_size=60&page=1&sort=title" }
        tap(a, "Buscar…")
        (find(dialog().window!!.decorView) { it is EditText } as EditText).setText("zzz")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A search with no match replaces the grid with the empty-result hint.
        waitText(a, "No hay nada con esos filtros. Prueba a quitar alguno.")
    }
}
