/*
 * Unit checks of pure helpers with no UI: how Api.playOrder ranks the versions of a title against
 * the user's audio language, how clock formats seconds, and how SportsText reads a kickoff time
 * and words it relative to now. Api.rememberUser has to run before each playOrder call, because
 * the ranking reads the stored audio_lang preference.
 */
package com.brivovex.tv

import com.brivovex.tv.api.Api
import com.brivovex.tv.ui.SportsText
import com.brivovex.tv.ui.clock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

/** Pure rules behind Live TV / Sports playback, the player's clock and the sports times. */
class RulesTest : AppTestBase() {
    private fun v(id: Int, quality: String, lang: String) = JSONObject().put("id", id).put("quality", quality).put("lang", lang)

    @Test
    fun playOrderPutsTheAudioLanguageFirstThenTheBestQuality() {
        val versions = listOf(v(1, "HD", "es"), v(2, "FHD", "en"), v(3, "4K", "spa"), v(4, "FHD", "es"), v(5, "", "es"), v(6, "1080p", "en"))
        Api.rememberUser(JSONObject().put("preferences", JSONObject().put("audio_lang", "spa")))
        // With audio_lang "spa" both "spa" and "es" count as the preferred language, so 3 (4K)
        // comes first, then the Spanish FHD, HD and unrated versions (4, 1, 5), and only then the
        // English ones (2, 6).
        assertEquals(listOf(3, 4, 1, 5, 2, 6), Api.playOrder(7, versions).map { it.optInt("id") })
        Api.rememberUser(JSONObject().put("preferences", JSONObject().put("audio_lang", "")))
        // With no preferred language only quality counts: 4K first, then FHD, 1080p, HD, and the
        // blank quality last, with the two FHD versions kept in list order (2 before 4).
        assertEquals(listOf(3, 2, 4, 6, 1, 5), Api.playOrder(7, versions).map { it.optInt("id") })
    }

    @Test
    fun clockText() {
        // Negative seconds clamp to 0:00, and the hour part appears only from 3600 on: 3930 s is 1
        // h 5 min 30 s.
        assertEquals("0:00", clock(-5))
        assertEquals("1:05", clock(65))
        assertEquals("1:05:30", clock(3930))
    }

    @Test
    fun sportsKickoffAndWhenText() {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        val at = { s: String -> fmt.parse(s)!!.time }
        assertEquals(at("2026-06-14T18:30:00"), SportsText.kickoff(JSONObject().put("kickoff", "2026-06-14T18:30:00.000Z")))
        assertNull(SportsText.kickoff(JSONObject()))
        assertNull(SportsText.kickoff(JSONObject().put("kickoff", JSONObject.NULL)))
        assertNull(SportsText.kickoff(JSONObject().put("kickoff", "mañana")))

        // Now is 23:50, so 23:55 the same day reads "hoy", 00:10 just after midnight reads
        // "mañana", and three days on gets a day and month.
        val now = at("2026-06-13T23:50:00")
        assertEquals("", SportsText.whenText(null, now))
        assertEquals("hoy 23:55", SportsText.whenText(at("2026-06-13T23:55:00"), now))
        assertEquals("mañana 00:10", SportsText.whenText(at("2026-06-14T00:10:00"), now))
        val later = SportsText.whenText(at("2026-06-16T09:05:00"), now)
        assertTrue(later, later.endsWith(" 16 jun 09:05") && !later.startsWith("mañana"))
    }
}
