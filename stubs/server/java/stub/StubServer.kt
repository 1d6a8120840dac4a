// Stand-in for the streaming service's backend API (the server behind the `brivovex.api.url`
// setting): a small working replacement on loopback (JDK com.sun.net.httpserver, org.json), in
// memory, seeded from stubdata/seed.json (stubs/server/data). It implements every call in
// shared/api-calls.md with the shapes of its §16.
//
// Conventions
// - Auth: header `Authorization: Bearer <access_token>`. Calls without a valid token answer
//   401 SESSION_EXPIRED. A device that is not its account's active device answers
//   409 SESSION_PAUSED {code, message, paused_by} on every authenticated call except
//   /cast/inbox (200 with paused:true, paused_by), /session/claim, /session/resume, /device/logout.
// - Errors: non-2xx with {"code": "...", "message": "<Spanish text>"}.
// - Dates: "yyyy-MM-ddTHH:mm:ss" local time, no offset.
// - Ids: title ids (TitleScreen) and content ids (played, favourites, watched) differ. A film's
//   content ids are its version ids (play_id = the first one, or the ?version= one); a series has its
//   own content id (play_id) and one per episode; each live channel version is a content id.
//
// Shapes the screens follow (T = title item, H = history item, see api-calls.md §1)
// - GET /home → {featured:[T], continue:[H], trending:[T], trending_country:"ES",
//     rows:[{name:"Añadidos recientemente", items:[T]}, …]}
// - GET /channels → {groups:[{name:"Generalistas", channels:[{id:1, name:"Canal Uno", group:"Generalistas",
//     logo_url:"http://…/img/l/1.png", versions:[{id:4001 (content id for /playback/start),
//     quality:"FHD", lang:"es", lang_flag:"ES", label:"FHD · es"}]}]}]}
// - Sports event: {id, sport, comp, competition, home, away (JSON null for single-name events),
//     live, broadcast "live"|"delayed"|"program", kickoff "yyyy-MM-ddTHH:mm:ss", kickoff_ts (epoch s),
//     ends_at, channels:[{id, name, quality, logo_url, versions:[…as in /channels]}]}
// - /playback/start (and /playback/retry) → {session_id, content_id, title_id, channel_id, type
//     "MOVIE"|"EPISODE"|"CHANNEL", is_live, stream_url, title, subtitle, resume_position,
//     duration_seconds, heartbeat_interval_seconds, quality, lang}
//
// Test hooks: start(), reset(), baseUrl, requests() ("METHOD /path?query" log), lastBody(request),
// setUpdate(mandatory, available), setSetting(key, value) (a seed setting such as "mail_enabled" or
// "radio_enabled" until the next reset), advance(seconds) (moves the server clock for expiry checks),
// gate (runs before each call is answered, so a test can hold one back).
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ApiError(val status: Int, val code: String, message: String, val extra: JSONObject? = null) : RuntimeException(message)

/** A non-JSON reply (HTML page, media, file). */
class Raw(val status: Int, val type: String, val bytes: ByteArray)

enum class Auth { NONE, ACTIVE, ANY }

class Req(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val form: Map<String, String>, val groups: List<String>) {
    lateinit var user: User
    lateinit var device: Device
    fun q(k: String) = query[k].orEmpty()
    fun id(i: Int = 0) = groups[i].toIntOrNull() ?: throw notFound()
}

internal class Route(val method: String, val pattern: Regex, val auth: Auth, val handler: (Req) -> Any)

internal class Router {
    val routes = ArrayList<Route>()
    fun get(p: String, auth: Auth = Auth.ACTIVE, h: (Req) -> Any) { routes += Route("GET", Regex(p), auth, h) }
    fun post(p: String, auth: Auth = Auth.ACTIVE, h: (Req) -> Any) { routes += Route("POST", Regex(p), auth, h) }
    fun put(p: String, auth: Auth = Auth.ACTIVE, h: (Req) -> Any) { routes += Route("PUT", Regex(p), auth, h) }
    fun delete(p: String, auth: Auth = Auth.ACTIVE, h: (Req) -> Any) { routes += Route("DELETE", Regex(p), auth, h) }
}

internal fun notFound(msg: String = "No se ha encontrado lo que buscas.") = ApiError(404, "NOT_FOUND", msg)
internal fun bad(code: String, msg: String) = ApiError(400, code, msg)
internal val OK get() = obj("ok" to true)

/** Shortcut to the live state (only used under the lock). */
internal val S: State get() = StubServer.state

object StubServer {
    private var server: HttpServer? = null
    private var offsetMs = 0L
    private val log = ArrayList<Pair<String, String>>()
    private val router = Router().apply { accountRoutes(); catalogueRoutes(); extraRoutes() }
    internal lateinit var state: State

    /** Base URL "http://127.0.0.1:PORT" once started. */
    var baseUrl: String = ""
        private set

