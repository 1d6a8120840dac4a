package com.brivovex.tv

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Actualización de la app: descarga el APK nuevo en el almacenamiento de la app y se lo pasa
 * al instalador del sistema (sesión de PackageInstaller; el resultado llega a [InstallReceiver]).
 */
object Updater {

    /** Carpeta de las descargas, dentro de la caché de la app. */
    private const val DIR = "updates"

    /**
     * Esquema con el que se descarga la dirección (que UpdateScreen da sin esquema): https, salvo
     * que la propiedad del sistema `brivovex.download.scheme` diga otro (p. ej. "http" en pruebas).
     */
    private val scheme: String get() = System.getProperty("brivovex.download.scheme")?.ifEmpty { null } ?: "https"

    /** Borra los APK de descargas anteriores. */
    fun cleanup(context: Context) {
        File(context.cacheDir, DIR).deleteRecursively()
    }

    /**
     * Descarga el APK de [address] (sin esquema) y devuelve el fichero. [onProgress] recibe el
     * porcentaje, o -1 si el servidor no dice el tamaño, en el contexto de quien llama.
     */
    suspend fun download(context: Context, address: String, onProgress: (Int) -> Unit): File {
        val apk = File(File(context.cacheDir, DIR), "update.apk")
        // La red y el disco van en IO; el progreso se recoge en el contexto del llamador, en orden.
        flow {
            val conn = URL("$scheme://$address").openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            try {
                val code = conn.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                val total = conn.contentLengthLong
                apk.parentFile?.mkdirs()
                val part = File(apk.parentFile, "update.apk.part")
                var last = -1
                if (total <= 0) emit(-1)
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Solo se avisa cuando cambia el porcentaje.
                            if (total > 0) {
                                val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                                if (pct != last) { last = pct; emit(pct) }
                            }
                        }
                    }
                }
                apk.delete()
                if (!part.renameTo(apk)) throw IOException("rename")
            } finally {
                conn.disconnect()
            }
        }.flowOn(Dispatchers.IO).collect { onProgress(it) }
        return apk
    }

    /** Escribe [apk] en una sesión de PackageInstaller y la confirma; el estado llega a InstallReceiver. */
    suspend fun install(activity: Activity, apk: File) {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(activity.packageName)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            withContext(Dispatchers.IO) {
                apk.inputStream().use { input ->
                    session.openWrite("update.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
            }
            // El instalador rellena los extras del estado, así que el PendingIntent debe ser mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val pending = PendingIntent.getBroadcast(activity, id, Intent(activity, InstallReceiver::class.java), flags)
            session.commit(pending.intentSender)
        }
    }
}
