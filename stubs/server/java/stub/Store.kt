// Stand-in for the streaming service's backend data store: the in-memory state of the stub server
// (accounts, devices, catalogue, library, tickets, radio, sports…), built from stubdata/seed.json.
package stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/** Local time without offset (the app reads the first 19 chars in the device time zone). */
internal fun iso(ms: Long): String = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).format(ISO)

internal fun dateMs(day: String): Long = LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

internal const val MIN = 60_000L
internal const val HOUR = 60 * MIN
internal const val DAY = 24 * HOUR

internal fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }
internal fun JSONArray?.ints(): List<Int> = if (this == null) emptyList() else (0 until length()).map { optInt(it) }
internal fun arr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it ?: JSONObject.NULL) } }
internal fun obj(vararg kv: Pair<String, Any?>): JSONObject =
    JSONObject().also { o -> kv.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

class Progress(var position: Int, var duration: Int, var updated: Long, var hidden: Boolean = false) {
    val finished get() = duration > 0 && position >= duration * 95 / 100
}

class User(j: JSONObject, now: Long) {
    val id = j.getInt("id")
    val username: String = j.getString("username")
    var password: String = j.getString("password")
    val name: String = j.optString("name")
    val email: String = j.optString("email")
    val maxDevices: Int? = if (j.has("max_devices")) j.optInt("max_devices") else null
    val subState: String
    val expiration: Long
    val prefs = JSONObject()
    var parentalEnabled: Boolean
    var pin: String
    var ageLimit: Int?
    var activeDevice: Int? = null
    val favorites = LinkedHashSet<Int>()     // content ids (a film's first version stands for all of them)
    val watchlist = LinkedHashSet<Int>()     // title ids
    val watched = HashSet<Int>()             // film keys and episode ids
    val history = LinkedHashMap<Int, Progress>()
    val radioFavs = LinkedHashSet<Int>()
    val readKeys = HashSet<String>()

    init {
        val sub = j.optJSONObject("subscription") ?: JSONObject()
        subState = sub.optString("state", "active")
        expiration = if (sub.has("expires_in_days")) now + sub.optLong("expires_in_days") * DAY else 0L
        val p = j.optJSONObject("preferences") ?: JSONObject()
        for (k in listOf("app_lang", "audio_lang", "subtitle_lang", "country")) prefs.put(k, p.optString(k))
        prefs.put("autoplay", p.optBoolean("autoplay", true))
        prefs.put("other_langs", p.optBoolean("other_langs", true))
        val par = j.optJSONObject("parental") ?: JSONObject()
        parentalEnabled = par.optBoolean("enabled")
        pin = par.optString("pin")
        ageLimit = if (par.has("age_limit") && !par.isNull("age_limit")) par.optInt("age_limit") else null
        favorites += j.optJSONArray("favorites").ints()
        watchlist += j.optJSONArray("watchlist").ints()
        radioFavs += j.optJSONArray("radio_favorites").ints()
    }

    /** Active subscription (the licence check the app relies on). */
    fun hasAccess(now: Long) = subState == "active" && (expiration == 0L || expiration > now)
}

class Device(
    val id: Int, val userId: Int, val clientId: String, var name: String, var platform: String,
    var formFactor: String, var appVersion: String, var token: String, var lastSeen: Long,
) {
    var unlockedUntil = 0L
}

class Version(val id: Int, val lang: String, val flag: String, val langName: String, val quality: String, val blocked: Boolean)

class Episode(val id: Int, val series: Title, val season: Int, val num: Int, val title: String, val description: String)

class Title(j: JSONObject, now: Long) {
    val id = j.getInt("id")
    val type: String = j.getString("type")
    val title: String = j.getString("title")
    val year = j.optInt("year")
    val rating = j.optDouble("rating", 0.0)
    val votes = j.optInt("votes")
    val age = j.optInt("age")
    val genres = j.optJSONArray("genres").strs()
    val lang: String = j.optString("lang")
    val langFlag: String = j.optString("lang_flag")
    val quality: String = j.optString("quality")
    val overview: String = j.optString("overview")
    val featured = j.optBoolean("featured")
    val popularity = j.optInt("popularity")
    val duration = j.optInt("duration_min", 90) * 60
    val added = now - j.optLong("added_days_ago", 100) * DAY
    val released: Long = if (j.has("release_in_days")) now + j.optLong("release_in_days") * DAY else dateMs(j.optString("released", "$year-01-01"))
    val trailer: JSONObject? = j.optJSONObject("trailer")
    val blocked = j.optBoolean("blocked")
    val versions = j.optJSONArray("versions").objs().map {
        Version(it.getInt("id"), it.optString("lang", lang), it.optString("lang_flag", langFlag), it.optString("lang_name"),
            it.optString("quality", quality), it.optBoolean("blocked", blocked))
    }
    /** Content id standing for the whole title: a series' own id, a film's first version. */
    val playId: Int = if (type == "SERIES") j.getInt("play_id") else versions.first().id
    val seasons: List<Pair<Int, List<Episode>>> = j.optJSONArray("seasons").objs().map { s ->
        val n = s.getInt("season")
        n to s.optJSONArray("episodes").objs().mapIndexed { i, e ->
            Episode(e.getInt("id"), this, n, i + 1, e.optString("title"), e.optString("description"))
        }
    }
    val episodes get() = seasons.flatMap { it.second }
    fun isReleased(now: Long) = released <= now
}

class Channel(val id: Int, val name: String, val group: String, val age: Int) {
    val versions = ArrayList<Version>()
}

/** What a content id stands for. */
sealed class Content(val id: Int) {
    class Movie(val title: Title, val version: Version) : Content(version.id)
    class Series(val title: Title) : Content(title.playId)
    class Ep(val ep: Episode) : Content(ep.id)
    class Live(val channel: Channel, val version: Version) : Content(version.id)

    /** Key under which favourites, watched marks and progress are kept. */
    val key: Int get() = if (this is Movie) title.playId else id
    val age: Int get() = when (this) {
        is Movie -> title.age; is Series -> title.age; is Ep -> ep.series.age; is Live -> channel.age
    }
}

class PlaySession(val id: Int, val userId: Int, val deviceId: Int, val content: Content, val playing: Content) {
    var retried = false
}

class DeviceCode(val deviceCode: String, val userCode: String, val payload: JSONObject, val expires: Long) {
    var status = "pending"
    var userId = 0
}

class CastCommand(
    val id: Int, val userId: Int, val from: Device, val to: Int, val contentId: Int, val channelId: Int,
    val position: Int, val title: String, val created: Long,
) {
    var delivered = false
}

class Ticket(val id: Int, val userId: Int, val subject: String, var status: String, var updated: Long) {
    val messages = ArrayList<JSONObject>()
}

class Station(j: JSONObject) {
    val id = j.getInt("id")
    val name: String = j.getString("name")
    val country: String = j.optString("country")
    val tags = j.optJSONArray("tags").strs()
}

/** The whole server state; every access happens under the StubServer lock. */
class State(seed: JSONObject, val now0: Long) {
    val settings: JSONObject = seed.optJSONObject("settings") ?: JSONObject()
    val update: JSONObject = settings.optJSONObject("update") ?: JSONObject()
    val users = seed.optJSONArray("users").objs().map { User(it, now0) }
    val devices = LinkedHashMap<Int, Device>()
    val titles = seed.optJSONArray("titles").objs().map { Title(it, now0) }
    val channelGroups = LinkedHashMap<String, MutableList<Channel>>()
    val contents = HashMap<Int, Content>()
    val channelsById = HashMap<Int, Channel>()
    val sessions = HashMap<Int, PlaySession>()
    val codes = LinkedHashMap<String, DeviceCode>()
    val commands = LinkedHashMap<Int, CastCommand>()
    val tickets = ArrayList<Ticket>()
    val stations = seed.optJSONArray("radio").objs().mapTo(ArrayList()) { Station(it) }
    val sports: JSONObject = seed.optJSONObject("sports") ?: JSONObject()
    val notifications = seed.optJSONArray("notifications").objs()
    val joins = ArrayList<JSONObject>()
    val reports = ArrayList<JSONObject>()
    val plays = HashMap<Int, Int>()          // title id → plays started in this run (trending)
    var nextId = 100_000

    init {
        for (t in titles) {
            if (t.type == "SERIES") { contents[t.playId] = Content.Series(t); t.episodes.forEach { contents[it.id] = Content.Ep(it) } }
            else t.versions.forEach { contents[it.id] = Content.Movie(t, it) }
        }
        for (g in seed.optJSONArray("channels").objs()) {
            val list = channelGroups.getOrPut(g.getString("group")) { ArrayList() }
            for (c in g.optJSONArray("channels").objs()) {
                val ch = Channel(c.getInt("id"), c.getString("name"), g.getString("group"), c.optInt("age"))
                c.optJSONArray("versions").objs().forEach {
                    val v = Version(it.getInt("id"), it.optString("lang", "es"), it.optString("lang_flag", "ES"), it.optString("lang_name"),
                        it.optString("quality"), it.optBoolean("blocked"))
                    ch.versions += v
                    contents[v.id] = Content.Live(ch, v)
                }
                list += ch
                channelsById[ch.id] = ch
            }
        }
        for (u in seed.optJSONArray("users").objs()) {
            val user = users.first { it.id == u.getInt("id") }
            for (d in u.optJSONArray("devices").objs()) {
                val dev = Device(d.getInt("id"), user.id, d.getString("device_id"), d.getString("name"), d.optString("platform", "androidtv"),
                    d.optString("form_factor", "tv"), d.optString("app_version", "1.0.0"), d.getString("token"), now0 - HOUR)
                devices[dev.id] = dev
            }
            if (u.has("active_device")) user.activeDevice = u.getInt("active_device")
            for (h in u.optJSONArray("history").objs()) {
                val c = contents[h.getInt("content_id")] ?: continue
                user.history[c.key] = Progress(h.optInt("position"), duration(c), now0 - h.optLong("minutes_ago", 60) * MIN)
                if (user.history[c.key]!!.finished) user.watched += c.key
            }
            user.watched += u.optJSONArray("watched").ints()
        }
        for (t in seed.optJSONArray("tickets").objs()) {
            val user = users.first { it.username == t.getString("user") }
            val msgs = t.optJSONArray("messages").objs()
            val tk = Ticket(t.getInt("id"), user.id, t.getString("subject"), t.optString("status", "open"), now0)
            msgs.forEachIndexed { i, m ->
                val at = now0 - (msgs.size - i) * HOUR
                tk.messages += obj("author" to m.optString("author", "user"), "created_at" to iso(at), "body" to m.optString("body"))
                tk.updated = at
            }
            tickets += tk
        }
    }

    fun id(): Int = ++nextId
    fun user(id: Int) = users.first { it.id == id }
    fun title(id: Int) = titles.firstOrNull { it.id == id }
    fun devicesOf(u: User) = devices.values.filter { it.userId == u.id }
    fun duration(c: Content): Int = when (c) {
        is Content.Movie -> c.title.duration; is Content.Ep -> c.ep.series.duration
        is Content.Series -> c.title.duration; is Content.Live -> 0
    }
}