    /** Starts the server once (later calls return the same URL). */
    @Synchronized
    fun start(): String {
        if (server != null) return baseUrl
        reset()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    /** Reloads the seed: every account, device, mark and counter back to its initial value. */
    @Synchronized
    fun reset() {
        offsetMs = 0
        gate = null
        log.clear()
        val text = StubServer::class.java.classLoader.getResourceAsStream("stubdata/seed.json")!!.use { String(it.readBytes(), Charsets.UTF_8) }
        state = State(JSONObject(text), now())
    }

    /** Runs with each call's line ("GET /path?query") before it is answered, so a test can hold one back; cleared by reset. */
    @Volatile var gate: ((String) -> Unit)? = null

    /** Calls received so far, as "METHOD /path?query" (query as sent). */
    @Synchronized
    fun requests(): List<String> = log.map { it.first }

    /** Body of the last received call equal to [request] ("POST /join"), or null. */
    @Synchronized
    fun lastBody(request: String): String? = log.lastOrNull { it.first == request }?.second

    /** Switches the update offered by /config and the heartbeat. */
    @Synchronized
    fun setUpdate(mandatory: Boolean, available: Boolean) {
        state.update.put("mandatory", mandatory).put("available", available)
    }

    /** Changes a seed setting ("mail_enabled", "radio_enabled", "device_login_enabled", …) until the next reset. */
    @Synchronized
    fun setSetting(key: String, value: Any) { state.settings.put(key, value) }

    /** Moves the server clock forward (device codes, cast commands, unlocks and subscriptions expire by it). */
    @Synchronized
    fun advance(seconds: Long) { offsetMs += seconds * 1000 }

    @Synchronized
    internal fun now(): Long = System.currentTimeMillis() + offsetMs

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawPath
            val rawQuery = ex.requestURI.rawQuery
            val bodyText = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val line = ex.requestMethod + " " + raw + (rawQuery?.let { "?$it" } ?: "")
            synchronized(this) { log += line to bodyText }
            gate?.invoke(line)
            val method = if (ex.requestMethod == "HEAD") "GET" else ex.requestMethod
            // Media and files are served outside the lock.
            Media.serve(raw, parseQuery(rawQuery), ex.requestHeaders.getFirst("Range"))?.let { send(ex, it.first, it.second); return }
            val result: Any = try {
                synchronized(this) { dispatch(method, decode(raw), rawQuery, bodyText, ex) }
            } catch (e: ApiError) {
                val o = (e.extra ?: JSONObject()).put("code", e.code).put("message", e.message)
                Raw(e.status, "application/json; charset=utf-8", o.toString().toByteArray())
            }
            send(ex, if (result is Raw) result else Raw(200, "application/json; charset=utf-8", result.toString().toByteArray()), null)
        } catch (e: Exception) {
            val o = obj("code" to "SERVER_ERROR", "message" to "Error interno del servidor: ${e.message}")
            try { send(ex, Raw(500, "application/json; charset=utf-8", o.toString().toByteArray()), null) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, r: Raw, range: String?) {
        ex.responseHeaders.set("Content-Type", r.type)
        if (range != null) { ex.responseHeaders.set("Content-Range", range); ex.responseHeaders.set("Accept-Ranges", "bytes") }
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", r.bytes.size.toString())
            ex.sendResponseHeaders(r.status, -1)
            return
        }
        ex.sendResponseHeaders(r.status, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        if (r.bytes.isNotEmpty()) ex.responseBody.use { it.write(r.bytes) }
    }

    private fun dispatch(method: String, path: String, rawQuery: String?, bodyText: String, ex: HttpExchange): Any {
        val matching = router.routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
        if (matching.isEmpty()) throw notFound("Esta dirección no existe en el servidor.")
        val (route, m) = matching.firstOrNull { it.first.method == method }
            ?: throw ApiError(405, "METHOD_NOT_ALLOWED", "Método no permitido.")
        // A JSON object body whatever the Content-Type says; anything else is read as a form (the /link page).
        val isForm = bodyText.isNotBlank() && !bodyText.trimStart().startsWith("{")
        val body = if (isForm || bodyText.isBlank()) JSONObject() else try {
            JSONObject(bodyText)
        } catch (e: Exception) {
            throw bad("BAD_REQUEST", "La petición no es válida.")
        }
        val req = Req(method, path, parseQuery(rawQuery), body, if (isForm) parseQuery(bodyText) else emptyMap(), m.groupValues.drop(1))
        if (route.auth != Auth.NONE) authenticate(req, ex.requestHeaders.getFirst("Authorization"), route.auth == Auth.ACTIVE)
        return route.handler(req)
    }

    private fun authenticate(req: Req, header: String?, mustBeActive: Boolean) {
        val token = header?.removePrefix("Bearer")?.trim().orEmpty()
        val dev = state.devices.values.firstOrNull { token.isNotEmpty() && it.token == token }
            ?: throw ApiError(401, "SESSION_EXPIRED", "Tu sesión ha caducado. Vuelve a iniciar sesión.")
        req.device = dev
        req.user = state.user(dev.userId)
        dev.lastSeen = now()
        if (mustBeActive && isPaused(req.user, dev)) {
            throw ApiError(409, "SESSION_PAUSED", "Tu cuenta se está usando en otro dispositivo.", obj("paused_by" to pausedBy(req.user)))
        }
    }

    internal fun isPaused(u: User, d: Device) = u.activeDevice != null && u.activeDevice != d.id && state.devices.containsKey(u.activeDevice!!)
    internal fun pausedBy(u: User): String = state.devices[u.activeDevice ?: 0]?.name.orEmpty()

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    internal fun parseQuery(q: String?): Map<String, String> =
        q.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
