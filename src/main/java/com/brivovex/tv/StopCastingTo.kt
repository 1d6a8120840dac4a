package com.brivovex.tv

import com.brivovex.tv.cast.Dlna
import com.brivovex.tv.i18n.t

/** Para el envío DLNA a la tele elegida y vuelve al reproductor local. */
internal suspend fun PlayerActivity.stopCastingTo(tv: Dlna.Renderer) {
    // Stop errors are ignored so the local player is always restored.
    try {
        Dlna.stop(tv)
    } catch (_: Exception) {
    }
    endDlna(t("Has dejado de enviar. Sigues aquí."))
}
