package com.brivovex.tv.radio

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.brivovex.tv.PlayerActivity

/**
 * Servicio de la TV en directo con su MediaSession. El player y el cierre le llegan
 * vía [LiveAudio]; sin player el servicio se detiene.
 */
class LiveAudioService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Without a published player there is nothing to attach a session to, so the service stops
        // itself before building one.
        val player = LiveAudio.player ?: return stopSelf()
        val open = Intent(this, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        session = MediaSession.Builder(this, player).setId("live")
            .setSessionActivity(PendingIntent.getActivity(this, 2, open, flags))
            .build()
            .also(::addSession)
    }

    /**
     * Every controller gets the same session; this is null only when onCreate stopped early.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    /**
     * Swiping the task away closes the live stream through the shared callback and then ends the
     * service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) { // El usuario la cierra deslizando desde recientes
        LiveAudio.onClose?.invoke()
        stopSelf()
    }

    /**
     * The session is unregistered before it is released, and the field is cleared so nothing
     * reuses a released session.
     */
    override fun onDestroy() {
        session?.let { removeSession(it); it.release() }
        session = null
        super.onDestroy()
    }
}
