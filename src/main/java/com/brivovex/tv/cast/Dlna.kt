package com.brivovex.tv.cast

import android.content.Context
import android.net.wifi.WifiManager
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * Teles DLNA/UPnP de la wifi (LG, Samsung…): búsqueda por SSDP y control por AVTransport (SOAP).
 * La dirección SSDP es un ajuste: propiedad `brivovex.ssdp` (por defecto 239.255.255.250:1900).
 */
object Dlna {
    /** A media renderer found on the network, with the AVTransport control it is driven through. */
    data class Renderer(
        val id: String,
        val name: String,
        val brand: String,
        val controlUrl: String,
        val serviceType: String,
    )

    /** Transport state (PLAYING, PAUSED_PLAYBACK, STOPPED, NO_MEDIA_PRESENT…) and time in seconds. */
    data class Status(val state: String, val position: Int, val duration: Int)

    private const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    private const val SEARCH_MS = 4000L

    /**
     * Busca teles durante unos segundos y entrega cada una una sola vez, en el contexto del que
     * llama. Vuelve al acabar el tiempo de búsqueda.
     */
    suspend fun discover(context: Context, onFound: (Renderer) -> Unit) {
        // Android drops incoming multicast/SSDP traffic unless a multicast lock is held.
        val lock = try {
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createMulticastLock("brivovex-dlna")
                ?.apply { setReferenceCounted(false); acquire() }
        } catch (e: Exception) {
            null
        }
        try {
            search().flowOn(Dispatchers.IO).collect { onFound(it) }
        } finally {
            try { lock?.release() } catch (_: Exception) {}
        }
    }

