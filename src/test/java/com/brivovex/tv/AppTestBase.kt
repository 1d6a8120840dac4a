package com.brivovex.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import com.brivovex.tv.api.Api
import stub.StubServer
import java.time.Duration

/**
 * Base of the app tests: the stub server runs in this process and the API address setting points
 * at it; Robolectric creates App from the manifest and the app is started with the launcher intent,
 * as Android starts it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        init {
            System.setProperty("brivovex.api.url", StubServer.start())
            System.setProperty("brivovex.download.scheme", "http")
        }
    }

    @Before
    fun resetServer() = StubServer.reset()

    /** Starts MainActivity from the launcher intent and lets it reach its first screen. */
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }
    }

    /** Runs the main looper (and its delayed tasks) while the app's background calls finish. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits, running the main looper, until [cond] holds; advances the clock by [stepMs] each turn. */
    fun waitFor(what: String, timeoutMs: Long = 15_000, stepMs: Long = 0, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val looper = shadowOf(Looper.getMainLooper())
            if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /** Texts of the shown TextViews of [activity]'s window. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The shown view whose text is [text] (exactly). */
    fun viewWithText(activity: Activity, text: String): TextView = find(activity.window.decorView) {
        it is TextView && it.isShown && it.text.toString() == text
    } as? TextView ?: throw AssertionError("No view with text '$text' in ${texts(activity)}")

    fun find(root: View, pred: (View) -> Boolean): View? {
        if (pred(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), pred)?.let { return it }
        return null
    }

    fun click(activity: Activity, text: String) {
        viewWithText(activity, text).performClick()
        settle()
    }

    /** Types [text] into the shown field whose hint is [hint]. */
    fun fill(activity: Activity, hint: String, text: String) {
        val field = find(activity.window.decorView) { it is android.widget.EditText && it.isShown && it.hint?.toString() == hint }
            as? android.widget.EditText ?: throw AssertionError("No field '$hint' in ${texts(activity)}")
        field.setText(text)
    }

    /** Launches the app and logs in through the login screen; returns once the tabs show. */
    fun loginAs(user: String, password: String): MainActivity {
        val activity = launch().get()
        signIn(activity, user, password)
        waitFor("the tabs") { texts(activity).contains(Api.userName + "  ▾") }
        return activity
    }

    /** Fills the login screen's form with [user] and [password] and presses "Entrar". */
    fun signIn(activity: Activity, user: String, password: String) {
        waitText(activity, "Iniciar sesión")
        fill(activity, "Usuario o correo electrónico", user)
        fill(activity, "Contraseña", password)
        click(activity, "Entrar")
    }

    fun waitText(activity: Activity, text: String, timeoutMs: Long = 15_000) =
        waitFor("'$text' on screen", timeoutMs) { texts(activity).any { it.contains(text) } }

    /** The dialog shown last. */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** A plain HTTP call to the stub server, as another device or a phone would make it: status and body. */
    fun http(method: String, path: String, body: String? = null, token: String? = null,
             type: String = "application/json"): Pair<Int, String> {
        val c = java.net.URL(StubServer.baseUrl + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", type); c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "")
    }


    /** Clicks the nearest clickable ancestor of the shown view whose text is [text] (cards, rows, tiles). */
    fun tap(activity: Activity, text: String) {
        var v: View = viewWithText(activity, text)
        while (!v.hasOnClickListeners()) v = v.parent as? View ?: throw AssertionError("'$text' is in nothing clickable")
        v.performClick()
        settle()
    }

    /** Clicks the main menu tab named [name] (its label only shows while focused). */
    fun tab(activity: Activity, name: String) {
        find(activity.window.decorView) { (it.tag as? Array<*>)?.getOrNull(1).let { l -> l is TextView && l.text.toString() == name } }
            ?.performClick() ?: throw AssertionError("No tab '$name'")
        settle()
    }
}
