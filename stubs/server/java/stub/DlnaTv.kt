// Stand-in for a DLNA TV (a UPnP MediaRenderer such as an LG or Samsung set) on loopback, used
// in-process by tests: it answers SSDP M-SEARCH over UDP, serves its device description
// ("Salón", LG Electronics) and an AVTransport SOAP control that keeps its transport state.
package stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object DlnaTv {
    private const val UDN = "uuid:5f1c2a7e-8d3b-4c6a-9e21-brivovex0tv1"
    private const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"

    private val lock = Any()
    private var udp: DatagramSocket? = null
    private var http: HttpServer? = null
    private var address = ""

    private var current = "NO_MEDIA_PRESENT"
    private var currentUri: String? = null
    private var currentMeta: String? = null
    /** Position (s) when the state last changed; while PLAYING it advances from [since]. */
    private var basePos = 0
    private var since = 0L

    /** When true, Play is accepted but the TV never leaves STOPPED (the "TV never plays" path). */
    @Volatile var refusePlay = false

    /** TrackDuration (s) reported for whatever is loaded. */
    @Volatile var duration = 3600

    /** CurrentTransportState: NO_MEDIA_PRESENT, STOPPED, PLAYING, PAUSED_PLAYBACK. */
    val state: String get() = synchronized(lock) { current }

    /** The CurrentURI last set, or null. */
    val uri: String? get() = synchronized(lock) { currentUri }

    /** The CurrentURIMetaData (DIDL-Lite) last set, or null. */
    val metadata: String? get() = synchronized(lock) { currentMeta }

    /** Current position in seconds (RelTime). */
    val position: Int get() = synchronized(lock) { pos() }

    /** Starts the TV once; returns the SSDP address "127.0.0.1:PORT" for brivovex.ssdp. */
    fun start(): String = synchronized(lock) {
        if (udp != null) return address
        val loopback = InetAddress.getLoopbackAddress()
        val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        // Only the description and the AVTransport control URL are served; the SCPD and event URLs
        // named in the description fall through to HttpServer's 404. A UPnP renderer serves its
        // service description and accepts event subscriptions at those URLs.
        server.createContext("/description.xml") { ex -> reply(ex, 200, description()) }
        server.createContext("/AVTransport/control") { ex -> control(ex) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "dlna-tv-http").apply { isDaemon = true } }
        server.start()
        http = server
        val socket = DatagramSocket(InetSocketAddress(loopback, 0))
        udp = socket
        val location = "http://${loopback.hostAddress}:${server.address.port}/description.xml"
        Thread({ answerSearches(socket, location) }, "dlna-tv-ssdp").apply { isDaemon = true }.start()
        address = "${loopback.hostAddress}:${socket.localPort}"
        address
    }

    /** Back to a TV with nothing loaded, and the test settings to their defaults. */
    fun reset() = synchronized(lock) {
        current = "NO_MEDIA_PRESENT"
        currentUri = null
        currentMeta = null
        basePos = 0
        since = 0L
        refusePlay = false
        duration = 3600
    }

    private fun answerSearches(socket: DatagramSocket, location: String) {
        val buf = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (e: Exception) {
                return
            }
            val text = String(packet.data, 0, packet.length, Charsets.UTF_8)
            if (!text.startsWith("M-SEARCH")) continue
            val st = text.lines().firstOrNull { it.startsWith("ST:", true) }?.substring(3)?.trim() ?: continue
            if (st != RENDERER && st != "ssdp:all" && st != "upnp:rootdevice") continue
            // An ssdp:all search gets one reply here, typed as the renderer. A UPnP root device
            // answers it once each for the root device, its UUID, its device type and each service
            // type. A search for the AVTransport service type itself gets no answer here.
            val answerSt = if (st == "ssdp:all") RENDERER else st
            val answer = ("HTTP/1.1 200 OK\r\n" +
                "CACHE-CONTROL: max-age=1800\r\n" +
                "EXT:\r\n" +
                "LOCATION: $location\r\n" +
                "SERVER: Linux/4.4 UPnP/1.0 StubTV/1.0\r\n" +
                "ST: $answerSt\r\n" +
                "USN: $UDN::$answerSt\r\n\r\n").toByteArray()
            try {
                socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            } catch (_: Exception) {
            }
        }
    }

    private fun description() = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>$RENDERER</deviceType>
    <friendlyName>Salón</friendlyName>
    <manufacturer>LG Electronics</manufacturer>
    <modelName>Stand-in TV</modelName>
    <UDN>$UDN</UDN>
    <serviceList>
      <service>
        <serviceType>$AVT</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        <SCPDURL>AVTransport/scpd.xml</SCPDURL>
        <controlURL>AVTransport/control</controlURL>
        <eventSubURL>AVTransport/event</eventSubURL>
      </service>
    </serviceList>
  </device>
