// Stand-in for the service's catalogue and playback backend: home, live channels, browse/explore
// queries, title detail, favourites, watchlist, watched marks, history / continue watching and
// playback sessions (start, heartbeat progress, end, next, random, report, retry).
package stub

import org.json.JSONObject
import java.text.Collator
import java.text.Normalizer
import java.util.Locale

private fun now() = StubServer.now()
private fun img(kind: Char, id: Int) = "${StubServer.baseUrl}/img/$kind/$id.png"
private fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

internal fun locked(u: User, d: Device, age: Int) =
    u.parentalEnabled && u.ageLimit != null && age > u.ageLimit!! && d.unlockedUntil <= now()

/** Titles in other languages are hidden when the account turned "other_langs" off. */
private fun visible(u: User, t: Title): Boolean {
    if (u.prefs.optBoolean("other_langs", true) || t.lang.isEmpty()) return true
    val lang = u.prefs.optString("app_lang").ifEmpty { "es" }
    return t.lang == lang || t.versions.any { it.lang == lang }
}

private fun catalogue(r: Req, type: String? = r.q("type")): List<Title> =
    S.titles.filter { (type.isNullOrEmpty() || it.type == type) && it.isReleased(now()) && visible(r.user, it) }

private fun trending(list: List<Title>) = list.sortedByDescending { it.popularity + 10 * (S.plays[it.id] ?: 0) }

private fun titleWatched(u: User, t: Title) =
    if (t.type == "MOVIE") t.playId in u.watched else t.episodes.isNotEmpty() && t.episodes.all { it.id in u.watched }

/** T: the title item shared by every list. */
internal fun titleJson(r: Req, t: Title, v: Version? = null): JSONObject = obj(
    "id" to t.id, "play_id" to (v?.id ?: t.playId), "type" to t.type, "title" to t.title,
    "poster_url" to img('p', t.id), "backdrop_url" to img('b', t.id), "year" to t.year, "rating" to t.rating,
    "votes" to t.votes, "age" to t.age, "quality" to (v?.quality ?: t.quality), "lang" to (v?.lang ?: t.lang),
    "lang_flag" to (v?.flag ?: t.langFlag), "locked" to locked(r.user, r.device, t.age),
    "is_favorite" to (t.playId in r.user.favorites), "is_pending" to (t.id in r.user.watchlist),
    "watched" to titleWatched(r.user, t), "genres" to arr(t.genres), "overview" to t.overview,
    "release_date" to iso(t.released).take(10),
).also { if (t.type == "SERIES") it.put("season_count", t.seasons.size) }

private fun titleOf(c: Content): Title? = when (c) {
    is Content.Movie -> c.title; is Content.Series -> c.title; is Content.Ep -> c.ep.series; is Content.Live -> null
}

/** H: a content item with its progress. */
private fun historyJson(r: Req, c: Content, p: Progress?): JSONObject {
    val u = r.user
    val t = titleOf(c)
    val content = when (c) {
        is Content.Ep -> obj("type" to "EPISODE", "title" to c.ep.title, "series_title" to c.ep.series.title,
            "season" to c.ep.season, "episode_num" to c.ep.num, "watched" to (c.ep.id in u.watched))
        is Content.Live -> obj("type" to "CHANNEL", "title" to c.channel.name, "channel_id" to c.channel.id,
            "poster_url" to img('l', c.channel.id), "title_id" to null, "watched" to false)
        else -> obj("type" to t!!.type, "title" to t.title, "year" to t.year, "watched" to titleWatched(u, t))
    }
    if (t != null) content.put("title_id", t.id).put("poster_url", img('p', t.id)).put("backdrop_url", img('b', t.id))
        .put("is_pending", t.id in u.watchlist)
    content.put("locked", locked(u, r.device, c.age)).put("is_favorite", c.key in u.favorites)
    return obj("content_id" to c.key, "duration_seconds" to (p?.duration ?: S.duration(c)), "position_seconds" to (p?.position ?: 0),
        "content" to content).also { o -> p?.let { o.put("updated_at", iso(it.updated)) } }
}

private fun continueList(r: Req): List<JSONObject> {
    val series = HashSet<Int>()
    return r.user.history.entries.sortedByDescending { it.value.updated }
        .filter { (_, p) -> !p.hidden && p.position >= 10 && !p.finished }
        .mapNotNull { (k, p) ->
            val c = S.contents[k] ?: return@mapNotNull null
            if (c is Content.Live || (c is Content.Ep && !series.add(c.ep.series.id))) null else historyJson(r, c, p)
        }
}

