package com.brivovex.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.fire
import com.brivovex.tv.api.get
import com.brivovex.tv.api.post
import com.brivovex.tv.cast.Chromecast
import com.brivovex.tv.cast.Dlna
import com.brivovex.tv.cast.SendDialog
import com.brivovex.tv.i18n.t
import com.brivovex.tv.radio.LiveAudio
import com.brivovex.tv.radio.LiveAudioService
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.button
import com.brivovex.tv.ui.clock
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.input
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reproductor a pantalla completa (ExoPlayer). Extras: `content_id`, `alts` y `versions` (listas
 * "id:etiqueta" separadas por comas), `channel_id`, `shuffle`, `background_audio`.
 */
class PlayerActivity : Activity() {
    val scope = MainScope()

    var contentId = 0
    var channelId = 0
    var sessionId = 0
    var upNextId = 0
    var streamUrl = ""
    var playTitle = ""
    var live = false
    var isEpisode = false
    var retried = false
    var versions: List<Pair<Int, String>> = emptyList()
    private var alts: List<Pair<Int, String>> = emptyList()
    private var shuffle = false
    private var backgroundAudio = false

    // Envío a una tele DLNA.
    var remotePos = 0
    var remoteDur = 0
    var remotePaused = false
    var casting = false
    var dlnaTv: Dlna.Renderer? = null
    private var chromecast: Chromecast? = null

    lateinit var player: ExoPlayer
    lateinit var playerView: PlayerView
    lateinit var notice: TextView
    lateinit var errorBox: TextView
    lateinit var nameText: TextView
    lateinit var qualityButton: TextView
    lateinit var skipButton: TextView
    lateinit var resolutionText: TextView
    lateinit var nextBox: LinearLayout
    lateinit var nextReason: TextView
    lateinit var nextTitle: TextView
    lateinit var nextSubtitle: TextView
    lateinit var nextButton: TextView
    lateinit var castBox: LinearLayout
    lateinit var castText: TextView
    lateinit var castTime: TextView
    lateinit var castPause: TextView
    lateinit var castControls: LinearLayout

    private var startJob: Job? = null
    private var loopJob: Job? = null
    private var watchdogJob: Job? = null
    private var nextJob: Job? = null
    private var noticeJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channelId = intent.getIntExtra("channel_id", 0)
        versions = pairs(intent.getStringExtra("versions"))
        alts = pairs(intent.getStringExtra("alts"))
        shuffle = intent.getBooleanExtra("shuffle", false)
        backgroundAudio = intent.getBooleanExtra("background_audio", false)

        val ctx = this
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        player = ExoPlayer.Builder(this).build()
        playerView = PlayerView(this).apply { player = this@PlayerActivity.player; keepScreenOn = true }
        root.addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Barra de arriba: título, resolución, calidad y saltar; se ve junto con los controles.
        val top = rowLayout(this).apply {
            setPadding(dp(ctx, 48), dp(ctx, 24), dp(ctx, 48), dp(ctx, 12))
            setBackgroundColor(0x99000000.toInt())
            visibility = View.GONE
        }
        nameText = label(this, "", 20f, Color.WHITE, bold = true, maxLines = 1)
        top.addView(nameText, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        resolutionText = label(this, "", 13f, Theme.muted)
        top.addView(resolutionText, wrap().apply { rightMargin = dp(ctx, 12) })
        qualityButton = button(this, "") { nextVersion() }
        qualityButton.visibility = if (versions.size > 1) View.VISIBLE else View.GONE
        top.addView(qualityButton, wrap().apply { rightMargin = dp(ctx, 8) })
        // Saltar la intro de un episodio: 90 s hacia delante.
        skipButton = button(this, t("⏭ Saltar intro")) {
            player.seekTo(player.currentPosition + 90_000)
            skipButton.visibility = View.GONE
        }
        skipButton.visibility = View.GONE
        top.addView(skipButton, wrap())
        root.addView(top, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { top.visibility = it })

        notice = label(this, "", 16f, Color.WHITE).apply {
            background = roundRect(0xE6141414.toInt(), dp(ctx, 12), Theme.border, dp(ctx, 1))
            setPadding(dp(ctx, 18), dp(ctx, 10), dp(ctx, 18), dp(ctx, 10))
            visibility = View.GONE
        }
        root.addView(notice, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = dp(ctx, 96) })

