/*
 * Checks BlockCheck.classify on raw HTTP response text. Judging by the expected pairs, the first
 * value means blocked and the second is a redirect target. A 451 status or an HTML page announcing
 * a judicial block counts as blocked, and a 302 gives its Location. A redirect without Location,
 * an ordinary page, video content and empty input all give false with null.
 */
package com.brivovex.tv

import com.brivovex.tv.api.BlockCheck
import org.junit.Assert.assertEquals
import org.junit.Test

class BlockCheckTest {
    @Test
    fun classifiesStatusRedirectsAndBlockPages() {
        assertEquals(true to null, BlockCheck.classify("HTTP/1.1 451 Unavailable For Legal Reasons\r\n\r\n"))
        assertEquals(false to "http://isp.example/aviso", BlockCheck.classify("HTTP/1.1 302 Found\r\nLocation: http://isp.example/aviso\r\n\r\n"))
        assertEquals(false to null, BlockCheck.classify("HTTP/1.1 301 Moved\r\nContent-Length: 0\r\n\r\n"))
        assertEquals(true to null, BlockCheck.classify("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html><h1>Sitio bloqueado por orden judicial</h1>"))
        assertEquals(false to null, BlockCheck.classify("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n<html>Bienvenido</html>"))
        assertEquals(false to null, BlockCheck.classify("HTTP/1.1 200 OK\r\nContent-Type: video/x-msvideo\r\n\r\nRIFF"))
        assertEquals(false to null, BlockCheck.classify(""))
    }
}