private fun content(id: Int) = S.contents[id] ?: throw notFound("Este contenido no existe.")

private fun episodeToResume(u: User, t: Title): Episode? {
    val eps = t.episodes
    val last = eps.mapNotNull { e -> u.history[e.id]?.let { e to it } }.maxByOrNull { it.second.updated } ?: return null
    return if (!last.second.finished && last.first.id !in u.watched) last.first
    else eps.drop(eps.indexOf(last.first) + 1).firstOrNull { it.id !in u.watched }
}

private fun similar(r: Req, t: Title): JSONObject? {
    val s = catalogue(r, null).filter { it.id != t.id && it.genres.any { g -> g in t.genres } && !titleWatched(r.user, it) }
        .maxByOrNull { it.popularity } ?: return null
    return obj("content_id" to s.playId, "title_id" to s.id, "reason" to "similar", "title" to s.title,
        "subtitle" to listOf(s.year.toString(), s.genres.firstOrNull().orEmpty()).filter { it.isNotEmpty() }.joinToString(" · "))
}

private fun nextOf(r: Req, c: Content): JSONObject? = when (c) {
    is Content.Ep -> {
        val eps = c.ep.series.episodes
        val n = eps.getOrNull(eps.indexOf(c.ep) + 1)
        if (n == null) similar(r, c.ep.series)
        else obj("content_id" to n.id, "title_id" to n.series.id, "reason" to (if (n.season == c.ep.season) "next_episode" else "next_season"),
            "title" to n.series.title, "subtitle" to "T${n.season} E${n.num} · ${n.title}")
    }
    is Content.Movie -> similar(r, c.title)
    else -> null
}

private fun record(u: User, s: PlaySession, position: Int) {
    val c = s.playing
    val p = u.history.getOrPut(c.key) { Progress(0, S.duration(c), now()) }
    p.position = if (c is Content.Live) 0 else position.coerceIn(0, p.duration)
    p.updated = now()
    if (p.finished) u.watched += c.key
}

private fun startJson(r: Req, s: PlaySession, alternative: Boolean): JSONObject {
    val c = s.playing
    val v = when (c) { is Content.Movie -> c.version; is Content.Live -> c.version; else -> null }
    val blocked = (v?.blocked ?: (c as? Content.Ep)?.ep?.series?.blocked ?: false) && !alternative
    val live = c is Content.Live
    val file = if (blocked) "blocked" else if (live) "live" else "video"
    val p = r.user.history[c.key]
    val t = titleOf(c)
    return obj("session_id" to s.id, "content_id" to c.id, "title_id" to (t?.id ?: 0), "channel_id" to ((c as? Content.Live)?.channel?.id ?: 0),
        "type" to when (c) { is Content.Ep -> "EPISODE"; is Content.Live -> "CHANNEL"; else -> "MOVIE" },
        "is_live" to live, "stream_url" to "${StubServer.baseUrl}/media/$file.avi?c=${c.id}" + (if (alternative) "&p=2" else ""),
        "title" to (t?.title ?: contentTitle(c)),
        "subtitle" to ((c as? Content.Ep)?.let { "T${it.ep.season} E${it.ep.num} · ${it.ep.title}" } ?: v?.quality.orEmpty()),
        "resume_position" to (if (!live && p != null && !p.finished) p.position else 0),
        "duration_seconds" to S.duration(c), "heartbeat_interval_seconds" to S.settings.optInt("heartbeat_interval_seconds", 30),
        "quality" to (v?.quality ?: t?.quality).orEmpty(), "lang" to (v?.lang ?: t?.lang).orEmpty(),
        "provider_account" to (if (alternative) 2 else 1))
}

private fun session(r: Req) = S.sessions[r.body.optInt("session_id")]?.takeIf { it.userId == r.user.id }

private fun versionJson(v: Version) = obj("id" to v.id, "quality" to v.quality, "lang" to v.lang, "lang_flag" to v.flag, "label" to "${v.quality} · ${v.lang}")
    .also { if (v.langName.isNotEmpty()) it.put("lang_name", v.langName) }

internal fun channelJson(r: Req, ch: Channel) = obj("id" to ch.id, "name" to ch.name, "group" to ch.group,
    "logo_url" to img('l', ch.id), "locked" to locked(r.user, r.device, ch.age), "is_favorite" to (ch.versions.firstOrNull()?.id in r.user.favorites),
    "quality" to ch.versions.firstOrNull()?.quality.orEmpty(), "versions" to arr(ch.versions.map(::versionJson)))

