package com.brivovex.tv.api

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Detección de "bloqueado": un GET con User-Agent de VLC/LibVLC. Decide por el contenido, NO por
 * el puerto:
 *   · 451 → bloqueado; 3xx → sigue al `Location`; HTML con texto de bloqueo → bloqueado; lo demás
 *     pasa.
 *
 * Se arma la petición HTTP/1.1 a mano sobre un Socket — en plano o TLS. Un fallo de red cuenta
 * como respuesta vacía, es decir, no bloqueado.
 */
object BlockCheck {

    private const val USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

    /** True si el GET a [url] (User-Agent VLC/LibVLC) está filtrado/bloqueado. Sigue redirecciones
     *  hasta 3 saltos. Una URL inválida o un fallo de red devuelven false. */
    fun isBlocked(url: String, timeoutMs: Int = 6000, hops: Int = 0): Boolean {
        val u = try {
            URL(url)
        } catch (_: Exception) {
            return false
        }
        val tls = u.protocol == "https"
        // An explicit port wins; otherwise 443 for https and 80 for anything else.
        val port = if (u.port > 0) u.port else if (tls) 443 else 80
        // Cualquier fallo de red deja la respuesta vacía.
        val headRaw = try {
            val plain = Socket().apply {
                connect(InetSocketAddress(u.host, port), timeoutMs)
                soTimeout = timeoutMs
            }
            // TLS is layered over the connected socket so the connect timeout also covers it;
            // autoClose=true closes the plain socket too.
            val socket: Socket = if (tls) {
                ((SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(plain, u.host, port, true) as SSLSocket).also { it.startHandshake() }
            } else {
                plain
            }
            socket.use { sock ->
                val path = u.path.ifEmpty { "/" } + (u.query?.let { "?$it" } ?: "")
                // The Host header carries a port only when the URL states one.
                val hostHdr = u.host + if (u.port > 0) ":${u.port}" else ""
                sock.getOutputStream().write(
                    ("GET $path HTTP/1.1\r\nHost: $hostHdr\r\nUser-Agent: " + USER_AGENT +
                        "\r\nAccept: */*\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8))
                // Only the first 4096 bytes are read, which is enough for the status line and
                // headers.
                val buf = ByteArray(4096)
                var got = 0
                val inp = sock.getInputStream()
                try {
                    // A read error or timeout keeps whatever bytes had already arrived.
                    while (got < buf.size) { val n = inp.read(buf, got, buf.size - got); if (n <= 0) break; got += n }
                } catch (_: IOException) {}
                // ISO-8859-1 maps each byte to one char, so decoding never fails.
                String(buf, 0, got, Charsets.ISO_8859_1)
            }
        } catch (_: Exception) {
            ""
        }

        val (blocked, location) = classify(headRaw)
        if (blocked) return true
        // hops counts redirects already followed; at most 3 are followed.
        if (location != null && hops < 3) {
            // A relative Location is resolved against the current URL.
            return try { isBlocked(URL(u, location).toString(), timeoutMs, hops + 1) } catch (_: Exception) { false }
        }
        return false
    }

    /** Clasifica el HEAD CRUDO (status + cabeceras): bloqueado, o la URL a la que redirige. */
    fun classify(raw: String): Pair<Boolean, String?> {
        if (raw.isEmpty()) return false to null
        val head = raw.take(4096)
        // Without a status line, only the body text decides.
        if (!Regex("^HTTP/\\d").containsMatchIn(head))
            return Regex("<html|<!doctype|bloque|blocked", RegexOption.IGNORE_CASE).containsMatchIn(head) to null
        // An unparsable status becomes 0, which is neither 451 nor a redirect.
        val code = Regex("^HTTP/[\\d.]+ (\\d{3})").find(head)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        if (code == 451) return true to null
        if (code in 300..399)
            // A redirect without a Location header gives null, so it is not followed.
            return false to Regex("\\r?\\nlocation:\\s*([^\\r\\n]+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.trim()
        val isHtml = Regex("\\r?\\ncontent-type:\\s*text/html", RegexOption.IGNORE_CASE).containsMatchIn(head) ||
            Regex("<html|<!doctype", RegexOption.IGNORE_CASE).containsMatchIn(head)
        return (isHtml && Regex("bloquead|bloqueo|blocked|restringid|restricted|orden judicial|court order", RegexOption.IGNORE_CASE).containsMatchIn(head)) to null
    }
}
