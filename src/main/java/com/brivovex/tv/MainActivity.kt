package com.brivovex.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.ApiException
import com.brivovex.tv.api.claim
import com.brivovex.tv.api.fire
import com.brivovex.tv.api.get
import com.brivovex.tv.api.post
import com.brivovex.tv.api.updateInfo
import com.brivovex.tv.i18n.I18n
import com.brivovex.tv.i18n.t
import com.brivovex.tv.radio.RadioPlayer
import com.brivovex.tv.screens.BrowseScreen
import com.brivovex.tv.screens.ContactScreen
import com.brivovex.tv.screens.HomeScreen
import com.brivovex.tv.screens.LibraryScreen
import com.brivovex.tv.screens.LiveScreen
import com.brivovex.tv.screens.LoginScreen
import com.brivovex.tv.screens.NotificationsScreen
import com.brivovex.tv.screens.PausedScreen
import com.brivovex.tv.screens.RadioScreen
import com.brivovex.tv.screens.SettingsScreen
import com.brivovex.tv.screens.SportsScreen
import com.brivovex.tv.screens.UpdateScreen
import com.brivovex.tv.screens.WelcomeScreen
import com.brivovex.tv.ui.Icons
import com.brivovex.tv.ui.LogoView
import com.brivovex.tv.ui.Theme
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.roundRect
import com.brivovex.tv.ui.rowLayout
import com.brivovex.tv.ui.wrap
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {

    private lateinit var container: FrameLayout
    private lateinit var nav: LinearLayout
    private lateinit var bellTab: LinearLayout
    private lateinit var bellCount: TextView
    private lateinit var userTab: TextView
    private val stack = ArrayList<Screen>()
    private val tabs = ArrayList<LinearLayout>()
    private val tabIcons = ArrayList<String>()   // clave (icono) de cada pestaña
    private var radioTab: LinearLayout? = null
    private val onRadio = { paintMiniPlayer() }
    private lateinit var miniPlayer: LinearLayout
    private lateinit var banner: TextView
    private lateinit var loadStatus: TextView
    private lateinit var expiry: TextView
    private var loadSeq = 0
    private var loadActive = 0
    private var loadStartedAt = 0L
    private var currentTab = 0
    private val scope = MainScope()
    private var refreshing = false
    private var lastRefresh = System.currentTimeMillis()
    private var visibleNow = false   // estamos en primer plano
    private var resumedOnce = false  // ya pasamos por onResume antes de esta vez

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // installAsked sits in the companion and lives as long as the process. It resets only on a
        // fresh launch, so recreate() after a language change does not ask again.
        if (savedInstanceState == null) installAsked = false   // arranque desde cero: se puede volver a avisar
        Updater.cleanup(this)
        // Cambiar el idioma de la app reconstruye la actividad entera para que todo salga traducido.
        Api.onLangChanged = {
            runOnUiThread { if (!isFinishing) recreate() }
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Theme.bg) }

        nav = rowLayout(this).apply { setPadding(dp(this@MainActivity, 48), dp(this@MainActivity, 10), dp(this@MainActivity, 48), dp(this@MainActivity, 8)) }
        // Marca a la izquierda del menú: el logo, o el nombre en texto si no se encuentra el logo.
        // Pulsarla actualiza la app.
        val brand = FrameLayout(this).apply {
            setPadding(dp(this@MainActivity, 6), dp(this@MainActivity, 4), dp(this@MainActivity, 6), dp(this@MainActivity, 4))
            isFocusable = true; isClickable = true
            contentDescription = t("Actualizar")
            val logoId = resources.getIdentifier("logo", "drawable", packageName)
            if (logoId != 0) {
                addView(ImageView(this@MainActivity).apply {
                    setImageResource(logoId)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_START
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(this@MainActivity, 36)))
            } else {
                addView(label(this@MainActivity, "BrivoVex", 20f, Color.WHITE, bold = true), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            setOnFocusChangeListener { _, f -> background = if (f) roundRect(0x26FFFFFF, dp(this@MainActivity, 12), Color.WHITE, dp(this@MainActivity, 2)) else null }
            setOnClickListener {
                animate().alpha(0.4f).setDuration(180).withEndAction { animate().alpha(1f).setDuration(220).start() }.start()
                refreshApp(true)
            }
        }
        nav.addView(brand, wrap().apply { rightMargin = dp(this@MainActivity, 16) })
        // Zona de pestañas, en una fila a su tamaño natural.
        val tabWrap = rowLayout(this)
        val primary = listOf(
            "home" to t("Inicio"), "live" to t("TV en directo"), "movies" to t("Películas"), "series" to t("Series"), "sports" to t("Deportes"), "radio" to t("Radio")
        )
        // Las PERSONALES (seguir viendo / pendientes / favoritos) se separan por un divisor.
        val mine = listOf("continue" to t("Seguir viendo"), "pending" to t("Pendientes"), "favorites" to t("Favoritos"))
        (primary + mine).forEachIndexed { i, (icon, title) ->
            if (i == primary.size) {   // primera personal → divisor
                tabWrap.addView(View(this@MainActivity).apply { setBackgroundColor(0x2EFFFFFF) },
                    LinearLayout.LayoutParams(dp(this@MainActivity, 1), dp(this@MainActivity, 22)).apply { setMargins(dp(this@MainActivity, 6), 0, dp(this@MainActivity, 10), 0) })
            }
            val tab = iconTab(icon, title, tabWrap) { switchTab(i) }
            tabs.add(tab); tabIcons.add(icon)
            if (icon == "radio") radioTab = tab
        }
        // Si no caben, se desplazan en horizontal.
        val tabScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = false
            addView(tabWrap)
        }
        nav.addView(tabScroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Campana de notificaciones, con el número de no leídas.
        bellTab = iconTab("bell", t("Notificaciones"), nav, labeled = false) { openSection(NotificationsScreen(this)) }
            .apply {
                bellCount = label(this@MainActivity, "", 13f, 0xFFFF6B81.toInt(), bold = true)
                bellCount.visibility = View.GONE
                addView(bellCount, wrap().apply { leftMargin = dp(this@MainActivity, 4) })
            }
        // Nombre de la cuenta al final del menú, a la derecha; abre el menú de usuario.
        userTab = label(this, "", 16f, Theme.muted, bold = true, maxLines = 1)
            .apply {
                maxWidth = dp(this@MainActivity, 180)
                setPadding(dp(this@MainActivity, 14), dp(this@MainActivity, 8), dp(this@MainActivity, 14), dp(this@MainActivity, 8))
                gravity = Gravity.CENTER
                isFocusable = true; isClickable = true
                setOnFocusChangeListener { _, f -> background = if (f) roundRect(Color.WHITE, dp(this@MainActivity, 20)) else null
                    setTextColor(if (f) Color.BLACK else Theme.muted) }
                setOnClickListener { showUserMenu() }
            }
        nav.addView(userTab, wrap().apply { leftMargin = dp(this@MainActivity, 4) })
        paintUser()
        root.addView(nav, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        banner = label(this, "", 15f, Color.parseColor("#FDE68A"))
        banner.background = roundRect(Color.parseColor("#33F59E0B"), dp(this, 8), Color.parseColor("#8CF59E0B"), dp(this, 1))
        banner.setPadding(dp(this, 16), dp(this, 10), dp(this, 16), dp(this, 10))
        banner.visibility = View.GONE
        root.addView(banner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(this@MainActivity, 48), 0, dp(this@MainActivity, 48), dp(this@MainActivity, 6))
        })

        container = FrameLayout(this)
        root.addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        // La capa de debajo va dentro de un FrameLayout para poder flotar sobre ella el reproductor de radio.
        val stage = FrameLayout(this).apply { addView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }

        // ¿Cuándo caduca la cuenta? En pequeño, abajo a la derecha de la app. Solo se muestra si la cuenta LO tiene puesto.
        expiry = label(this, "", 12f, Theme.muted)
        expiry.background = roundRect(0xB80A0A10.toInt(), dp(this, 14), 0x14FFFFFF, dp(this, 1))
        expiry.setPadding(dp(this, 12), dp(this, 4), dp(this, 12), dp(this, 4))
        expiry.visibility = View.GONE
        stage.addView(expiry, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
            .apply { setMargins(0, 0, dp(this@MainActivity, 18), dp(this@MainActivity, 12)) })

        // Reproductor de radio FLOTANTE (abajo a la izquierda).
        // Solo se ve cuando hay una emisora sonando, el menú está visible y NO estás en la pestaña Radio.
        // Sigue sonando igual aunque cambies de pantalla; el botón X lo cierra por completo.
        miniPlayer = rowLayout(this).apply {
            setPadding(dp(this@MainActivity, 16), dp(this@MainActivity, 10), dp(this@MainActivity, 16), dp(this@MainActivity, 10))
            background = roundRect(0xF2141414.toInt(), dp(this@MainActivity, 16), Theme.border, dp(this@MainActivity, 1))
            visibility = View.GONE
        }
        // "Cargando" va ENCIMA del reproductor, en columna.
        val bottomLeft = column(this).apply {
            // Indicador del tiempo de carga.
            loadStatus = label(this@MainActivity, "", 12f, Theme.muted)
            loadStatus.background = roundRect(0xB80A0A10.toInt(), dp(this@MainActivity, 14), 0x14FFFFFF, dp(this@MainActivity, 1))
            loadStatus.setPadding(dp(this@MainActivity, 12), dp(this@MainActivity, 4), dp(this@MainActivity, 12), dp(this@MainActivity, 4))
            loadStatus.visibility = View.GONE
            addView(loadStatus, wrap().apply { bottomMargin = dp(this@MainActivity, 8) })
            addView(miniPlayer, wrap())
        }
        stage.addView(bottomLeft, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START)
            .apply { setMargins(dp(this@MainActivity, 18), 0, 0, dp(this@MainActivity, 4)) })
        RadioPlayer.addListener(onRadio)

        setContentView(stage)
        SystemBars.hide(this)

        // Cada 30 s miramos la hora y, si han pasado 5 minutos, refrescamos en silencio (con la app en primer plano).
        scope.launch {
            while (true) {
                delay(30_000)
                // The loop lives in scope and stops at onDestroy; it checks visibleNow so it does
                // no network work in the background.
                if (visibleNow && System.currentTimeMillis() - lastRefresh >= REFRESH_EVERY_MS) refreshApp(false)
            }
        }

        // Sesión PAUSADA: a la pantalla de inactividad.
        Api.onPaused = { runOnUiThread { showPaused() } }
        // Al reactivarse la cuenta, se sale de la pantalla de inactividad y se vuelve a la app.
        Api.onUnpaused = {
            runOnUiThread { if (!isFinishing && stack.lastOrNull() is PausedScreen) enterApp() }
        }

        checkUpdate()
    }

    /** Mira si hay una versión nueva. Obligatoria → bloquea hasta instalar. Opcional → se puede seguir con la app. */
    fun checkUpdate() {
        clearStack()
        nav.visibility = View.GONE
        paintExpiry()
        if (::banner.isInitialized) banner.visibility = View.GONE
        scope.launch {
            // If the update check fails, an empty object means neither flag is set and the app
            // starts normally.
            val u = try { Api.updateInfo() } catch (e: Exception) { JSONObject() }
            when {
                u.optBoolean("mandatory") -> push(UpdateScreen(this@MainActivity, u))
                u.optBoolean("available") -> push(UpdateScreen(this@MainActivity, u, false))
                else -> startApp()
            }
        }
    }

    /** Saltar una actualización OPCIONAL y seguir con la app. */
    fun skipUpdate() {
        clearStack()
        startApp()
    }

    /** ¿La pantalla de actualización de arriba es opcional? Solo entonces Atrás la salta. */
    private fun isOptionalUpdate(): Boolean = (stack.lastOrNull() as? UpdateScreen)?.optional == true

    private fun startApp() {
        // welcomePending is also in the companion, so a pending welcome survives recreate() and is
        // shown again before the tabs.
        if (!Api.loggedIn) showLogin() else if (welcomePending) showWelcome() else {
            switchTab(0)
            loadNotifications(true)
            askInstallPermission()   // pedir permiso para instalar (si falta, sacará el aviso en ~1.5 s)
            scope.launch {
                try {
                    val st = Api.get("/account/status")
                    Api.rememberUser(st)
                    paintUser()
                    // Si la cuenta no tiene idioma o país, se le piden ahora.
                    if (Api.appLang.isEmpty() || Api.country.isEmpty()) showWelcome()
                } catch (e: Exception) {}
            }
        }
    }

    // --- Menú de pestañas ---

    /**
     * Un botón del menú. Todos llevan icono; la etiqueta SOLO aparece cuando el botón está
     * enfocado o activo. Los que NO llevan etiqueta (la campana y los botones del
     * mini-reproductor) se crean con `labeled = false`.
     */
    private fun iconTab(icon: String, title: String, row: LinearLayout, labeled: Boolean = true, onClick: () -> Unit): LinearLayout {
        val tab = rowLayout(this).apply {
            setPadding(dp(this@MainActivity, 11), dp(this@MainActivity, 7), dp(this@MainActivity, 11), dp(this@MainActivity, 7))
            isFocusable = true; isClickable = true
            contentDescription = title
        }
        val iv = ImageView(this).apply {
            setImageDrawable(Icons.drawable(icon, Theme.muted, dp(this@MainActivity, 22)))
        }
        tab.addView(iv, LinearLayout.LayoutParams(dp(this@MainActivity, 22), dp(this@MainActivity, 22)))
        val txt = label(this, title, 15f, Color.WHITE, bold = true)
        txt.visibility = View.GONE   // se muestra al enfocarla (paintTab)
        if (labeled) tab.addView(txt, wrap().apply { leftMargin = dp(this@MainActivity, 8) })
        // paintTab reads this tag back by position as icon, label and the labeled flag; the order
        // here and there must match.
        tab.tag = arrayOf<Any>(iv, txt, labeled)
        tab.setOnFocusChangeListener { _, _ ->
            // Al cambiar el foco se repintan todas, para que ninguna se quede resaltada.
            tabs.forEach { paintTab(it) }
            // The bell and the mini-player buttons are not in tabs, so they must repaint
            // themselves here or they would keep their focused look.
            if (tab !in tabs) paintTab(tab)
        }
        tab.setOnClickListener { onClick() }
        row.addView(tab, wrap().apply { rightMargin = dp(this@MainActivity, 4) })
        paintTab(tab)
        return tab
    }

    private fun paintTab(tab: LinearLayout) {
        val (iv, txt, labeled) = tab.tag as Array<Any>
        val idx = tabs.indexOf(tab)
        // A tab counts as current only when its screen is alone on the stack; once a section is
        // pushed on top, no tab is highlighted as active.
        val current = idx >= 0 && idx == currentTab && stack.size <= 1
        val color = when { tab.isFocused -> Color.BLACK; current -> Color.WHITE; else -> Theme.muted }
        (iv as ImageView).let { (it.drawable as? Icons.IconDrawable)?.color = color }
        (txt as TextView).setTextColor(color)
        // La etiqueta solo se ve en la pestaña enfocada o, si ninguna lo está, en la activa.
        val anyFocused = tabs.any { it.isFocused }
        // Unlabeled buttons never show text, even when focused; the text view is created anyway so
        // paintTab can treat every button alike.
        txt.visibility = if ((labeled as Boolean) && (tab.isFocused || (current && !anyFocused))) View.VISIBLE else View.GONE
        tab.background = when {
            tab.isFocused -> roundRect(Color.WHITE, dp(this, 20))
            current -> roundRect(Theme.accent, dp(this, 20))
            else -> null
        }
    }

    // --- Permiso "Mostrar notificaciones" (Android 13+) ---
    // Se pide UNA sola vez; sin el permiso las notificaciones no se muestran.
    fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val perm = "android.permission.POST_NOTIFICATIONS"
        if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) return
        val prefs = getSharedPreferences("radio", MODE_PRIVATE)
        if (prefs.getBoolean("asked_notifications", false)) return
        prefs.edit().putBoolean("asked_notifications", true).apply()
        requestPermissions(arrayOf(perm), 41)
    }

    /** Mini-reproductor de la radio abajo. Solo visible si hay una emisora sonando y NO estás en la pestaña Radio. */
    private fun paintMiniPlayer() {
        if (!::miniPlayer.isInitialized) return
        val s = RadioPlayer.station
        // The mini-player hides only when Radio is the tab root with nothing above it; a section
        // opened over it brings the player back.
        val onRadioTab = stack.size == 1 && stack.firstOrNull() is RadioScreen
        // The contents are rebuilt each time. When hidden they are removed, so they hold no
        // focusable buttons.
        if (s == null || nav.visibility != View.VISIBLE || onRadioTab) { miniPlayer.visibility = View.GONE; miniPlayer.removeAllViews(); return }
        // Checked before removeAllViews, because removing the views loses focus and the check
        // would then always be false.
        val hadFocus = miniPlayer.findFocus() != null
        miniPlayer.removeAllViews()
        miniPlayer.visibility = View.VISIBLE

        // Emblema de la emisora, sobre una tarjetita blanca.
        val logo = LogoView(this, 14f).apply {
            background = roundRect(Color.WHITE, dp(this@MainActivity, 10))
            clipToOutline = true
            bind(s.optString("name"), listOfNotNull(s.optString("logo_url").takeIf { it.startsWith("http") }))
        }
        miniPlayer.addView(logo, LinearLayout.LayoutParams(dp(this, 42), dp(this, 42)).apply { rightMargin = dp(this@MainActivity, 12) })

        // Nombre + estado
        val info = column(this)
        info.addView(label(this, s.optString("name"), 14f, Color.WHITE, bold = true, maxLines = 1), wrap())
        val estado = RadioPlayer.error ?: when {
            RadioPlayer.loading -> t("Conectando…"); RadioPlayer.playing -> t("En directo"); else -> t("En pausa")
        }
        info.addView(label(this, estado, 12f, Theme.muted, maxLines = 1), wrap())
        miniPlayer.addView(info, LinearLayout.LayoutParams(dp(this, 200), ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(this@MainActivity, 12) })

        // Botones, solo con icono: pausar/seguir · ir a Radio · cerrar la radio.
        val playPause = iconTab(if (RadioPlayer.playing || RadioPlayer.loading) "pause" else "play", t("Pausa"), miniPlayer, labeled = false) { RadioPlayer.toggle(this) }
        // Depends on the "radio" key being in tabIcons; indexOf gives -1 if it is missing, and
        // switchTab then falls through to HomeScreen.
        iconTab("radio", t("Abrir Radio"), miniPlayer, labeled = false) { switchTab(tabIcons.indexOf("radio")) }
        iconTab("close", t("Cerrar la radio"), miniPlayer, labeled = false) { RadioPlayer.stop() }
        // Focus returns to play/pause whichever button was focused before, since the old buttons
        // no longer exist.
        if (hadFocus) playPause.requestFocus()   // al repintar se conserva el foco en la barrita
    }

    /** Pinta el nombre de la cuenta en su pestaña (arriba a la derecha). */
    private fun paintUser() {
        val name = Api.userName
        userTab.text = (name.ifEmpty { t("Mi cuenta") }) + "  ▾"
        radioTab?.visibility = if (Api.radioEnabled) View.VISIBLE else View.GONE
        // Si te han quitado la Radio estando escuchando, paramos el audio.
        if (!Api.radioEnabled && RadioPlayer.station != null) RadioPlayer.stop()
        paintExpiry()
    }

    /** Marcar el inicio de una carga. Devuelve el id de esa carga. */
    fun loadStart(): Int {
        // Ids start at 1 and only grow, so 0 stays free to mean "no load active" in loadDone,
        // loadCancel and hideLoadStatus.
        loadSeq++
        loadActive = loadSeq
        loadStartedAt = SystemClock.elapsedRealtime()
        if (::loadStatus.isInitialized) {
            loadStatus.removeCallbacks(hideLoadStatus)
            loadStatus.text = "●  " + t("Cargando contenido…")
            loadStatus.visibility = if (nav.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        }
        return loadActive
    }

    /** El indicador se evapora solo a los 8 s de la última carga, en vez de quedarse fijo. */
    private val hideLoadStatus = Runnable { if (::loadStatus.isInitialized && loadActive == 0) loadStatus.visibility = View.GONE }

    /** Anotar el tiempo real que ha tardado esa misma carga → indicador "Cargado en Xs" (abajo a la izquierda). */
    fun loadDone(id: Int) {
        // Only the newest load can finish the indicator: an id that a later loadStart has replaced
        // is ignored, so a slow earlier load cannot overwrite "Cargando…" for the current one.
        if (id == 0 || id != loadActive || !::loadStatus.isInitialized) return
        loadActive = 0
        // Elapsed time comes from elapsedRealtime, so changes to the wall clock do not affect it.
        // For example, 750 ms gives 0.75 and shows two decimals, and 3 400 ms gives 3.4 and shows
        // one.
        val sec = (SystemClock.elapsedRealtime() - loadStartedAt) / 1000.0
        // Decimal con coma/punto según el idioma: dos decimales por debajo de 1 s y uno a partir de ahí.
        val nf = NumberFormat.getNumberInstance(I18n.locale()).apply {
            minimumFractionDigits = if (sec < 1.0) 2 else 1; maximumFractionDigits = minimumFractionDigits
        }
        loadStatus.text = t("Cargado en {s} s", "s" to nf.format(sec))
        loadStatus.visibility = if (nav.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        loadStatus.removeCallbacks(hideLoadStatus)
        loadStatus.postDelayed(hideLoadStatus, 8_000)   // lo quitamos solos tras 8 s
    }

    /** Cancelar el indicador "Cargando…" si esa carga se ha abandonado. No hace nada con id 0 o un id viejo. */
    fun loadCancel(id: Int) {
        if (id == 0 || id != loadActive || !::loadStatus.isInitialized) return
        loadActive = 0
        loadStatus.visibility = View.GONE
    }

    /** Fecha de caducidad (si la cuenta la tiene). Amarilla si queda UNA semana o menos. */
    fun paintExpiry() {
        if (!::expiry.isInitialized) return
        val ts = Api.accessUntil
        // The expiry line is only shown while the menu is visible, so every screen that hides or
        // shows nav calls this again afterwards.
        if (ts > 0 && nav.visibility == View.VISIBLE) {
            // The time left is rounded up to whole days. For example, 30 hours left gives 2 days,
            // a few minutes left gives 1, and a past date gives 0 or less, which is shown as
            // expired.
            val days = kotlin.math.ceil((ts - System.currentTimeMillis()) / 86_400_000.0).toInt()
            val faltan = when {
                days <= 0 -> t("caducada")
                days == 1 -> t("1 día")
                else -> t("{n} días", "n" to days)
            }
            expiry.text = t("Tu cuenta caduca el {date}", "date" to I18n.date(ts)) + " (" + faltan + ")"
            // The text turns yellow when 7 or fewer days remain, expired accounts included.
            expiry.setTextColor(if (days <= 7) 0xFFFBBF24.toInt() else Theme.muted)
            expiry.visibility = View.VISIBLE
        } else {
            expiry.visibility = View.GONE
        }
    }

    /** Menú del usuario: historial, contacto, ajustes, cambio de cuenta y cierre de sesión. */
    private fun showUserMenu() {
        val pop = PopupMenu(this, userTab, Gravity.END)
        // The item ids are the list positions, so the when below depends on this order. Any id not
        // matched, meaning the last item, logs out.
        listOf(t("Historial"), t("Contacto"), t("Ajustes"), t("Cambiar de cuenta"), t("Cerrar sesión")).forEachIndexed { i, s -> pop.menu.add(0, i, i, s) }
        pop.setOnMenuItemClickListener {
            when (it.itemId) {
                0 -> openSection(LibraryScreen(this, "recent"))
                1 -> openSection(ContactScreen(this))
                2 -> openSection(SettingsScreen(this))
                3 -> showAccounts()
                else -> confirmLogout()
            }
            true
        }
        pop.show()
    }

    /** Nombre legible de una cuenta del dispositivo: nombre y, si difiere, el nombre de usuario. */
    fun accountLabel(a: JSONObject): String {
        val n = a.optString("name"); val u = a.optString("username")
        return when {
            n.isEmpty() -> u
            u.isNotEmpty() && u != n -> "$n ($u)"
            else -> n
        }
    }

    /** Lista de cuentas de este dispositivo: toca una para cambiar a ella, o añade otra con «＋». */
    fun showAccounts() {
        val cur = Api.userId
        val all = Api.savedAccounts()
        // The account in use is left out of the list offered for removal, so it cannot be removed
        // from here.
        val saved = all.filter { it.optInt("id") != cur }
        val items = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        all.forEach { a ->
            val id = a.optInt("id")
            // The current account gets a no-op action so that items and actions keep the same
            // indexes for the dialog's `which`.
            if (id == cur) { items.add("✓  " + accountLabel(a) + " · " + t("en uso")); actions.add {} }
            else { items.add("     " + accountLabel(a)); actions.add { switchAccount(id) } }
        }
        items.add("＋  " + t("Añadir cuenta")); actions.add {
            // Como mucho 5 cuentas guardadas en el dispositivo.
            if (all.size >= 5) {
                Toast.makeText(this, t("Como mucho puede haber {n} cuentas en este dispositivo. Quita una para añadir otra.", "n" to 5), Toast.LENGTH_LONG).show()
            } else addAccount()
        }
        if (saved.isNotEmpty()) { items.add("−  " + t("Quitar una cuenta de este dispositivo…")); actions.add { forgetAccountDialog(saved) } }
        AlertDialog.Builder(this).setTitle(t("Cambiar de cuenta"))
            .setItems(items.toTypedArray()) { _, which -> actions[which]() }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    /** Cambiar a otra cuenta de este dispositivo sin teclear la contraseña. */
    fun switchAccount(id: Int) {
        // The radio is stopped before switchTo, so it stays off even when the switch fails.
        RadioPlayer.stop()                 // la radio sonando es de la cuenta anterior
        if (!Api.switchTo(id)) {           // ya no está en este dispositivo
            Toast.makeText(this, t("Esa cuenta ya no está en este dispositivo."), Toast.LENGTH_LONG).show(); return
        }
        welcomePending = false             // la bienvenida era de la cuenta anterior
        clearStack(); nav.visibility = View.GONE; paintExpiry()
        if (::banner.isInitialized) banner.visibility = View.GONE
        scope.launch {
            try {
                // Recupera la sesión de la cuenta elegida.
                Api.claim()
                enterApp()
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // After a failed claim, the loggedIn state decides the outcome: a lost session
                // goes to login, any other error enters with the saved data.
                if (!Api.loggedIn) {   // la sesión de esa cuenta ya no vale
                    Toast.makeText(this@MainActivity, t("La sesión de esa cuenta ha caducado. Vuelve a iniciar sesión."), Toast.LENGTH_LONG).show()
                    showLogin()
                } else enterApp()      // otro fallo puntual: entramos igual con sus datos guardados
            }
        }
    }

    /** Añadir OTRA cuenta: la actual queda guardada en el dispositivo y se pasa al login. */
    private fun addAccount() {
        RadioPlayer.stop()                 // la de ahora sigue guardada; su radio no debe sonar
        welcomePending = false             // la bienvenida era de la cuenta anterior
        Api.detachForNewAccount()
        showLogin()
    }

    /** Quitar una cuenta de este dispositivo: se le pide la contraseña en el siguiente acceso. */
    private fun forgetAccountDialog(saved: List<JSONObject>) {
        val names = saved.map { a -> accountLabel(a) }.toTypedArray()
        AlertDialog.Builder(this).setTitle(t("Quitar una cuenta de este dispositivo"))
            .setItems(names) { _, w ->
                val a = saved[w]
                AlertDialog.Builder(this).setTitle(t("¿Quitar «{name}» de este dispositivo?", "name" to accountLabel(a)))
                    .setMessage(t("Para volver a usarla aquí habrá que iniciar sesión con su contraseña."))
                    .setPositiveButton(t("Quitar")) { _, _ ->
                        Api.forgetAccount(a.optInt("id"))
                        // Rebuilt only when the login screen is on top, so its account list no
                        // longer shows the one just removed.
                        if (stack.lastOrNull() is LoginScreen) showLogin()   // sigues en el login → refrescar la lista
                    }
                    .setNegativeButton(t("Cancelar"), null).show()
            }
            .setNegativeButton(t("Cancelar"), null).show()
    }

    /** Abrir una sección encima de la pestaña actual, cerrando antes lo que hubiera encima de ella. */
    private fun openSection(s: Screen) {
        // Keeps the tab root at the bottom, so a section is never more than one screen above its
        // tab.
        while (stack.size > 1) pop()
        push(s)
    }

    /** Repintar las pestañas (activa / enfocada) y la mini-barra de la radio. */
    private fun paintTabs() {
        tabs.forEach { paintTab(it) }
        paintMiniPlayer()
    }

    fun showLogin() {
        clearStack()
        nav.visibility = View.GONE
        paintExpiry()
        if (::banner.isInitialized) banner.visibility = View.GONE
        push(LoginScreen(this))
    }

    /** Bienvenida: idioma y país. El menú queda oculto hasta completarla. */
    fun showWelcome() {
        welcomePending = true
        clearStack()
        nav.visibility = View.GONE
        paintExpiry()
        if (::banner.isInitialized) banner.visibility = View.GONE
        push(WelcomeScreen(this))
    }

    /** Inactividad / cuenta PAUSADA: se para todo y se muestra la pantalla de inactividad. */
    fun showPaused() {
        // Does nothing when already paused, so repeated callbacks do not rebuild the screen, and
        // never covers an update screen, which keeps priority.
        if (isFinishing || stack.lastOrNull() is PausedScreen || stack.lastOrNull() is UpdateScreen) return
        RadioPlayer.stop()                 // la radio no sigue sonando con la pantalla de pausa delante
        clearStack()
        nav.visibility = View.GONE
        paintExpiry()
        if (::banner.isInitialized) banner.visibility = View.GONE
        push(PausedScreen(this))
    }

    /**
     * Entrar al menú y cargar los datos. Si falta completar la bienvenida (idioma o país),
     * se muestra antes la bienvenida.
     */
    fun enterApp() {
        // When entering from WelcomeScreen the language/country check is skipped; that screen has
        // just collected them.
        if (stack.lastOrNull() is WelcomeScreen) welcomePending = false   // la acaba de validar
        else if (welcomePending || Api.appLang.isEmpty() || Api.country.isEmpty()) { showWelcome(); return }
        nav.visibility = View.VISIBLE
        paintExpiry()
        paintUser()
        switchTab(0)
        loadNotifications(true)
        askInstallPermission()   // pedir permiso para instalar (si falta, sacará el aviso en ~1.5 s)
    }

    /** ¿Tenemos permiso para instalar? Si la consulta falla, se asume que sí para no molestar. */
    private fun canInstallApps(): Boolean = try {
        // Before API 26 the system-wide unknown-sources setting is read instead, and unset counts
        // as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) packageManager.canRequestPackageInstalls()
        else Settings.Secure.getInt(contentResolver, "install_non_market_apps", 0) == 1
    } catch (e: Exception) { true }

    /** Pedir el permiso para instalar APKs y dejar claro POR QUÉ. El aviso sale a los 1,5 s. */
    private fun askInstallPermission() {
        // Asked at most once per process. The delayed check looks again, because the permission
        // may have been granted during the 1.5 s.
        if (installAsked || canInstallApps()) return
        installAsked = true
        nav.postDelayed({
            if (isFinishing || canInstallApps()) return@postDelayed
            AlertDialog.Builder(this)
                .setTitle(t("Permite instalar las actualizaciones"))
                .setMessage(t("Para que BrivoVex pueda instalar sus versiones nuevas, activa «Instalar aplicaciones desconocidas» (en algunos aparatos, «Fuentes desconocidas») para esta app. Mientras no esté activado te lo recordaremos al abrir la app."))
                .setPositiveButton(t("Activar")) { _, _ -> openInstallSettings() }
                .setNegativeButton(t("Ahora no"), null)
                .show()
        }, 1_500L)
    }

    /** Abre la actividad de Ajustes del sistema para activar la instalación (con varios fallbacks por ROM). */
    private fun openInstallSettings() {
        val tries = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")) else null,
            Intent(Settings.ACTION_SECURITY_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )
        // The intents are tried from most to least specific, and the first one that starts wins;
        // the toast appears only if all of them fail.
        for (settingsIntent in tries) try { startActivity(settingsIntent); return } catch (e: Exception) {}
        Toast.makeText(this, t("Actívalo en Ajustes → Aplicaciones → BrivoVex → Instalar aplicaciones desconocidas."), Toast.LENGTH_LONG).show()
    }

    /** Trae los anuncios. Con `showPopup` muestra además el aviso emergente, si lo hay. */
    fun loadNotifications(showPopup: Boolean) {
        scope.launch {
            // Failures are silent: the bell and banner keep their previous state.
            val r = try { Api.get("/notifications") } catch (e: Exception) { return@launch }
            applyNotifications(r)
            val pop = r.optJSONObject("popup")
            if (showPopup && pop != null && !isFinishing) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("✨  " + pop.optString("title"))
                    .setMessage(pop.optString("body"))
                    .setPositiveButton(t("Entendido"), null)
                    .setOnDismissListener {
                        // Al cerrarlo, el aviso se marca como leído.
                        Api.fire("POST", "/notifications/read", JSONObject().put("keys", JSONArray().put(pop.optString("key"))))
                        // The popup counts as one unread, so closing it takes one off the count
                        // from the same reply, never going below 0.
                        applyUnread(maxOf(0, r.optInt("unread") - 1))
                    }
                    .show()
            }
        }
    }

    /** Pinta la campana y el aviso del menú con los datos frescos. */
    fun applyNotifications(d: JSONObject) {
        applyUnread(d.optInt("unread"))
        val b = d.optJSONObject("banner")
        // With no banner in the reply, any banner already shown is hidden.
        if (b == null) { banner.visibility = View.GONE; return }
        val range = NotificationsScreen.range(b) ?: ""
        banner.text = "🛠  " + t("Corte de servicio programado") + ": " + b.optString("title") +
            (if (range.isNotEmpty()) "  ·  $range" else "")
        // The banner follows the menu's visibility; screens that hide nav hide the banner as well.
        banner.visibility = if (nav.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    fun applyUnread(count: Int) {
        bellCount.text = if (count > 0) count.toString() else ""
        bellCount.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    fun switchTab(index: Int) {
        // currentTab is set before paintTabs so the new tab is highlighted. paintTabs runs again
        // after push, once the stack holds the new root.
        currentTab = index
        // Volver a mostrar el menú y la caducidad.
        nav.visibility = View.VISIBLE
        paintExpiry()
        paintTabs()
        clearStack()
        // An unknown or negative index falls back to HomeScreen, but currentTab keeps that index,
        // so no tab is highlighted.
        push(
            when (tabIcons.getOrNull(index)) {
                "radio" -> RadioScreen(this)
                "live" -> LiveScreen(this)
                "movies" -> BrowseScreen(this, "MOVIE")
                "series" -> BrowseScreen(this, "SERIES")
                "favorites" -> LibraryScreen(this, "favorites")
                "continue" -> LibraryScreen(this, "continue")
                "pending" -> LibraryScreen(this, "pending")
                "sports" -> SportsScreen(this)
                else -> HomeScreen(this)
            }
        )
        paintTabs()
    }

    fun push(screen: Screen) {
        // Focus is saved before hiding, so pop can bring it back to the same view.
        stack.lastOrNull()?.let { it.lastFocus = it.view.findFocus(); it.view.visibility = View.GONE }
        stack.add(screen)
        container.addView(screen.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        screen.onShow(first = true)
        // Screens are pushed during onCreate (through checkUpdate) only after nav exists; the
        // check covers any earlier push.
        if (::nav.isInitialized) paintTabs()
    }

    fun pop() {
        // Must not be called with an empty stack; removeAt would throw.
        val gone = stack.removeAt(stack.size - 1)
        container.removeView(gone.view)
        gone.onDestroy()
        stack.lastOrNull()?.let {
            it.view.visibility = View.VISIBLE
            it.lastFocus?.requestFocus()
            it.onShow(first = false)
        }
        paintTabs()
    }

    private fun clearStack() {
        // onDestroy is called for every screen, not only the top one, so hidden screens are
        // released too.
        stack.forEach { it.onDestroy() }
        stack.clear()
        container.removeAllViews()
    }

    /** Abre el reproductor con el contenido, sus alternativas y sus versiones. */
    fun play(
        contentId: Int, alts: String = "", channelId: Int = 0, versions: String = "",
        shuffle: Boolean = false, backgroundAudio: Boolean = false
    ) {
        // alts y versions: listas "id:etiqueta" separadas por comas.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("content_id", contentId)
                .putExtra("alts", alts)
                .putExtra("channel_id", channelId)
                .putExtra("versions", versions)
                .putExtra("shuffle", shuffle)
                .putExtra("background_audio", backgroundAudio)
        )
    }

    /** Reproduce un canal: la primera versión según el orden preferido y el resto como alternativas. */
    fun playChannel(channel: JSONObject, versions: List<JSONObject>, backgroundAudio: Boolean = false) {
        val order = Api.playOrder(channel.optInt("id"), versions)
        // The first entry in playOrder plays and the rest become alternatives; with no versions
        // nothing plays.
        val first = order.firstOrNull() ?: return
        val alts = order.drop(1).joinToString(",") { "${it.optInt("id")}:${Api.versionLabel(it)}" }
        // "versions" keeps the original order of the list, not the preferred order.
        val all = versions.joinToString(",") { "${it.optInt("id")}:${Api.versionLabel(it)}" }
        play(first.optInt("id"), alts, channel.optInt("id"), all, backgroundAudio = backgroundAudio)
    }

    fun refreshApp(manual: Boolean, reloadScreen: Boolean = true) {
        // Updated before the early returns, so a skipped attempt still resets the 5-minute silent
        // timer.
        lastRefresh = System.currentTimeMillis()
        if (Api.paused) { showPaused(); return }   // sesión pausada: a la pantalla de inactividad
        val s = stack.lastOrNull() ?: return
        // refreshing blocks overlapping refreshes; it is cleared in finally, which also runs after
        // the early return for a mandatory update.
        if (!Api.loggedIn || nav.visibility != View.VISIBLE || refreshing) return
        refreshing = true
        scope.launch {
            try {
                val hb = JSONObject().put("app_version", Api.installedVersion).put("form_factor", Api.formFactor)
                val me = Api.post("/device/heartbeat", hb)
                Api.rememberUser(me)
                paintUser()
                // Versión OBLIGATÓRIA: a actualizar.
                if (me.optJSONObject("update")?.optBoolean("mandatory") == true) { checkUpdate(); return@launch }
                loadNotifications(false)
                // Solo se recarga si la pantalla de arriba sigue siendo la misma.
                if (reloadScreen && stack.lastOrNull() === s) {
                    if (manual && stack.size == 1) switchTab(currentTab)
                    else if (manual) s.onShow(false)
                    else if (s is HomeScreen || s is LibraryScreen || s is NotificationsScreen) s.onShow(false)
                    if (manual) Toast.makeText(this@MainActivity, t("Actualizado"), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) { if (!handleSessionError(e) && manual) Toast.makeText(this@MainActivity, e.message ?: t("No se pudo actualizar."), Toast.LENGTH_LONG).show() }
            finally { refreshing = false }
        }
    }

    /** Procesa errores de sesión BLOQUEANTES y muestra la pantalla adecuada. Devuelve true si lo consumió. */
    fun handleSessionError(e: Throwable): Boolean {
        // Only ApiException carries a code; any other throwable gives null and is left to the
        // caller.
        return when (if (e is ApiException) e.code else null) {
            "SESSION_PAUSED" -> { showPaused(); true }                 // pausada → pantalla de inactividad
            "SESSION_EXPIRED" -> { showLogin(); true }                   // caducada → login
            else -> false
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) SystemBars.hide(this)
    }

    override fun onResume() {
        super.onResume()
        visibleNow = true
        // Al volver con la sesión pausada → pantalla de inactividad.
        if (resumedOnce && Api.paused) { showPaused(); return }
        // Si la pantalla de inactividad estaba al frente y la sesión sigue iniciada → volver a la app.
        if (resumedOnce && stack.lastOrNull() is PausedScreen && Api.loggedIn) { enterApp(); resumedOnce = true; return }
        // Si YA habíamos estado en primer plano y volvemos → refrescar en silencio.
        // La primera vez (resumedOnce=false) NO: la carga la hace startApp().
        if (resumedOnce) {
            // Screens get onShow(false) on every later resume; the refresh passes
            // reloadScreen=false so the screen is not reloaded a second time.
            stack.lastOrNull()?.onShow(first = false)
            refreshApp(manual = false, reloadScreen = false)
        }
        resumedOnce = true
    }

    override fun onPause() { visibleNow = false; super.onPause() }   // fuera de la app → no refrescar en silencio

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // La pantalla de arriba tiene la primera palabra sobre las teclas.
        if (stack.lastOrNull()?.onKey(keyCode) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes sections, down to the tab root.
        if (stack.size > 1) { pop(); return }
        if (stack.lastOrNull() is UpdateScreen) {
            // Opcional: Atrás = seguir con la app. Obligatoria: se cierra la app.
            if (isOptionalUpdate()) skipUpdate() else finish()
            return
        }
        // Con el menú a la vista y sin foco en él, Atrás lleva el foco a la pestaña actual.
        // Solo se sale por el diálogo de abajo.
        if (nav.visibility == View.VISIBLE && nav.findFocus() == null) { tabs.getOrNull(currentTab)?.requestFocus(); return }
        AlertDialog.Builder(this)
            .setTitle(t("¿Cerrar BrivoVex?"))
            .setPositiveButton(t("Cerrar la aplicación")) { _, _ -> finish() }
            .setNegativeButton(t("Cancelar"), null)
            .show()
    }

    /** Cerrar sesión SOLO en este aparato, tras confirmarlo. */
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(t("¿Cerrar sesión en este dispositivo?"))
            .setPositiveButton(t("Cerrar sesión")) { _, _ -> scope.launch { logoutAndShowLogin(this@MainActivity) } }
            .setNegativeButton(t("Cancelar"), null)
            .show()
    }

    /** Abrir la Radio desde fuera (EXTRA_OPEN_RADIO), si el menú está visible y la radio activada. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getBooleanExtra(EXTRA_OPEN_RADIO, false) == true
            && nav.visibility == View.VISIBLE && Api.radioEnabled) switchTab(tabIcons.indexOf("radio"))
    }

    override fun onDestroy() {
        RadioPlayer.removeListener(onRadio)
        // Listeners and the Api callbacks are removed here because RadioPlayer and Api outlive
        // this activity.
        RadioPlayer.releaseIfIdle()   // si sale con la radio parada, se libera la conexión; si sigue sonando, sigue la emisora
        Api.onPaused = null           // no apuntar a una Activity muerta
        Api.onUnpaused = null
        Api.onLangChanged = null
        clearStack()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_OPEN_RADIO = "open_radio"
        private const val REFRESH_EVERY_MS = 5 * 60 * 1000L
        /** Aviso del permiso de instalación ya mostrado; se reinicia al crear la actividad desde cero. */
        private var installAsked = false
        /** Bienvenida (idioma y país) pendiente de completar. */
        private var welcomePending = false
    }
}
