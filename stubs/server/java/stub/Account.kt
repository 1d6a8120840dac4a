// Stand-in for the service's account backend: login, device login with the phone page, sessions
// (one active device per account), account settings, parental control, devices, notifications,
// tickets, join requests, casting between own devices and the public config.
package stub

import org.json.JSONObject
import java.security.SecureRandom

/**
 * One random source serves both the 32-digit tokens below and the eight-letter codes made by
 * /auth/device/start.
 */
private val rnd = SecureRandom()
/**
 * Appends 32 lowercase hex digits drawn from rnd to the prefix, so token("at-") gives "at-"
 * followed by 32 characters from 0-9 and a-f.
 */
private fun token(prefix: String) = prefix + (1..32).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
/**
 * Every time check in these routes goes through this; the "* 1000" conversions below show its
 * values are in milliseconds.
 */
private fun now() = StubServer.now()

/**
 * Trims the login and compares it, ignoring case, with each username and each non-empty email, so
 * a user with no email can only be found by username; the first match in S.users wins.
 */
internal fun findUser(login: String): User? =
    S.users.firstOrNull { it.username.equals(login.trim(), true) || (it.email.isNotEmpty() && it.email.equals(login.trim(), true)) }

/** P: parental state as seen from device [d]. */
internal fun parental(u: User, d: Device?): JSONObject {
    // No device, or a device never unlocked, gives 0, which always counts as locked.
    val until = d?.unlockedUntil ?: 0L
    // An unlock belongs to one device and counts only while parental control is on and the end
    // time is still ahead of now().
    val unlocked = u.parentalEnabled && until > now()
    // The PIN itself is never sent, only whether one is set; unlocked_until is added only while
    // the device is unlocked.
    return obj("enabled" to u.parentalEnabled, "unlocked" to unlocked, "age_limit" to u.ageLimit, "has_pin" to u.pin.isNotEmpty())
        .also { if (unlocked) it.put("unlocked_until", iso(until)) }
}

/** The account envelope (A) shared by login, poll, claim, resume, heartbeat and /account/status. */
internal fun envelope(u: User, d: Device?): JSONObject = obj(
    "user" to obj("id" to u.id, "name" to u.name, "username" to u.username, "email" to u.email),
    "preferences" to JSONObject(u.prefs.toString()),
    "subscription" to obj("state" to (if (u.hasAccess(now())) "active" else "expired"),
        "expiration_date" to (if (u.expiration > 0) iso(u.expiration) else null)),
    "radio_enabled" to S.settings.optBoolean("radio_enabled", true),
    "devices" to obj("used" to S.devicesOf(u).size, "max" to u.maxDevices),
    "parental" to parental(u, d),
).also { o -> if (d != null) o.put("device", obj("id" to d.id, "name" to d.name)) }

/**
 * "available" is also true whenever "mandatory" is; an empty or missing download_url falls back to
 * the stub server's own /files/app.apk.
 */
internal fun updateJson(): JSONObject = obj(
    "mandatory" to S.update.optBoolean("mandatory"),
    "available" to (S.update.optBoolean("available") || S.update.optBoolean("mandatory")),
    "latest_version" to S.update.optString("latest_version"),
    "release_notes" to S.update.optString("release_notes"),
    "download_url" to (S.update.optString("download_url").ifEmpty { null } ?: (StubServer.baseUrl + "/files/app.apk")),
)

/**
 * Never true without a maxDevices; a client id already registered to the account is never refused,
 * so with a limit of 2 and devices A and B, A signs in again but a new C is refused.
 */
private fun limitReached(u: User, clientId: String) =
    u.maxDevices != null && S.devicesOf(u).none { it.clientId == clientId } && S.devicesOf(u).size >= u.maxDevices