</root>
"""

    private fun control(ex: HttpExchange) {
        val action = ex.requestHeaders.getFirst("SOAPACTION")?.trim('"', ' ')?.substringAfter('#')
        val args = try {
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(ByteArrayInputStream(ex.requestBody.readBytes()))
            // InstanceID is parsed along with the other arguments but never checked, so every
            // instance number drives the one transport. A UPnP AVTransport rejects an instance it
            // does not have.
            val call = doc.getElementsByTagNameNS("*", action ?: "").item(0) as Element?
            val map = HashMap<String, String>()
            var n = call?.firstChild
            while (n != null) {
                if (n is Element) map[n.localName ?: n.tagName] = n.textContent
                n = n.nextSibling
            }
            map
        } catch (e: Exception) {
            return fault(ex, 402, "Invalid Args")
        }
        val out: String? = synchronized(lock) {
            when (action) {
                "SetAVTransportURI" -> {
                    currentUri = args["CurrentURI"] ?: return fault(ex, 402, "Invalid Args")
                    currentMeta = args["CurrentURIMetaData"]
                    current = "STOPPED"
                    basePos = 0
                    ""
                }
                "Play" -> when {
                    currentUri == null -> null
                    refusePlay || current == "PLAYING" -> ""
                    else -> { since = System.currentTimeMillis(); current = "PLAYING"; "" }
                }
                "Pause" -> if (current != "PLAYING") null else {
                    basePos = pos(); current = "PAUSED_PLAYBACK"; ""
                }
                "Stop" -> if (currentUri == null) null else {
                    basePos = 0; current = "STOPPED"; ""
                }
                "Seek" -> {
                    val target = seconds(args["Target"])
                    if (args["Unit"] != "REL_TIME" && args["Unit"] != "ABS_TIME") return fault(ex, 710, "Seek mode not supported")
                    if (currentUri == null || target == null) null else {
                        basePos = target; since = System.currentTimeMillis(); ""
                    }
                }
                "GetTransportInfo" ->
                    "<CurrentTransportState>$current</CurrentTransportState>" +
                        "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                "GetPositionInfo" -> {
                    val dur = if (currentUri == null) 0 else duration
                    "<Track>${if (currentUri == null) 0 else 1}</Track>" +
                        "<TrackDuration>${hms(dur)}</TrackDuration>" +
                        "<TrackMetaData>${esc(currentMeta ?: "")}</TrackMetaData>" +
                        "<TrackURI>${esc(currentUri ?: "")}</TrackURI>" +
                        "<RelTime>${hms(pos())}</RelTime><AbsTime>${hms(pos())}</AbsTime>" +
                        "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>"
                }
                else -> return fault(ex, 401, "Invalid Action")
            }
        }
        if (out == null) return fault(ex, 701, "Transition not available")
        reply(
            ex, 200,
            envelope("<u:${action}Response xmlns:u=\"$AVT\">$out</u:${action}Response>"),
        )
    }

    /** Position now: while PLAYING it runs on from [basePos] in real time, up to the duration. */
    private fun pos(): Int {
        if (current != "PLAYING") return basePos
        val p = basePos + ((System.currentTimeMillis() - since) / 1000).toInt()
        return if (duration > 0) p.coerceAtMost(duration) else p
    }

    private fun fault(ex: HttpExchange, code: Int, text: String) = reply(
        ex, 500,
        envelope(
            "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
                "<errorDescription>$text</errorDescription></UPnPError></detail></s:Fault>",
        ),
    )

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    private fun reply(ex: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun seconds(s: String?): Int? {
        val p = s?.trim()?.substringBefore('.')?.split(':') ?: return null
        if (p.size != 3) return null
        val n = p.map { it.toIntOrNull() ?: return null }
        return n[0] * 3600 + n[1] * 60 + n[2]
    }

    private fun hms(total: Int) = String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, total / 60 % 60, total % 60)

    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