    private fun search() = flow {
        val (host, port) = ssdpAddress()
        val seenLocations = HashSet<String>()
        val seenIds = HashSet<String>()
        DatagramSocket().use { socket ->
            val msg = ("M-SEARCH * HTTP/1.1\r\n" +
                "HOST: $host:$port\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: $RENDERER\r\n\r\n").toByteArray()
            val target = InetAddress.getByName(host)
            // Sent twice: SSDP runs over UDP and a single datagram may get lost.
            repeat(2) { socket.send(DatagramPacket(msg, msg.size, target, port)) }
            val end = System.currentTimeMillis() + SEARCH_MS
            val buf = ByteArray(8192)
            while (true) {
                currentCoroutineContext().ensureActive()
                val left = end - System.currentTimeMillis()
                if (left <= 0) break
                socket.soTimeout = left.coerceAtMost(500).toInt()
                val packet = DatagramPacket(buf, buf.size)
                try {
                    socket.receive(packet)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                val answer = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val location = header(answer, "LOCATION") ?: continue
                if (!seenLocations.add(location)) continue
                // A TV whose description cannot be read or has no AVTransport is skipped.
                val r = try { describe(location) } catch (e: Exception) { null } ?: continue
                if (seenIds.add(r.id)) emit(r)
            }
        }
    }

    private fun ssdpAddress(): Pair<String, Int> {
        val s = System.getProperty("brivovex.ssdp")?.takeIf { it.isNotBlank() } ?: "239.255.255.250:1900"
        val i = s.lastIndexOf(':')
        return if (i > 0) s.substring(0, i) to s.substring(i + 1).toInt() else s to 1900
    }

    private fun header(answer: String, name: String): String? =
        answer.split("\r\n", "\n").firstNotNullOfOrNull { line ->
            val i = line.indexOf(':')
            if (i > 0 && line.substring(0, i).trim().equals(name, true)) line.substring(i + 1).trim() else null
        }?.takeIf { it.isNotEmpty() }

    /** Reads the device description at [location]; null when it offers no AVTransport. */
    private fun describe(location: String): Renderer? {
        val doc = parse(http(location, null, null))
        val service = doc.getElementsByTagNameNS("*", "service").let { list ->
            (0 until list.length).map { list.item(it) as Element }
                .firstOrNull { text(it, "serviceType")?.contains(":service:AVTransport:") == true }
        } ?: return null
        val control = text(service, "controlURL") ?: return null
        val base = text(doc.documentElement, "URLBase") ?: location
        val manufacturer = text(doc.documentElement, "manufacturer") ?: ""
        val name = text(doc.documentElement, "friendlyName") ?: manufacturer.ifEmpty { "TV" }
        return Renderer(
            id = text(doc.documentElement, "UDN") ?: location,
            name = name,
            brand = brand(manufacturer),
            controlUrl = URL(URL(base), control).toString(),
            serviceType = text(service, "serviceType")!!,
        )
    }

    /** "LG Electronics" → LG, "Samsung Electronics" → Samsung; otherwise the maker's first word. */
    private fun brand(manufacturer: String): String = when {
        manufacturer.trim().startsWith("LG") -> "LG"
        manufacturer.contains("samsung", true) -> "Samsung"
        manufacturer.isBlank() -> "TV"
        else -> manufacturer.trim().substringBefore(' ')
    }

    /** Envía el vídeo a la tele (con título en DIDL-Lite) y le pide reproducirlo. */
    suspend fun load(tv: Renderer, url: String, title: String, live: Boolean) {
        soap(
            tv, "SetAVTransportURI",
            "CurrentURI" to url,
            "CurrentURIMetaData" to didl(url, title, live),
        )
        play(tv)
    }

    suspend fun play(tv: Renderer) {
        soap(tv, "Play", "Speed" to "1")
    }

    suspend fun pause(tv: Renderer) {
        soap(tv, "Pause")
    }

    suspend fun stop(tv: Renderer) {
        soap(tv, "Stop")
    }

    /** Salta a [seconds] desde el inicio del vídeo. */
    suspend fun seek(tv: Renderer, seconds: Int) {
        soap(tv, "Seek", "Unit" to "REL_TIME", "Target" to hms(seconds))
    }

    /** Estado de la tele; null si no informa de ninguno. Position/duration are 0 when unknown. */
    suspend fun status(tv: Renderer): Status? {
        val info = soap(tv, "GetTransportInfo")
        val state = text(info.documentElement, "CurrentTransportState") ?: return null
        // Some TVs fail GetPositionInfo while nothing is loaded; the state still counts.
        val pos = try { soap(tv, "GetPositionInfo") } catch (e: IOException) { null }
        return Status(
            state,
            seconds(pos?.let { text(it.documentElement, "RelTime") }),
            seconds(pos?.let { text(it.documentElement, "TrackDuration") }),
        )
    }

    private fun didl(url: String, title: String, live: Boolean): String {
        val path = url.substringBefore('?').lowercase()
        val mime = when {
            path.endsWith(".m3u8") -> "application/vnd.apple.mpegurl"
            path.endsWith(".mpd") -> "application/dash+xml"
            path.endsWith(".ts") -> "video/mp2t"
            path.endsWith(".mkv") -> "video/x-matroska"
            else -> "video/mp4"
        }
        // Live streams cannot be seeked (DLNA.ORG_OP=00) and are marked as a broadcast.
        val op = if (live) "00" else "01"
        val cls = if (live) "object.item.videoItem.videoBroadcast" else "object.item.videoItem"
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
            "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>" + esc(title) + "</dc:title>" +
            "<upnp:class>" + cls + "</upnp:class>" +
            "<res protocolInfo=\"http-get:*:" + mime + ":DLNA.ORG_OP=" + op + ";DLNA.ORG_CI=0\">" +
            esc(url) + "</res></item></DIDL-Lite>"
    }

    /** One AVTransport action (InstanceID 0); returns the parsed answer, throws on a SOAP fault. */
    private suspend fun soap(tv: Renderer, action: String, vararg args: Pair<String, String>): Document =
        withContext(Dispatchers.IO) {
            val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                "<u:$action xmlns:u=\"${tv.serviceType}\"><InstanceID>0</InstanceID>" +
                args.joinToString("") { (k, v) -> "<$k>" + esc(v) + "</$k>" } +
                "</u:$action></s:Body></s:Envelope>"
            parse(http(tv.controlUrl, "\"${tv.serviceType}#$action\"", body))
        }

    private fun http(url: String, soapAction: String?, body: String?): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 4000
            c.readTimeout = 6000
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                c.setRequestProperty("SOAPACTION", soapAction)
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            if (code !in 200..299) {
                val fault = try { c.errorStream?.use { String(it.readBytes()) } } catch (_: IOException) { null }
                // A SOAP fault carries the UPnP error, e.g. 701 "Transition not available".
                val detail = fault?.let { f ->
                    listOf("errorCode", "errorDescription").mapNotNull {
                        Regex("<(?:\\w+:)?$it>([^<]*)<").find(f)?.groupValues?.get(1)
                    }.joinToString(" ")
                }
                throw IOException("UPnP HTTP $code" + (detail?.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ""))
            }
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    private fun parse(bytes: ByteArray): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(ByteArrayInputStream(bytes))

    /** Text of the first descendant named [name] (any namespace). */
    private fun text(e: Element, name: String): String? =
        e.getElementsByTagNameNS("*", name).item(0)?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    /** "1:02:03" (optionally with fractions) → seconds; NOT_IMPLEMENTED or missing → 0. */
    private fun seconds(s: String?): Int {
        val parts = s?.substringBefore('.')?.split(':') ?: return 0
        if (parts.size != 3) return 0
        val n = parts.map { it.trim().toIntOrNull() ?: return 0 }
        return n[0] * 3600 + n[1] * 60 + n[2]
    }

    private fun hms(total: Int): String {
        val s = total.coerceAtLeast(0)
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
    }

    private fun esc(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
