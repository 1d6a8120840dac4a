package com.brivovex.tv

import android.widget.Toast
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.get
import com.brivovex.tv.api.post
import com.brivovex.tv.i18n.t
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/** "Enviar a otro dispositivo mío": encola el cast para la tele elegida y espera a que lo reciba;
 *  si no llega, se sigue reproduciendo aquí. */
internal suspend fun PlayerActivity.sendToOwnFlow(
    session: Int, deviceId: Int, id: Int, position: Int, name: String
) {
    try {
        // Ends the local session first; a failure here is ignored so the cast is still sent.
        if (session != 0) try {
            Api.post("/playback/end", JSONObject().put("session_id", session))
        } catch (_: Exception) {}
        val body = JSONObject().put("device_id", deviceId)
            .put("content_id", id).put("position", position)
        if (channelId > 0) body.put("channel_id", channelId)
        val cmdId = Api.post("/cast/send", body).optInt("command_id")
        // Twelve polls 1500 ms apart give about 18 s before giving up.
        for (attempt in 0 until 12) { // hasta ~18 s
            delay(1500)
            val state = try {
                Api.get("/cast/status/$cmdId").optString("state")
            } catch (_: Exception) { "" }
            if (state == "delivered") {
                Toast.makeText(this, "📺 " + t("Reproduciendo en {name}", "name" to name),
                    Toast.LENGTH_LONG).show()
                finish()
                return
            }
            // An expired command will not be delivered, so polling stops and the fallback message
            // is shown.
            if (state == "expired") break // forzar el bloque de fallo
        }
        show(t("{name} no ha respondido. Comprueba que tiene BrivoVex abierto.", "name" to name) +
            " " + t("Sigues vi\u00e9ndolo aqu\u00ed."), 7000L)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic handler below does not swallow it.
        throw e
    } catch (e: Exception) {
        show(Api.friendly(e, t("No se pudo enviar a la tele.")) + " " +
            t("Sigues vi\u00e9ndolo aqu\u00ed."), 7000L)
    }
    // Reanudar la reproducción local (start abre una sesión nueva).
    if (!isFinishing && id == contentId) start(id)
}
