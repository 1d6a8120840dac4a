/*
 * Checks the update flow: the launch-time prompt for a mandatory or an optional update, the APK
 * download into the cache, and the PackageInstaller session and its status answers. It also covers
 * an update that arrives by heartbeat and the one-time request for permission to install.
 * StubServer.setUpdate picks the kind of prompt before launch, and the brivovex.download.scheme
 * property must be set before "Actualizar ahora" so that the download works against the stub's
 * plain HTTP address.
 */
package com.brivovex.tv

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.brivovex.tv.api.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import stub.StubServer
import java.io.File

/** Job 1 (update check at launch, download and install) and the update paths of jobs 17 and 21. */
class UpdateTest : AppTestBase() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun mandatoryBlocksAndOptionalCanBeSkipped() {
        // setUpdate(true, false) gives the mandatory prompt, and setUpdate(false, true) below
        // gives the optional one.
        StubServer.setUpdate(true, false)
        var a = launch().get()
        waitText(a, "Hay que actualizar BrivoVex")
        assertTrue(texts(a).any { it.contains("la actual es la 2.0.0") })
        // A mandatory update gives no way past it. Back and "Salir" both end the activity.
        a.onBackPressed()                                   // Back does not skip a mandatory update
        assertTrue(a.isFinishing)
        a = launch().get()
        waitText(a, "Hay que actualizar BrivoVex")
        click(a, "Salir")
        assertTrue(a.isFinishing)

        StubServer.setUpdate(false, true)
        a = launch().get()
        waitText(a, "Hay una versión nueva de BrivoVex")
        click(a, "Más tarde")
        waitText(a, "Iniciar sesión")
        a = launch().get()
        waitText(a, "Hay una versión nueva de BrivoVex")
        // On the optional prompt, Back acts as "Más tarde": sign-in is shown and the activity
        // stays.
        a.onBackPressed()
        waitText(a, "Iniciar sesión")
        assertFalse(a.isFinishing)
    }

    @Test
    fun updateNowDownloadsInstallsAndNextLaunchCleansUp() {
        System.setProperty("brivovex.download.scheme", "http")
        StubServer.setUpdate(true, false)
        val a = launch().get()
        waitText(a, "Hay que actualizar BrivoVex")
        click(a, "Actualizar ahora")
        waitText(a, "Abriendo el instalador")
        // The saved APK has to match the served file byte for byte.
        val apk = File(app.cacheDir, "updates/update.apk")
        assertTrue(java.net.URL(StubServer.baseUrl + "/files/app.apk").readBytes().contentEquals(apk.readBytes()))
        val installer = app.packageManager.packageInstaller
        // Exactly one install session has to be open, owned by this app's package.
        val session = installer.mySessions.single()
        assertEquals(a.packageName, session.appPackageName)
        // The system answers through the committed status receiver: first it asks the user to confirm.
        val receiver = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver")
            .apply { isAccessible = true }.get(Shadow.extract(installer.openSession(session.sessionId))) as IntentSender
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action status carries the system's confirm intent, and the app starts it.
        // Started from the application rather than an activity, it needs FLAG_ACTIVITY_NEW_TASK.
        receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm), null, null)
        settle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The button is labelled "Actualizar ahora" again, so the user can retry.
        assertEquals("Actualizar ahora", viewWithText(a, "Actualizar ahora").text)

        // A fresh launch deletes the whole updates folder, not just the file.
        launch()                                            // a new start removes old downloads
        assertFalse(apk.parentFile!!.exists())
    }

    @Test
    fun downloadFailureIsShownAndInstallerStatusesGiveTheirMessages() {
        System.setProperty("brivovex.download.scheme", "http")
        StubServer.setUpdate(false, true)
        // The download URL points at a file the stub does not have, so the 404 status ends up in
        // the message.
        StubServer.state.update.put("download_url", StubServer.baseUrl + "/files/missing.apk")
        val a = launch().get()
        waitText(a, "Hay una versión nueva de BrivoVex")
        click(a, "Actualizar ahora")
        waitText(a, "No se pudo actualizar desde aquí (HTTP 404)")
        assertEquals("Actualizar ahora", viewWithText(a, "Actualizar ahora").text)

        // Each status is broadcast straight to InstallReceiver after the toasts are cleared, so
        // the result is that status's own toast, or null if it shows none.
        fun status(code: Int): String? {
            ShadowToast.reset()
            app.sendBroadcast(Intent(app, InstallReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, code))
            settle(50)
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("No hay espacio suficiente en el dispositivo.", status(PackageInstaller.STATUS_FAILURE_STORAGE))
        assertEquals("Instalación cancelada.", status(PackageInstaller.STATUS_FAILURE_ABORTED))
        assertTrue(status(PackageInstaller.STATUS_FAILURE_CONFLICT)!!.startsWith("La versión descargada no es compatible"))
        assertEquals("No se pudo instalar la actualización.", status(PackageInstaller.STATUS_FAILURE))
        // Success shows no toast.
        assertEquals(null, status(PackageInstaller.STATUS_SUCCESS))
    }

    @Test
    fun mandatoryUpdateArrivingByHeartbeatBlocksTheApp() {
        val a = loginAs("ana", "ana12345")
        StubServer.setUpdate(true, false)
        // The Actualizar button sends a heartbeat, and the mandatory update in its reply blocks
        // the app at once.
        find(a.window.decorView) { it.contentDescription == "Actualizar" }!!.performClick()
        waitText(a, "Hay que actualizar BrivoVex")
        assertTrue(StubServer.requests().contains("POST /device/heartbeat"))
    }

    @Test
    fun installPermissionIsAskedOnceAndOpensTheSystemSetting() {
        val a = loginAs("ana", "ana12345")
        // The install-permission prompt comes some time after sign-in, so the latest dialog is
        // checked every 500 ms.
        waitFor("the install prompt", stepMs = 500) {
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Permite instalar las actualizaciones" } == true
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, open.action)
        // The settings screen is opened for this package through a "package:" URI.
        assertEquals("package:" + a.packageName, open.dataString)
        // Entering the app again (a switch back to the same account) does not ask a second time.
        ShadowDialog.reset()
        a.enterApp()
        settle(); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertTrue(ShadowDialog.getShownDialogs().none { shadowOf(it as AlertDialog).title == "Permite instalar las actualizaciones" })
        assertTrue(Api.loggedIn)
    }
}