/** Signs device [payload] (devicePayload) into [u]: new token, and this device becomes the active one. */
private fun openSession(u: User, payload: JSONObject): Device {
    // A payload without device_id gets a fresh random "anon-" id, so each such sign-in registers
    // another device and counts toward the limit.
    val clientId = payload.optString("device_id").ifEmpty { token("anon-") }
    // The limit is checked before any device is created, so a refused sign-in leaves S.devices
    // unchanged.
    if (limitReached(u, clientId)) throw ApiError(403, "DEVICE_LIMIT",
        "Has llegado al máximo de ${u.maxDevices} dispositivos. Quita uno desde Ajustes en otro dispositivo.")
    // The device with this client id is reused; otherwise a new one gets the next S.id() and is
    // stored in S.devices.
    val d = S.devicesOf(u).firstOrNull { it.clientId == clientId }
        ?: Device(S.id(), u.id, clientId, "", "", "", "", "", now()).also { S.devices[it.id] = it }
    // The name falls back to the device's earlier name, then to "Dispositivo", so an empty
    // device_name never blanks a stored name.
    d.name = payload.optString("device_name").ifEmpty { d.name.ifEmpty { "Dispositivo" } }
    // Platform, form factor and version are only overwritten by non-empty values, so a later
    // sign-in that sends fewer fields keeps the earlier ones.
    payload.optString("platform").takeIf { it.isNotEmpty() }?.let { d.platform = it }
    payload.optString("form_factor").takeIf { it.isNotEmpty() }?.let { d.formFactor = it }
    payload.optString("app_version").takeIf { it.isNotEmpty() }?.let { d.appVersion = it }
    // Each sign-in stores a new access token on the device, replacing its previous one.
    d.token = token("at-")
    d.lastSeen = now()
    // Makes this device the account's active one, taking that role from whichever device had it.
    u.activeDevice = d.id
    return d
}

/**
 * The refresh token is just "rt-" plus the access token, and the token pair is added to the same
 * envelope the other account routes return.
 */
private fun signedIn(u: User, d: Device) = envelope(u, d).put("tokens", obj("access_token" to d.token, "refresh_token" to "rt-" + d.token, "token_type" to "Bearer"))

/**
 * Removes the device, clears it as the active device, drops its sessions and any commands sent to
 * it that are still undelivered; delivered commands are kept.
 */
private fun removeDevice(d: Device) {
    S.devices.remove(d.id)
    val u = S.user(d.userId)
    if (u.activeDevice == d.id) u.activeDevice = null
    S.sessions.values.removeIf { it.deviceId == d.id }
    S.commands.values.removeIf { it.to == d.id && !it.delivered }
}

private fun checkPassword(u: User, pass: String) {
    // The password is compared as plain text, and a mismatch always gives 403 INVALID_PASSWORD.
    if (pass != u.password) throw ApiError(403, "INVALID_PASSWORD", "La contraseña no es correcta.")
}

/**
 * Uppercases and strips everything but letters and digits, so "bcdf-ghjk" and "BCDF GHJK" both
 * become "BCDFGHJK".
 */
private fun normCode(s: String?) = s.orEmpty().uppercase().filter { it.isLetterOrDigit() }

/**
 * "&" must be replaced first: done last, the "&lt;" made from "<" would turn into "&amp;lt;".
 */
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** The phone's page at verification_url: user, password, code, approve / deny. */
private fun linkPage(status: Int, message: String, code: String = "", user: String = "", done: Boolean = false): Raw {
    // A finished page (approved or denied) has no form, so the same code cannot be sent again from
    // it.
    val form = if (done) "" else """
        <form method="post" action="/link">
        <p><label>Usuario o correo<br><input name="username" value="${esc(user)}" autocomplete="username"></label></p>
        <p><label>Contraseña<br><input name="password" type="password" autocomplete="current-password"></label></p>
        <p><label>Código de la tele<br><input name="code" value="${esc(code)}" autocapitalize="characters"></label></p>
        <p><button name="action" value="approve">Aprobar</button> <button name="action" value="deny">Rechazar</button></p>
        </form>"""
    // A message replaces the instructions and is escaped, as are the echoed user and code, because
    // they come from the request.
    val html = """<!doctype html><html lang="es"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
        <title>Vincular la tele</title></head><body><h1>Vincular la tele</h1>
        ${if (message.isNotEmpty()) "<p id=\"message\">${esc(message)}</p>" else "<p>Escribe tu usuario, tu contraseña y el código que ves en la tele.</p>"}
        $form</body></html>"""
    // Error pages still carry their own status, 404, 410, 401 or 403, alongside the HTML.
    return Raw(status, "text/html; charset=utf-8", html.toByteArray())
}

/**
 * Builds the user's notification list from S.notifications plus two generated notices, newest
 * first, each marked read or unread from u.readKeys.
 */