        errorBox = label(this, "", 18f, Theme.text).apply {
            gravity = Gravity.CENTER
            background = roundRect(Theme.surface, dp(ctx, 16), Theme.border, dp(ctx, 1))
            setPadding(dp(ctx, 28), dp(ctx, 22), dp(ctx, 28), dp(ctx, 22))
            visibility = View.GONE
        }
        root.addView(errorBox, FrameLayout.LayoutParams(dp(this, 640), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Siguiente episodio / título, con cuenta atrás.
        nextBox = column(this).apply {
            background = roundRect(0xF2141414.toInt(), dp(ctx, 16), Theme.border, dp(ctx, 1))
            setPadding(dp(ctx, 24), dp(ctx, 20), dp(ctx, 24), dp(ctx, 20))
            visibility = View.GONE
        }
        nextReason = label(this, "", 14f, Theme.muted)
        nextTitle = label(this, "", 22f, Color.WHITE, bold = true, maxLines = 2)
        nextSubtitle = label(this, "", 15f, Theme.muted, maxLines = 2)
        nextButton = button(this, "", primary = true) { nextJob?.cancel(); playNext() }
        nextBox.addView(nextReason, wrap())
        nextBox.addView(nextTitle, wrap())
        nextBox.addView(nextSubtitle, wrap().apply { bottomMargin = dp(ctx, 14) })
        nextBox.addView(nextButton, wrap())
        root.addView(nextBox, FrameLayout.LayoutParams(dp(this, 460), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
            .apply { setMargins(0, 0, dp(ctx, 48), dp(ctx, 48)) })

        // Viéndose en una tele DLNA: texto, tiempo y controles (atrás, pausa, adelante, parar).
        castBox = column(this).apply {
            gravity = Gravity.CENTER
            setBackgroundColor(Theme.bg)
            visibility = View.GONE
        }
        castText = label(this, "", 22f, Color.WHITE, bold = true).apply { gravity = Gravity.CENTER }
        castTime = label(this, "", 16f, Theme.muted)
        castControls = rowLayout(this)
        castPause = button(this, t("⏸ Pausar")) { dlnaPauseResume() }
        castControls.addView(button(this, "⏪ 30 s") { dlnaTv?.let { tv -> scope.launch { dlnaSeekTo(tv, maxOf(0, remotePos - 30)) } } }, wrap())
        castControls.addView(castPause, wrap().apply { leftMargin = dp(ctx, 10) })
        castControls.addView(button(this, "30 s ⏩") { dlnaTv?.let { tv -> scope.launch { dlnaSeekTo(tv, remotePos + 30) } } },
            wrap().apply { leftMargin = dp(ctx, 10) })
        castControls.addView(button(this, t("⏹ Dejar de enviar")) { dlnaTv?.let { tv -> scope.launch { stopCastingTo(tv) } } },
            wrap().apply { leftMargin = dp(ctx, 10) })
        castBox.addView(castText, wrap())
        castBox.addView(castTime, wrap().apply { topMargin = dp(ctx, 10) })
        castBox.addView(castControls, wrap().apply { topMargin = dp(ctx, 24) })
        root.addView(castBox, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                val url = player.currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
                scope.launch { handlePlayerError(url) }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                resolutionText.text = "${videoSize.width}×${videoSize.height}"
                resolutionText.visibility = if (videoSize.width > 0) View.VISIBLE else View.GONE
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && !live && !casting) ended()
            }
        })

