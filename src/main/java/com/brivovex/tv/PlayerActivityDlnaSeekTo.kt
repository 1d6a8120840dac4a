/*
 * Asks a DLNA renderer to seek, then updates the cast time label at once; if the seek fails, it
 * shows a three-second notice instead.
 */
package com.brivovex.tv

import com.brivovex.tv.cast.Dlna
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.clock

internal suspend fun PlayerActivity.dlnaSeekTo(tv: Dlna.Renderer, target: Int) { try {
        Dlna.seek(tv, target)
        // Muestra ya la posición de destino del salto.
        remotePos = target
        // The duration part is appended only when remoteDur is positive.
        castTime.text = clock(remotePos) + if (remoteDur > 0) " / " + clock(remoteDur) else ""
    } catch (e: Exception) {
        show(t("La tele no permite saltar en este vídeo."), 3000)
    }
}
