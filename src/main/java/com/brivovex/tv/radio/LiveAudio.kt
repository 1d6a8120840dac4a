package com.brivovex.tv.radio

import androidx.media3.common.Player

/**
 * Estado compartido entre el servicio de TV en directo y la pantalla del player:
 * el [Player] que publica la sesión y el callback para cerrarla.
 */
object LiveAudio {
    var player: Player? = null
    var onClose: (() -> Unit)? = null
}