private fun notificationItems(u: User): List<JSONObject> {
    val now = now()
    val out = ArrayList<Pair<Long, JSONObject>>()
    for (n in S.notifications) {
        val to = n.optJSONArray("to").strs()
        // A notification with a non-empty "to" list reaches only the usernames in it; otherwise it
        // goes to everyone.
        if (to.isNotEmpty() && u.username !in to) continue
        // Dates are anchored at S.now0, not now(): hours_ago 3 gives S.now0 minus three hours.
        val at = S.now0 - n.optLong("hours_ago") * HOUR
        val o = obj("key" to n.getString("key"), "kind" to n.optString("kind", "news"), "title" to n.optString("title"),
            "body" to n.optString("body"), "date" to iso(at), "popup" to n.optBoolean("popup"))
        // An outage window starts starts_in_hours after S.now0 and lasts duration_hours, 2 by
        // default; starts_in_hours 1 gives S.now0+1h to S.now0+3h, and the item is dropped once
        // that end is before now().
        if (o.getString("kind") == "outage") {
            val starts = S.now0 + n.optLong("starts_in_hours") * HOUR
            val ends = starts + n.optLong("duration_hours", 2) * HOUR
            if (ends < now) continue
            o.put("starts_at", iso(starts)).put("ends_at", iso(ends))
        }
        out += at to o
    }
    // The expiry notice appears only when expiration is between now and seven days ahead, both
    // ends included; its key holds the first ten characters of iso(expiration), so marking it read
    // does not cover a notice for another expiration.
    if (u.expiration > 0 && u.expiration - now in 0..7 * DAY) {
        val day = iso(u.expiration).take(10)
        out += now to obj("key" to "expiry-$day", "kind" to "expiry", "title" to "Tu suscripción caduca pronto",
            "body" to "Tu acceso termina el $day. Renueva para no perder el servicio.", "date" to iso(now), "popup" to false)
    }
    // Shown whenever an update is available or mandatory; the key holds the version, so reading it
    // covers only that version.
    if (updateJson().optBoolean("available")) {
        val v = S.update.optString("latest_version")
        out += now to obj("key" to "version-$v", "kind" to "version", "title" to "Nueva versión $v disponible",
            "body" to S.update.optString("release_notes"), "date" to iso(now), "popup" to false)
    }
    // Sorted by date, newest first; "read" is worked out again on every call, so marking keys read
    // changes the next result.
    return out.sortedByDescending { it.first }.map { it.second.put("read", it.second.getString("key") in u.readKeys) }
}

/**
 * Only the full form carries the messages; the list at GET /tickets leaves them out.
 */
private fun ticketJson(t: Ticket, full: Boolean) = obj("id" to t.id, "subject" to t.subject, "status" to t.status,
    "updated_at" to iso(t.updated)).also { if (full) it.put("messages", arr(t.messages)) }

/**
 * Another user's ticket gives the same not-found error as a ticket id that does not exist.
 */
private fun userTicket(r: Req) = S.tickets.firstOrNull { it.id == r.id() && it.userId == r.user.id }
    ?: throw notFound("Esa consulta no existe.")

/**
 * An episode is titled from its series, season and number, for example "Name · T2 E5"; a live item
 * uses its channel name.
 */
internal fun contentTitle(c: Content): String = when (c) {
    is Content.Movie -> c.title.title; is Content.Series -> c.title.title
    is Content.Ep -> "${c.ep.series.title} · T${c.ep.season} E${c.ep.num}"; is Content.Live -> c.channel.name
}

/**
 * Routes marked Auth.NONE take no signed-in device; the rest read r.user and r.device.
 */
