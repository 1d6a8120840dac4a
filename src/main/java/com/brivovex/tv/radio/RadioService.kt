/*
 * Publishes the shared radio ExoPlayer through a MediaSession whose activity opens MainActivity
 * with the open_radio extra. The session wraps the same instance RadioPlayer.play drives, and
 * removing the task stops only idle radio.
 */
package com.brivovex.tv.radio

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.brivovex.tv.MainActivity

/** Servicio con la MediaSession de la radio. */
class RadioService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val open = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("open_radio", true)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // RadioPlayer.player creates the ExoPlayer when none exists, so the session always gets
        // one.
        session = MediaSession.Builder(this, RadioPlayer.player(this))
            .setId("radio")
            .setSessionActivity(PendingIntent.getActivity(this, 1, open, flags))
            .build()
            .also(::addSession)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onTaskRemoved(rootIntent: Intent?) { // Cierre deslizando desde recientes
        // While playing or buffering the service keeps running after the task is swiped away; with
        // no station, or paused, radio and service stop.
        if (RadioPlayer.station == null || (!RadioPlayer.playing && !RadioPlayer.loading)) {
            RadioPlayer.stop()
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The session is detached from the service before it is released.
        session?.let { removeSession(it); it.release() }
        session = null
        super.onDestroy()
    }
}