        setContentView(root)
        SystemBars.hide(this, true)
        playerView.requestFocus()
        val id = intent.getIntExtra("content_id", 0)
        // Abierto sin contenido (p. ej. desde la sesión multimedia cuando ya no existe): se cierra.
        if (id <= 0) finish() else start(id)
    }

    /** "id:etiqueta,id:etiqueta" → pares (id, etiqueta). */
    private fun pairs(s: String?): List<Pair<Int, String>> = s.orEmpty().split(",").mapNotNull { e ->
        val p = e.split(":", limit = 2)
        p[0].trim().toIntOrNull()?.let { it to p.getOrElse(1) { "" } }
    }

    /** Posición actual en segundos (la de la tele mientras se envía a ella). */
    private fun pos(): Int = if (casting) remotePos else (player.currentPosition / 1000).toInt()

    /** Cierra la sesión de reproducción abierta, si la hay. */
    private fun endSession() {
        if (sessionId == 0) return
        Api.fire("POST", "/playback/end", JSONObject().put("session_id", sessionId).put("position", pos()))
        sessionId = 0
    }

    /** Abre una sesión nueva para [id] (cerrando la anterior) y lo reproduce. */
    fun start(id: Int) {
        endSession()
        contentId = id
        retried = false
        loopJob?.cancel(); watchdogJob?.cancel(); nextJob?.cancel(); startJob?.cancel()
        player.stop()
        errorBox.visibility = View.GONE
        nextBox.visibility = View.GONE
        startJob = scope.launch { startPlayback(id) }
    }

    /** Reproduce [streamUrl] desde [posSec] segundos (0 = posición por defecto, el directo en vivo). */
    fun openStream(posSec: Int) {
        errorBox.visibility = View.GONE
        val item = MediaItem.fromUri(streamUrl)
        if (posSec > 0) player.setMediaItem(item, posSec * 1000L) else player.setMediaItem(item)
        player.prepare()
        player.play()
    }

    /** Pasa a la siguiente alternativa de `alts`; false si no queda ninguna. */
    fun lower(): Boolean {
        val next = alts.firstOrNull() ?: return false
        alts = alts.drop(1)
        show(t("Probando otra fuente: {name}", "name" to next.second), 4000)
        start(next.first)
        return true
    }

    /** Pide el mismo contenido por otra cuenta del proveedor; true si ha arrancado. */
    suspend fun retryAccount(blocked: Boolean): Boolean {
        if (sessionId == 0) return false
        return try {
            val p = Api.post("/playback/retry", JSONObject().put("session_id", sessionId).put("blocked", blocked))
            val url = p.optString("stream_url")
            if (url.isEmpty()) return false
            sessionId = p.optInt("session_id", sessionId)
            val from = (player.currentPosition / 1000).toInt().takeIf { it > 0 } ?: p.optInt("resume_position")
            streamUrl = url
            show(t("Probando con otra cuenta del proveedor…"), 4000)
            openStream(if (live) 0 else from)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    fun showError(msg: String) {
        player.stop()
        playerView.hideController()
        playerView.useController = false
        nextBox.visibility = View.GONE
        errorBox.text = msg
        errorBox.visibility = View.VISIBLE
    }

    /** Pide el PIN parental; al aceptarlo se valida y se arranca [id]. Cancelar cierra el reproductor. */
    fun askPin(id: Int, msg: String?) {
        val pin = input(this, t("PIN"), password = true).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle(t("Control parental"))
            .setMessage(msg ?: t("Este contenido está bloqueado. Introduce el PIN para verlo."))
            .setView(pin)
            .setPositiveButton(t("Aceptar")) { _, _ -> scope.launch { unlockParentalAndStart(pin.text.toString(), id) } }
            .setNegativeButton(t("Cancelar")) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /** Muestra un aviso durante [ms] milisegundos. */
    fun show(msg: String, ms: Long) {
        notice.text = msg
        notice.visibility = View.VISIBLE
        noticeJob?.cancel()
        noticeJob = scope.launch { hideNoticeLater(ms) }
    }

    /** Latido de la sesión cada [seconds] s mientras se reproduce (aquí o en la tele). */
    fun startLoops(seconds: Int) {
        loopJob?.cancel()
        loopJob = scope.launch {
            while (true) {
                delay(seconds * 1000L)
                val playing = casting || (player.playWhenReady && player.playbackState != Player.STATE_IDLE)
                if (sessionId == 0 || !playing) continue
                try {
                    Api.post("/playback/heartbeat", JSONObject().put("session_id", sessionId).put("position", pos()))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Sesión pausada desde otro dispositivo: el reproductor se cierra.
                    if (Api.paused) finish()
                }
            }
        }
    }

    /** En directo: si la emisión deja de avanzar, se vuelve a abrir. */
    fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            var last = -1L
            while (true) {
                delay(15_000)
                val now = player.currentPosition
                if (!casting && errorBox.visibility != View.VISIBLE && player.playWhenReady && now == last) {
                    openStream(0)
                    waitThenPlay()
                }
                last = now
            }
        }
    }

    /** Fin de la película o el episodio: el siguiente (o uno al azar con `shuffle`) si hay autoplay. */
    private fun ended() {
        if (!Api.autoplay) { finish(); return }
        nextJob?.cancel()
        nextJob = scope.launch {
            if (!shuffle) { showNextCountdown(contentId); return@launch }
            upNextId = try {
                Api.get("/playback/random?content_id=$contentId").optJSONObject("next")?.optInt("content_id") ?: 0
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                0
            }
            playNext()
        }
    }

    /** Reproduce [upNextId]; sin siguiente, cierra. */
    fun playNext() {
        nextBox.visibility = View.GONE
        if (upNextId <= 0) { finish(); return }
        start(upNextId)
    }

    /** Cambia a la siguiente versión de `versions`. */
    private fun nextVersion() {
        if (versions.size < 2) return
        val i = versions.indexOfFirst { it.first == contentId }
        start(versions[(i + 1) % versions.size].first)
    }

    /** Sigue el estado y el tiempo de la tele mientras se le envía; si deja de reproducir, vuelve aquí. */
    suspend fun pollDlna(tv: Dlna.Renderer) {
        var misses = 0
        while (casting && dlnaTv == tv) {
            delay(2_000)
            val st = try { Dlna.status(tv) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            if (!casting || dlnaTv != tv) return
            if (st == null || st.state == "STOPPED" || st.state == "NO_MEDIA_PRESENT") {
                if (++misses >= 3) { endDlna(t("La tele ha dejado de reproducir. Sigues aquí.")); return }
                continue
            }
            misses = 0
            remotePaused = st.state == "PAUSED_PLAYBACK"
            if (st.position > 0) remotePos = st.position
            if (st.duration > 0) remoteDur = st.duration
            castPause.text = if (remotePaused) t("▶ Seguir") else t("⏸ Pausar")
            if (!live) castTime.text = clock(remotePos) + if (remoteDur > 0) " / " + clock(remoteDur) else ""
        }
    }

    private fun dlnaPauseResume() {
        val tv = dlnaTv ?: return
        scope.launch {
            try {
                if (remotePaused) Dlna.play(tv) else Dlna.pause(tv)
                remotePaused = !remotePaused
                castPause.text = if (remotePaused) t("▶ Seguir") else t("⏸ Pausar")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                show(t("La tele no responde."), 3000)
            }
        }
    }

    /** Deja la tele y sigue aquí, en la posición a la que llegó la tele. */
    fun endDlna(msg: String) {
        casting = false
        dlnaTv = null
        castBox.visibility = View.GONE
        playerView.useController = true
        show(msg, 5000)
        if (!isFinishing && streamUrl.isNotEmpty()) openStream(if (live) 0 else remotePos)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU) { showMenu(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /** Menú del mando: avisar de un problema o enviar a una pantalla. */
    private fun showMenu() {
        AlertDialog.Builder(this)
            .setItems(arrayOf(t("⚠ Avisar de un problema"), t("📺 Enviar a una pantalla"))) { _, w ->
                if (w == 0) askReport() else sendToScreen()
            }
            .show()
    }

    private fun askReport() {
        val reasons = listOf(
            "no_play" to t("No se reproduce"),
            "buffering" to t("Se corta o se queda cargando"),
            "audio" to t("Problemas con el audio"),
            "subtitles" to t("Problemas con los subtítulos"),
            "wrong" to t("No es el contenido correcto"),
        )
        AlertDialog.Builder(this)
            .setTitle(t("¿Qué ocurre?"))
            .setItems(reasons.map { it.second }.toTypedArray()) { _, w -> scope.launch { sendProblemReport(contentId, reasons, w) } }
            .setNegativeButton(t("Cancelar"), null)
            .show()
    }

    private fun sendToScreen() {
        if (chromecast == null) chromecast = try { Chromecast(this) } catch (e: Exception) { null }
        SendDialog(
            this, scope, chromecast,
            onBrivoVex = { deviceId, name ->
                // sendToOwnFlow cierra esta sesión; si no llega, start abre otra.
                val session = sessionId
                val from = if (live) 0 else pos()
                sessionId = 0
                loopJob?.cancel(); watchdogJob?.cancel()
                player.stop()
                show(t("Enviando a {name}…", "name" to name), 20_000)
                scope.launch { sendToOwnFlow(session, deviceId, contentId, from, name) }
            },
            onChromecast = { routeId ->
                chromecast?.send(routeId, streamUrl, playTitle, live)
                player.pause()
                show(t("Enviado al Chromecast."), 5000)
            },
            onDlna = { tv ->
                val from = pos()
                player.stop()
                show(t("Enviando a {name}…", "name" to tv.name), 30_000)
                scope.launch { sendToDlnaLoop(tv, playTitle, from) }
            },
        ).show()
    }

    override fun onStart() {
        super.onStart()
        endBackgroundAudio()
    }

    /** Al salir: en directo con audio de fondo sigue sonando en la sesión multimedia; si no, pausa. */
    override fun onStop() {
        super.onStop()
        if (isFinishing) return
        if (backgroundAudio && live && !casting && errorBox.visibility != View.VISIBLE) {
            LiveAudio.player = player
            LiveAudio.onClose = { endSession(); player.stop(); finish() }
            try {
                startService(Intent(this, LiveAudioService::class.java))
            } catch (_: Exception) {
            }
        } else {
            player.pause()
        }
    }

    private fun endBackgroundAudio() {
        if (LiveAudio.player !== player) return
        LiveAudio.player = null
        LiveAudio.onClose = null
        stopService(Intent(this, LiveAudioService::class.java))
    }

    override fun onDestroy() {
        endBackgroundAudio()
        endSession()
        scope.cancel()
        chromecast?.stopDiscovery()
        player.release()
        super.onDestroy()
    }
}
