// Stand-in for the service's radio directory and sports guide backends: stations with tags,
// countries, search and favourites; sports events (live, on air, delayed, upcoming by competition)
// with the channels that broadcast them.
package stub

import org.json.JSONObject

private fun radioOn() {
    if (!S.settings.optBoolean("radio_enabled", true)) throw ApiError(403, "RADIO_DISABLED", "La radio no está disponible.")
}

private fun stationJson(u: User, s: Station) = obj("id" to s.id, "name" to s.name, "country" to s.country, "tags" to arr(s.tags),
    "logo_url" to "${StubServer.baseUrl}/img/r/${s.id}.png", "stream_url" to "${StubServer.baseUrl}/media/radio.wav?s=${s.id}",
    "hls" to false, "favorite" to (s.id in u.radioFavs))

private fun tagsFor(country: String) = S.stations.filter { country.isEmpty() || it.country == country }
    .flatMap { it.tags }.groupingBy { it }.eachCount().entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
    .map { obj("tag" to it.key, "count" to it.value) }

private fun eventJson(r: Req, e: JSONObject): JSONObject {
    val kickoff = S.now0 + e.optLong("kickoff_min") * MIN
    val ends = kickoff + e.optLong("duration_min", 120) * MIN
    val now = StubServer.now()
    val channels = e.optJSONArray("channels").ints().mapNotNull { S.channelsById[it] }
    return obj("id" to e.getInt("id"), "sport" to e.optString("sport"), "comp" to e.optString("comp"),
        "competition" to e.optString("competition"), "home" to e.optString("home"),
        "away" to (if (e.isNull("away") || !e.has("away")) null else e.optString("away")),
        "live" to (now in kickoff until ends), "broadcast" to e.optString("broadcast", "live"),
        "kickoff" to iso(kickoff), "kickoff_ts" to kickoff / 1000, "ends_at" to iso(ends),
        "channels" to arr(channels.map { channelJson(r, it) }))
}

internal fun Router.extraRoutes() {
    get("/radio/home") { r ->
        radioOn()
        val country = r.user.prefs.optString("country").takeIf { c -> S.stations.any { it.country == c } }.orEmpty()
        obj("countries" to arr(S.stations.groupingBy { it.country }.eachCount().map { obj("code" to it.key, "count" to it.value) }),
            "country" to country, "tags" to arr(tagsFor(country)),
            "favorites" to arr(r.user.radioFavs.reversed().mapNotNull { id -> S.stations.firstOrNull { it.id == id } }.map { stationJson(r.user, it) }))
    }
    get("/radio/tags") { r -> radioOn(); arr(tagsFor(r.q("country").uppercase())) }
    get("/radio/stations") { r ->
        radioOn()
        var list: List<Station> = S.stations
        val q = r.q("q").trim().lowercase()
        when {
            q.isNotEmpty() -> list = list.filter { s -> s.name.lowercase().contains(q) || s.tags.any { it.contains(q) } }
            r.q("favorites") == "1" -> list = r.user.radioFavs.reversed().mapNotNull { id -> list.firstOrNull { it.id == id } }
            else -> {
                r.q("country").takeIf { it.isNotEmpty() }?.let { c -> list = list.filter { it.country == c.uppercase() } }
                r.q("tag").takeIf { it.isNotEmpty() }?.let { t -> list = list.filter { t in it.tags } }
            }
        }
        val size = (r.q("page_size").toIntOrNull() ?: 60).coerceIn(1, 100)
        val page = (r.q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
        obj("items" to arr(list.drop((page - 1) * size).take(size).map { stationJson(r.user, it) }), "total" to list.size)
    }
    post("/radio/favorites") { r ->
        radioOn()
        val s = S.stations.firstOrNull { it.id == r.body.optInt("station_id") } ?: throw notFound("Esa emisora no existe.")
        val on = r.body.optBoolean("favorite", true)
        if (on) r.user.radioFavs += s.id else r.user.radioFavs -= s.id
        obj("ok" to true, "favorite" to on)
    }

    get("/sports") { r ->
        val events = S.sports.optJSONArray("events").objs().map { it to eventJson(r, it) }
        val now = StubServer.now()
        val onAir = events.map { it.second }.filter { it.optBoolean("live") }
        val upcoming = events.filter { (_, j) -> !j.optBoolean("live") && j.getLong("kickoff_ts") * 1000 > now }
            .sortedBy { it.second.getLong("kickoff_ts") }
        val comps = LinkedHashMap<String, MutableList<Pair<JSONObject, JSONObject>>>()
        upcoming.forEach { comps.getOrPut(it.first.optString("competition")) { ArrayList() } += it }
        obj("sports" to (S.sports.optJSONArray("sports") ?: arr(emptyList())),
            "live" to arr(onAir.filter { it.optString("broadcast") == "live" }),
            "delayed" to arr(onAir.filter { it.optString("broadcast") == "delayed" }),
            "onair" to arr(onAir.filter { it.optString("broadcast") != "live" && it.optString("broadcast") != "delayed" }),
            "competitions" to arr(comps.map { (name, list) ->
                obj("name" to name, "sport" to list[0].first.optString("sport"), "comp" to list[0].first.optString("comp"),
                    "source" to list[0].first.optString("source", "api"), "items" to arr(list.map { it.second }))
            }))
    }
}