internal fun Router.accountRoutes() {
    get("/config", Auth.NONE) { obj("radio_enabled" to S.settings.optBoolean("radio_enabled", true), "update" to updateJson()) }

    post("/auth/login", Auth.NONE) { r ->
        val login = r.body.optString("username").trim()
        // The login is trimmed but the password is not, so surrounding spaces make it a different
        // password.
        val pass = r.body.optString("password")
        if (login.isEmpty() || pass.isEmpty()) throw bad("MISSING_FIELDS", "Escribe tu usuario y tu contraseña.")
        // An unknown user and a wrong password give the same 401 answer.
        val u = findUser(login)?.takeIf { it.password == pass }
            ?: throw ApiError(401, "INVALID_CREDENTIALS", "Usuario o contraseña incorrectos.")
        // A right password can still fail here with 403 DEVICE_LIMIT from openSession.
        signedIn(u, openSession(u, r.body))
    }

    post("/auth/forgot", Auth.NONE) { r ->
        val login = r.body.optString("login").trim()
        if (login.isEmpty()) throw bad("MISSING_FIELDS", "Escribe tu usuario o tu correo.")
        val u = findUser(login) ?: throw notFound("No hay ninguna cuenta con ese usuario o correo.")
        // The user is looked up before the mail switch is checked, so an unknown login gets
        // not-found even while mail is off.
        if (!S.settings.optBoolean("mail_enabled", true))
            throw ApiError(503, "MAIL_DISABLED", "El envío de correos no está disponible ahora mismo. Escribe a soporte.")
        // Masks every character of the email before "@" except the first: a local part "abc"
        // becomes "a**" and the domain stays as it is.
        obj("ok" to true, "sent_to" to u.email.replace(Regex("(?<=.).(?=[^@]*@)"), "*"))
    }

    post("/auth/device/start", Auth.NONE) { r ->
        if (!S.settings.optBoolean("device_login_enabled", true))
            throw ApiError(403, "DEVICE_LOGIN_DISABLED", "El acceso con el móvil no está disponible.")
        // The default lifetime is 600 seconds; expires is stored in milliseconds.
        val ttl = S.settings.optLong("device_code_ttl_seconds", 600)
        val letters = "BCDFGHJKLMNPQRSTVWXZ"
        var user: String
        // Eight letters from a set without vowels, grouped as "XXXX-XXXX"; it draws again while
        // any stored code, whatever its status, already uses the value.
        do user = (1..8).map { letters[rnd.nextInt(letters.length)] }.joinToString("").chunked(4).joinToString("-")
        while (S.codes.values.any { it.userCode == user })
        // The start request's body is kept as the payload, so the device details used at sign-in
        // are the ones sent here, not those of the polls.
        val dc = DeviceCode(token("dc-"), user, r.body, now() + ttl * 1000)
        // Codes more than an hour past expiry are cleared; the new code is added after this.
        S.codes.values.removeIf { it.expires < now() - HOUR }
        S.codes[dc.deviceCode] = dc
        val url = StubServer.baseUrl + "/link"
        // verification_url_complete carries the code, which GET /link puts back into the form;
        // expires_in is in seconds and interval defaults to 3.
        obj("device_code" to dc.deviceCode, "user_code" to user, "verification_url" to url,
            "verification_url_complete" to "$url?code=$user", "qr" to arr(Media.qr("$url?code=$user")),
            "interval" to S.settings.optInt("device_login_interval", 3), "expires_in" to ttl)
    }

    post("/auth/device/poll", Auth.NONE) { r ->
        val dc = S.codes[r.body.optString("device_code")]
            ?: throw bad("DEVICE_CODE_INVALID", "Ese código ya no es válido. Aquí tienes uno nuevo.")
        // Denied and approved come before expiry, so an approved code is still redeemed when
        // polled after it would expire; each of these endings removes the code, so a second poll
        // gets DEVICE_CODE_INVALID.
        when {
            dc.status == "denied" -> { S.codes.remove(dc.deviceCode); throw ApiError(403, "DEVICE_LOGIN_DENIED", "Se ha rechazado el acceso desde el móvil.") }
            dc.status == "approved" -> {
                S.codes.remove(dc.deviceCode)
                val u = S.user(dc.userId)
                // Signs the TV in with the device details from the start request under the user
                // who approved on the phone.
                signedIn(u, openSession(u, dc.payload)).put("status", "approved")
            }
            // Seconds left are rounded down by integer division: 4.9 s remaining reports 4.
            dc.expires <= now() -> { S.codes.remove(dc.deviceCode); throw ApiError(410, "DEVICE_CODE_EXPIRED", "El código ha caducado. Aquí tienes uno nuevo.") }
            else -> obj("status" to "pending", "expires_in" to (dc.expires - now()) / 1000)
        }
    }

    get("/link", Auth.NONE) { r -> linkPage(200, "", normCode(r.q("code")).let { if (it.length == 8) it.chunked(4).joinToString("-") else it }) }

    post("/link", Auth.NONE) { r ->
        val f = r.form.ifEmpty { r.body.keys().asSequence().associateWith { r.body.optString(it) } }
        // Fields come from the posted form or, when there is none, from the JSON body's string
        // values.
        val code = f["code"].orEmpty()
        val user = f["username"].orEmpty()
        // Matched by normalized value, so typing "bcdf ghjk" finds "BCDF-GHJK"; codes already
        // approved or denied are treated as unknown.
        val dc = S.codes.values.firstOrNull { normCode(it.userCode) == normCode(code) && it.status == "pending" }
            ?: return@post linkPage(404, "Ese código no existe o ya se ha usado. Mira el código que aparece en la tele.", code, user)
        if (dc.expires <= now()) return@post linkPage(410, "El código ha caducado. La tele mostrará uno nuevo.", code, user)
        // Denying needs no credentials; the TV's next poll then gets 403 and the code is removed.
        if (f["action"] == "deny") {
            dc.status = "denied"
            return@post linkPage(200, "Has rechazado el acceso. La tele mostrará un código nuevo.", done = true)
        }
        val u = findUser(user)?.takeIf { it.password == f["password"] }
            ?: return@post linkPage(401, "Usuario o contraseña incorrectos.", code, user)
        // The limit is checked against the TV's device_id from the start payload, so a TV already
        // on the account is let through.
        if (limitReached(u, dc.payload.optString("device_id")))
            return@post linkPage(403, "Has llegado al máximo de ${u.maxDevices} dispositivos. Quita uno desde Ajustes.", code, user)
        // Binding the user here is all the TV needs: its next poll signs it in.
        dc.status = "approved"
        dc.userId = u.id
        linkPage(200, "¡Listo! La tele entrará en tu cuenta en unos segundos.", done = true)
    }

    post("/session/claim", Auth.ANY) { r ->
        r.body.optString("form_factor").takeIf { it.isNotEmpty() }?.let { r.device.formFactor = it }
        // The calling device becomes the account's active one.
        r.user.activeDevice = r.device.id
        envelope(r.user, r.device)
    }
    // Same as claim, without taking a form factor.
    post("/session/resume", Auth.ANY) { r -> r.user.activeDevice = r.device.id; envelope(r.user, r.device) }
    post("/device/logout", Auth.ANY) { r -> removeDevice(r.device); OK }
    post("/device/heartbeat") { r ->
        r.body.optString("app_version").takeIf { it.isNotEmpty() }?.let { r.device.appVersion = it }
        r.body.optString("form_factor").takeIf { it.isNotEmpty() }?.let { r.device.formFactor = it }
        // Heartbeat answers with the account envelope plus the same update block as /config.
        envelope(r.user, r.device).put("update", updateJson())
    }

    get("/account/status") { r -> envelope(r.user, r.device) }

    put("/account/preferences") { r ->
        for (k in r.body.keys().asSequence().toList()) {
            val v = r.body.get(k)
            // Unknown keys are ignored; autoplay and other_langs must be JSON booleans and the
            // language keys strings, or INVALID_PREFERENCE is thrown.
            when (k) {
                "autoplay", "other_langs" -> r.user.prefs.put(k, v as? Boolean ?: throw bad("INVALID_PREFERENCE", "Valor no válido para $k."))
                "country" -> {
                    // Country is uppercased and may be empty to clear it: "es" is stored as "ES",
                    // "ESP" is refused, and a non-string value clears the stored country.
                    val c = (v as? String ?: "").uppercase()
                    if (c.isNotEmpty() && !c.matches(Regex("[A-Z]{2}"))) throw bad("INVALID_PREFERENCE", "El país no es válido.")
                    r.user.prefs.put(k, c)
                }
                "app_lang", "audio_lang", "subtitle_lang" -> r.user.prefs.put(k, v as? String ?: throw bad("INVALID_PREFERENCE", "Valor no válido para $k."))
            }
        }
        envelope(r.user, r.device)
    }

    // One handler serves both POST and PUT; the account password is required before any change.
    val setParental: (Req) -> Any = { r ->
        val u = r.user
        checkPassword(u, r.body.optString("password"))
        if (r.body.has("enabled") && !r.body.optBoolean("enabled")) {
            u.parentalEnabled = false
            // Turning parental control off also clears the unlock on every device of the account.
            S.devicesOf(u).forEach { it.unlockedUntil = 0 }
        } else {
            val pin = r.body.optString("pin")
            // A sent PIN must be 4 to 8 digits: "123" is refused, "1234" accepted.
            if (r.body.has("pin") && !pin.matches(Regex("\\d{4,8}"))) throw bad("INVALID_PIN", "El PIN debe tener entre 4 y 8 cifras.")
            // Turning it on without a PIN works only when one was set before.
            if (!r.body.has("pin") && u.pin.isEmpty()) throw bad("PIN_REQUIRED", "Elige un PIN de 4 a 8 cifras.")
            if (r.body.has("pin")) u.pin = pin
            // An explicit null clears the age limit; leaving the key out keeps the current one.
            if (r.body.has("age_limit")) u.ageLimit = if (r.body.isNull("age_limit")) null else r.body.optInt("age_limit")
            u.parentalEnabled = true
        }
        parental(u, r.device)
    }
    post("/account/parental", h = setParental)
    put("/account/parental", h = setParental)

    post("/account/parental/unlock") { r ->
        if (r.user.parentalEnabled) {
            // The PIN is checked only while parental control is on; otherwise nothing is stored
            // and the answer shows unlocked false.
            if (r.body.optString("pin") != r.user.pin) throw ApiError(403, "PARENTAL_PIN_INVALID", "El PIN no es correcto.")
            // Unlocks only the calling device, for two hours.
            r.device.unlockedUntil = now() + 2 * HOUR
        }
        parental(r.user, r.device)
    }
    post("/account/parental/lock") { r -> r.device.unlockedUntil = 0; parental(r.user, r.device) }

    put("/account/password") { r ->
        checkPassword(r.user, r.body.optString("current_password"))
        val nw = r.body.optString("new_password")
        // At least 8 characters; this handler leaves the account's devices and tokens as they are.
        if (nw.length < 8) throw bad("PASSWORD_TOO_SHORT", "La nueva contraseña debe tener al menos 8 caracteres.")
        r.user.password = nw
        OK
    }

    get("/account/devices") { r ->
        arr(S.devicesOf(r.user).map {
            // "current" marks the calling device and "active" the account's active one; these can
            // be different devices.
            obj("id" to it.id, "name" to it.name, "current" to (it.id == r.device.id), "platform" to it.platform,
                "form_factor" to it.formFactor, "app_version" to it.appVersion, "last_seen" to iso(it.lastSeen),
                "active" to (it.id == r.user.activeDevice))
        })
    }
    delete("/account/devices/(\\d+)") { r ->
        val d = S.devices[r.id()]?.takeIf { it.userId == r.user.id } ?: throw notFound("Ese dispositivo no está en tu cuenta.")
        // Only ownership is checked, so the calling device may remove itself this way.
        removeDevice(d)
        OK
    }

    get("/notifications") { r ->
        val items = notificationItems(r.user)
        val now = now()
        // Items are newest first, so the banner is the most recently dated outage still listed.
        val banner = items.firstOrNull { it.optString("kind") == "outage" }
        // Only an unread popup is offered, so marking its key read stops it showing.
        val popup = items.firstOrNull { it.optBoolean("popup") && !it.optBoolean("read") }
        obj("unread" to items.count { !it.optBoolean("read") }, "items" to arr(items),
            "banner" to banner?.let { obj("key" to it.get("key"), "title" to it.get("title"), "starts_at" to it.get("starts_at"), "ends_at" to it.get("ends_at")) },
            "popup" to popup?.let { obj("key" to it.get("key"), "title" to it.get("title"), "body" to it.get("body")) },
            "server_time" to iso(now))
    }
    post("/notifications/read") { r ->
        val items = notificationItems(r.user)
        // "all" marks only keys visible now; a notice generated later, such as a new version,
        // still comes as unread.
        if (r.body.optBoolean("all")) items.forEach { r.user.readKeys += it.getString("key") }
        else r.user.readKeys += r.body.optJSONArray("keys").strs()
        // The list is built again after marking so the count reflects the new read keys.
        obj("unread" to notificationItems(r.user).count { !it.optBoolean("read") })
    }

    get("/tickets") { r -> arr(S.tickets.filter { it.userId == r.user.id }.sortedByDescending { it.updated }.map { ticketJson(it, false) }) }
    post("/tickets") { r ->
        val subject = r.body.optString("subject").trim()
        val message = r.body.optString("message").trim()
        // Both lengths are counted after trimming.
        if (subject.length < 3) throw bad("SUBJECT_TOO_SHORT", "Escribe un asunto de al menos 3 caracteres.")
        if (message.length < 5) throw bad("MESSAGE_TOO_SHORT", "Escribe un mensaje de al menos 5 caracteres.")
        val t = Ticket(S.id(), r.user.id, subject, "open", now())
        t.messages += obj("author" to "user", "created_at" to iso(t.updated), "body" to message)
        S.tickets += t
        ticketJson(t, true)
    }
    get("/tickets/(\\d+)") { r -> ticketJson(userTicket(r), true) }
    post("/tickets/(\\d+)/reply") { r ->
        val t = userTicket(r)
        // Only closed tickets refuse replies; any other status is set back to open.
        if (t.status == "closed") throw ApiError(409, "TICKET_CLOSED", "Esta consulta está cerrada.")
        val message = r.body.optString("message").trim()
        if (message.length < 5) throw bad("MESSAGE_TOO_SHORT", "Escribe un mensaje de al menos 5 caracteres.")
        t.updated = now()
        t.status = "open"
        t.messages += obj("author" to "user", "created_at" to iso(t.updated), "body" to message)
        ticketJson(t, true)
    }

    post("/join", Auth.NONE) { r ->
        val b = r.body
        // The name is trimmed and needs at least 2 characters; the phone must be 6 to 15 digits
        // with no other characters; the country is any two letters in either case.
        if (b.optString("name").trim().length < 2) throw bad("INVALID_NAME", "Escribe tu nombre.")
        if (!b.optString("phone").matches(Regex("\\d{6,15}"))) throw bad("INVALID_PHONE", "Escribe un número de teléfono válido (de 6 a 15 cifras).")
        if (!b.optString("country").matches(Regex("[A-Za-z]{2}"))) throw bad("INVALID_COUNTRY", "Elige tu país.")
        // A copy of the body is kept with the time it was received.
        S.joins += JSONObject(b.toString()).put("received_at", iso(now()))
        // The request id is the list size after adding, so the first request gets 1.
        obj("ok" to true, "request_id" to S.joins.size)
    }

    get("/cast/targets") { r ->
        arr(S.devicesOf(r.user).filter { it.id != r.device.id }.map {
            // The calling device is never offered as a target.
            obj("id" to it.id, "name" to it.name, "form_factor" to it.formFactor, "platform" to it.platform,
                "paused" to StubServer.isPaused(r.user, it))
        })
    }
    post("/cast/send") { r ->
        val to = S.devices[r.body.optInt("device_id")]?.takeIf { it.userId == r.user.id && it.id != r.device.id }
            ?: throw notFound("Ese dispositivo ya no está en tu cuenta.")
        val c = S.contents[r.body.optInt("content_id")] ?: throw notFound("Este contenido no existe.")
        // The command keeps the sending device and the content's title so the receiving device can
        // show them.
        val cmd = CastCommand(S.id(), r.user.id, r.device, to.id, c.id, r.body.optInt("channel_id"),
            r.body.optInt("position"), contentTitle(c), now())
        S.commands[cmd.id] = cmd
        obj("command_id" to cmd.id, "state" to "pending")
    }
    get("/cast/status/(\\d+)") { r ->
        val c = S.commands[r.id()]?.takeIf { it.userId == r.user.id } ?: throw notFound("Ese envío no existe.")
        val ttl = S.settings.optLong("cast_command_ttl_seconds", 60) * 1000
        // Delivery is checked before age, so a delivered command stays "delivered" after its
        // 60-second default lifetime.
        obj("command_id" to c.id, "state" to when { c.delivered -> "delivered"; c.created + ttl < now() -> "expired"; else -> "pending" })
    }
    get("/cast/inbox", Auth.ANY) { r ->
        val ttl = S.settings.optLong("cast_command_ttl_seconds", 60) * 1000
        // A command exactly at its lifetime's end still counts, matching /cast/status, which calls
        // it expired only after that.
        val cmds = S.commands.values.filter { it.to == r.device.id && !it.delivered && it.created + ttl >= now() }
        // Marked delivered as it is handed out, so each command reaches its device at most once.
        cmds.forEach { it.delivered = true }
        val paused = StubServer.isPaused(r.user, r.device)
        // Every command is sent as a "play" with the sending device's name.
        obj("commands" to arr(cmds.map {
                obj("id" to it.id, "type" to "play", "content_id" to it.contentId, "channel_id" to it.channelId,
                    "position" to it.position, "title" to it.title, "from" to it.from.name)
            }),
            "paused" to paused, "paused_by" to (if (paused) StubServer.pausedBy(r.user) else null),
            "poll_after" to S.settings.optInt("cast_poll_after", 5))
    }
}
