package com.brivovex.tv.radio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import com.brivovex.tv.i18n.t
import org.json.JSONObject

/**
 * Reproductor de radio compartido. Cada emisora entra como [MediaItem] en una cola
 * junto con las favoritas, de modo que se pueden recorrer desde la MediaSession.
 */
object RadioPlayer {
    private var player: ExoPlayer? = null
    private var app: Context? = null
    private var favorites: List<JSONObject> = emptyList()

    /** mediaId -> emisora de los items que hay en la cola. */
    private val queue = mutableMapOf<String, JSONObject>()

    /** Emisora actual. */
    var station: JSONObject? = null
        private set

    var playing = false
        private set

    var loading = false
        private set

    var error: String? = null
        private set

    /** Observadores de los cambios de estado; se avisa a todos en el hilo principal. */
    private val listeners = mutableSetOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * Listeners are copied before the loop so a listener may add or remove listeners while being
     * notified.
     */
    private fun changed() = main.post { listeners.toList().forEach { it() } }

    /** Devuelve el ExoPlayer compartido, creándolo la primera vez. */
    fun player(context: Context): ExoPlayer = player ?: run {
        val ctx = context.applicationContext
        app = ctx
        // Renderers de extensión y fallback de decodificador.
        val renderers = DefaultRenderersFactory(ctx)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setEnableDecoderFallback(true)
        ExoPlayer.Builder(ctx, renderers).setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true, // gestiona el foco de audio
        )
            .setHandleAudioBecomingNoisy(true) // se desconectan los cascos -> pausa
            .setWakeMode(C.WAKE_MODE_NETWORK)  // mantiene la wifi viva con la pantalla apagada
            .build()
            .also { p ->
                p.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        playing = isPlaying
                        if (isPlaying) {
                            loading = false; error = null
                        }
                        changed()
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Buffering counts as loading only while play is requested; buffering
                        // after a pause does not show a spinner.
                        loading = playbackState == Player.STATE_BUFFERING && p.playWhenReady
                        if (playbackState == Player.STATE_ENDED) playing = false
                        changed()
                    }

                    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                        // Items that are not in the queue map are ignored, and a transition to the
                        // same station id keeps the current error.
                        val s = mediaItem?.mediaId?.let { queue[it] } ?: return
                        if (station?.optInt("id") != s.optInt("id")) {
                            station = s; error = null; changed()
                        }
                    }

                    override fun onPlayerError(e: PlaybackException) {
                        playing = false; loading = false
                        // A failure clears both playing and loading, so the screen shows only the
                        // error message.
                        error = t("No se puede reproducir esta emisora ahora mismo. Prueba con otra.")
                        changed()
                    }
                })
            }
            .also { player = it }
    }

    /**
     * Stations are keyed by numeric id, so two JSON objects with the same id count as one queue
     * entry.
     */
    private fun mediaId(s: JSONObject) = "radio:${s.optInt("id")}"

    private fun item(s: JSONObject) = MediaItem.Builder()
        .setMediaId(mediaId(s))
        .setUri(s.optString("stream_url"))
        .setMediaMetadata(MediaMetadata.Builder()
            .setTitle(s.optString("name"))
            .setArtist("${t("Radio")} · BrivoVex")
            .apply {
                val logo = s.optString("logo_url")
                // Only logos starting with "http" become artwork; other values leave the artwork
                // unset.
                if (logo.startsWith("http")) setArtworkUri(Uri.parse(logo))
            }
            .build())
        .apply {
            // Las emisoras HLS se marcan con su MIME.
            if (s.optBoolean("hls")) setMimeType(MimeTypes.APPLICATION_M3U8)
        }
        .build()

    /**
     * Reproduce la emisora [s] dentro de una cola con todas las favoritas y arranca
     * el servicio de la sesión multimedia.
     */
    fun play(context: Context, s: JSONObject) {
        val p = player(context)
        station = s
        error = null
        loading = true
        playing = false
        // Cola: la emisora pulsada delante si no es favorita, y después todas las favoritas.
        val list = mutableListOf<JSONObject>().apply {
            // The tapped station is put in front only when it is not a favorite, so it is never in
            // the queue twice.
            if (favorites.none { it.optInt("id") == s.optInt("id") }) add(s)
            addAll(favorites)
        }
        queue.clear()
        list.forEach { queue[mediaId(it)] = it }
        // Se busca por id, no por identidad del JSONObject.
        val start = list.indexOfFirst { it.optInt("id") == s.optInt("id") }.coerceAtLeast(0)
        p.setMediaItems(list.map(::item), start, C.TIME_UNSET)
        // Solo se repite la cola entera si hay más de una emisora.
        p.repeatMode = if (list.size > 1) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        p.playWhenReady = true
        p.prepare()
        startService(context)
        changed()
    }

    /** Sincroniza la cola sin cortar la emisora actual: quita las eliminadas y añade las nuevas al final. */
    fun setFavorites(list: List<JSONObject>) {
        // Duplicate favorite ids are dropped first, since the queue map holds one entry per id.
        favorites = list.distinctBy { it.optInt("id") }
        val p = player ?: return
        val cur = station ?: return
        // An empty player queue means the station was not loaded yet, so there is nothing to sync.
        if (p.mediaItemCount == 0) return
        val wanted = mutableSetOf<String>().apply {
            if (favorites.none { it.optInt("id") == cur.optInt("id") }) add(mediaId(cur))
            favorites.forEach { add(mediaId(it)) }
        }
        // Salen las que ya no están; la emisora actual se conserva siempre.
        for (i in p.mediaItemCount - 1 downTo 0) {
            val id = p.getMediaItemAt(i).mediaId
            if (id !in wanted && id != mediaId(cur)) {
                p.removeMediaItem(i)
                queue.remove(id)
            }
        }
        favorites.forEach { f ->
            val id = mediaId(f)
            // New favorites go at the end, so the current item and its position stay untouched.
            if (id !in queue) { queue[id] = f; p.addMediaItem(item(f)) }
        }
        // Repeat mode is worked out again because the queue length may have changed.
        p.repeatMode = if (p.mediaItemCount > 1) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    }

    fun toggle(context: Context) {
        val s = station ?: return
        val p = player
        if (p == null) { play(context, s); return }
        // Pausing while loading also clears the flag; otherwise the next toggle would pause again
        // instead of playing.
        if (p.isPlaying || loading) { p.pause(); loading = false; playing = false; changed() }
        else play(context, s)
    }

    fun stop() {
        // The player is kept alive here; only releaseIfIdle frees it.
        player?.run { stop(); clearMediaItems() }
        queue.clear()
        station = null; playing = false; loading = false; error = null
        app?.let { it.stopService(Intent(it, RadioService::class.java)) }
        changed()
    }

    /** Suelta el motor (y con él la wifi) cuando ya no queda nada pendiente. */
    fun releaseIfIdle() {
        // A station set means playback may resume, so the engine and its wake lock are kept.
        if (station == null) {
            player?.release()
            player = null
        }
    }

    private fun startService(context: Context) {
        val ctx = context.applicationContext
        val intent = Intent(ctx, RadioService::class.java)
        // Start failures are swallowed, so playback goes on even without a session service.
        try {
            ctx.startService(intent)
        } catch (_: Exception) {
            // Puede fallar si la app está en segundo plano; se ignora.
        }
    }
}