internal fun Router.catalogueRoutes() {
    get("/home") { r ->
        val all = catalogue(r, null)
        val rows = listOf(
            "Añadidos recientemente" to all.sortedByDescending { it.added },
            "Películas más votadas" to all.filter { it.type == "MOVIE" }.sortedByDescending { it.votes },
            "Series populares" to all.filter { it.type == "SERIES" }.sortedByDescending { it.popularity },
            "Mi lista" to r.user.watchlist.reversed().mapNotNull { S.title(it) }.filter { it in all },
        ).filter { it.second.isNotEmpty() }
        obj("featured" to arr(all.filter { it.featured }.sortedByDescending { it.popularity }.take(6).map { titleJson(r, it) }),
            "continue" to arr(continueList(r)), "trending" to arr(trending(all).take(10).map { titleJson(r, it) }),
            "trending_country" to r.user.prefs.optString("country").ifEmpty { null },
            "rows" to arr(rows.map { (name, list) -> obj("name" to name, "items" to arr(list.take(15).map { titleJson(r, it) })) }))
    }

    get("/channels") { r ->
        obj("groups" to arr(S.channelGroups.map { (name, list) -> obj("name" to name, "channels" to arr(list.map { channelJson(r, it) })) }))
    }

    get("/titles/browse") { r ->
        val all = catalogue(r)
        when (r.q("part")) {
            "top" -> obj("featured" to arr(all.filter { it.featured }.sortedByDescending { it.popularity }.take(5).map { titleJson(r, it) }),
                "trending" to arr(trending(all).take(10).map { titleJson(r, it) }),
                "trending_country" to r.user.prefs.optString("country").ifEmpty { null })
            "rows" -> {
                val genres = all.flatMap { it.genres }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { it.key }
                val rows = listOf(obj("kind" to "added", "key" to "", "name" to "Recién añadidos"),
                    obj("kind" to "released", "key" to "", "name" to "Estrenos")) +
                    genres.map { obj("kind" to "genre", "key" to it, "name" to it) } +
                    (if (all.any { it.genres.isEmpty() }) listOf(obj("kind" to "genre", "key" to "-", "name" to "Otros")) else emptyList())
                obj("rows" to arr(rows))
            }
            "row" -> {
                val key = r.q("key")
                val list = when (r.q("row")) {
                    "added" -> all.sortedByDescending { it.added }
                    "released" -> all.sortedByDescending { it.released }
                    "genre" -> all.filter { if (key == "-") it.genres.isEmpty() else key in it.genres }.sortedByDescending { it.popularity }
                    else -> throw bad("BAD_REQUEST", "Fila desconocida.")
                }
                obj("items" to arr(list.take(20).map { titleJson(r, it) }))
            }
            else -> throw bad("BAD_REQUEST", "Parte desconocida.")
        }
    }

    get("/titles/filters") { r ->
        val all = catalogue(r)
        val years = all.map { it.year }.filter { it > 0 }
        obj("genres" to arr(all.flatMap { it.genres }.groupingBy { it }.eachCount().toSortedMap(Collator.getInstance(Locale("es")))
                .map { (g, n) -> obj("key" to g, "name" to g, "count" to n) }),
            "year_min" to years.minOrNull(), "year_max" to years.maxOrNull(),
            "ages" to arr(all.map { it.age }.distinct().sorted()),
            "langs" to arr(all.groupingBy { it.lang.ifEmpty { "-" } }.eachCount().entries.sortedByDescending { it.value }
                .map { obj("code" to it.key, "count" to it.value) }))
    }

    get("/titles") { r ->
        var list = S.titles.filter { (r.q("type").isEmpty() || it.type == r.q("type")) && visible(r.user, it) }
        if (r.q("released") == "1") list = list.filter { it.isReleased(now()) }
        r.q("q").takeIf { it.isNotBlank() }?.let { q -> list = list.filter { fold(it.title).contains(fold(q.trim())) } }
        r.q("genres").split('|').filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let { gs -> list = list.filter { it.genres.containsAll(gs) } }
        r.q("year_from").toIntOrNull()?.let { y -> list = list.filter { it.year >= y } }
        r.q("year_to").toIntOrNull()?.let { y -> list = list.filter { it.year <= y } }
        r.q("age_max").toIntOrNull()?.let { a -> list = list.filter { it.age <= a } }
        r.q("rating_min").toDoubleOrNull()?.let { m -> list = list.filter { it.rating >= m } }
        r.q("lang").takeIf { it.isNotEmpty() }?.let { l -> list = list.filter { it.lang.ifEmpty { "-" } == l } }
        val collator = Collator.getInstance(Locale("es"))
        list = when (r.q("sort")) {
            "release" -> list.sortedByDescending { it.released }
            "rating" -> list.sortedByDescending { it.rating }
            "recent" -> list.sortedByDescending { it.added }
            "title" -> list.sortedWith { a, b -> collator.compare(a.title, b.title) }
            else -> list.sortedByDescending { it.votes }
        }
        val size = (r.q("page_size").toIntOrNull() ?: 60).coerceIn(1, 100)
        val page = (r.q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        obj("items" to arr(list.drop((page - 1) * size).take(size).map { titleJson(r, it) }), "total" to list.size,
            "page" to page, "page_size" to size)
    }

    get("/titles/random") { r ->
        val g = r.q("genre")
        val not = r.q("not").toIntOrNull()
        val pick = catalogue(r).filter { it.id != not && (g.isEmpty() || (if (g == "-") it.genres.isEmpty() else g in it.genres)) }
            .randomOrNull() ?: throw notFound("No hay títulos con esos filtros.")
        obj("id" to pick.id, "play_id" to pick.playId, "type" to pick.type, "title" to pick.title)
    }

    get("/titles/(\\d+)") { r ->
        val t = S.title(r.id()) ?: throw notFound("Este título no existe.")
        val v = r.q("version").toIntOrNull()?.let { id -> t.versions.firstOrNull { it.id == id } }
        val o = titleJson(r, t, v)
        o.put("duration_seconds", t.duration)
        o.put("versions", arr(t.versions.map { obj("id" to it.id, "lang" to it.lang, "lang_flag" to it.flag, "lang_name" to it.langName.ifEmpty { null }, "quality" to it.quality) }))
        t.trailer?.let { o.put("trailer", JSONObject(it.toString())) }
        if (t.type == "MOVIE") {
            o.put("position_seconds", r.user.history[t.playId]?.takeUnless { it.finished }?.position ?: 0)
        } else {
            o.put("position_seconds", 0)
            o.put("resume_episode_id", episodeToResume(r.user, t)?.id)
            o.put("seasons", arr(t.seasons.map { (n, eps) ->
                obj("season" to n, "episodes" to arr(eps.map { e ->
                    val p = r.user.history[e.id]
                    obj("id" to e.id, "episode_num" to e.num, "title" to e.title, "description" to e.description.ifEmpty { null },
                        "watched" to (e.id in r.user.watched), "position_seconds" to (p?.takeUnless { it.finished }?.position ?: 0),
                        "duration_seconds" to t.duration)
                }))
            }))
        }
        o
    }

    get("/favorites") { r -> arr(r.user.favorites.reversed().mapNotNull { k -> S.contents[k]?.let { historyJson(r, it, r.user.history[k]) } }) }
    post("/favorites") { r -> val c = content(r.body.optInt("content_id")); r.user.favorites += c.key; obj("ok" to true, "is_favorite" to true) }
    delete("/favorites/(\\d+)") { r -> r.user.favorites -= (S.contents[r.id()]?.key ?: r.id()); obj("ok" to true, "is_favorite" to false) }

    get("/watchlist") { r -> arr(r.user.watchlist.reversed().mapNotNull { S.title(it) }.map { titleJson(r, it).put("title_id", it.id) }) }
    post("/watchlist") { r ->
        val t = S.title(r.body.optInt("title_id")) ?: throw notFound("Este título no existe.")
        r.user.watchlist += t.id
        obj("ok" to true, "is_pending" to true)
    }
    delete("/watchlist/(\\d+)") { r -> r.user.watchlist -= r.id(); obj("ok" to true, "is_pending" to false) }

    post("/watched") { r ->
        val c = content(r.body.optInt("content_id"))
        val on = r.body.optBoolean("watched", true)
        val season = r.body.optInt("season", 0)
        val keys = when (c) {
            is Content.Movie -> listOf(c.key)
            is Content.Series -> c.title.seasons.filter { season == 0 || it.first == season }.flatMap { it.second }.map { it.id }
            is Content.Ep -> listOf(c.id)
            is Content.Live -> throw bad("BAD_REQUEST", "Un canal no se puede marcar como visto.")
        }
        for (k in keys) {
            if (on) r.user.watched += k else r.user.watched -= k
            r.user.history[k]?.let { it.position = if (on) it.duration else 0 }
        }
        obj("ok" to true, "watched" to on, "count" to keys.size)
    }

    get("/history/continue") { r -> arr(continueList(r)) }
    delete("/history/continue/(\\d+)") { r ->
        val c = S.contents[r.id()]
        val p = r.user.history[c?.key ?: r.id()] ?: throw notFound("Ese contenido no está en «Seguir viendo».")
        p.hidden = true
        if (r.q("keep") != "1") p.position = 0
        OK
    }
    get("/history") { r ->
        val size = (r.q("page_size").toIntOrNull() ?: 60).coerceIn(1, 100)
        val page = (r.q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        val all = r.user.history.entries.sortedByDescending { it.value.updated }.mapNotNull { (k, p) -> S.contents[k]?.let { historyJson(r, it, p) } }
        obj("items" to arr(all.drop((page - 1) * size).take(size)), "total" to all.size)
    }

    post("/playback/start") { r ->
        val c = content(r.body.optInt("content_id"))
        val u = r.user
        if (!u.hasAccess(now())) throw ApiError(403, "SUBSCRIPTION_EXPIRED", "Tu suscripción ha caducado. Renuévala para seguir viendo.")
        if (titleOf(c)?.isReleased(now()) == false) throw ApiError(403, "NOT_RELEASED", "Este título todavía no se ha estrenado.")
        if (locked(u, r.device, c.age)) throw ApiError(403, "PARENTAL_LOCKED", "Este contenido está bloqueado por el control parental.")
        val playing = if (c is Content.Series) {
            val ep = episodeToResume(u, c.title) ?: c.title.episodes.firstOrNull() ?: throw notFound("Esta serie todavía no tiene episodios.")
            S.contents[ep.id]!!
        } else c
        val s = PlaySession(S.id(), u.id, r.device.id, c, playing)
        S.sessions[s.id] = s
        titleOf(c)?.let { S.plays[it.id] = (S.plays[it.id] ?: 0) + 1 }
        u.history.getOrPut(playing.key) { Progress(0, S.duration(playing), now()) }.apply { hidden = false; updated = now() }
        startJson(r, s, false)
    }
    post("/playback/heartbeat") { r ->
        val s = session(r) ?: throw notFound("Esta reproducción ya no está activa.")
        record(r.user, s, r.body.optInt("position"))
        obj("ok" to true, "session_id" to s.id)
    }
    post("/playback/end") { r ->
        session(r)?.let { s ->
            if (r.body.has("position")) record(r.user, s, r.body.optInt("position"))
            S.sessions.remove(s.id)
        }
        OK
    }
    post("/playback/retry") { r ->
        val s = session(r) ?: throw notFound("Esta reproducción ya no está activa.")
        // Setting "provider_accounts" (default 2): with 1, no other provider account is left.
        if (s.retried || S.settings.optInt("provider_accounts", 2) < 2) throw ApiError(404, "NO_ALTERNATIVE", "No hay otra cuenta del proveedor disponible para este contenido.")
        s.retried = true
        startJson(r, s, true).put("blocked_reported", r.body.optBoolean("blocked"))
    }
    get("/playback/next") { r -> obj("next" to nextOf(r, content(r.q("content_id").toIntOrNull() ?: 0))) }
    get("/playback/random") { r ->
        val t = when (val c = content(r.q("content_id").toIntOrNull() ?: 0)) {
            is Content.Series -> c.title; is Content.Ep -> c.ep.series
            else -> throw bad("BAD_REQUEST", "Solo las series tienen episodio aleatorio.")
        }
        val ep = t.episodes.randomOrNull() ?: throw notFound("Esta serie todavía no tiene episodios.")
        obj("next" to obj("content_id" to ep.id, "reason" to "random", "title" to t.title, "subtitle" to "T${ep.season} E${ep.num} · ${ep.title}"))
    }
    post("/playback/report") { r ->
        val c = content(r.body.optInt("content_id"))
        val reason = r.body.optString("reason")
        if (reason.isEmpty()) throw bad("INVALID_REASON", "Elige qué problema has tenido.")
        S.reports += obj("content_id" to c.id, "reason" to reason, "user" to r.user.username, "at" to iso(now()))
        obj("ok" to true, "report_id" to S.reports.size)
    }
}
