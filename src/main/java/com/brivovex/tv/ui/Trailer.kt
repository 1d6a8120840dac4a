package com.brivovex.tv.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.brivovex.tv.i18n.t

/** Tráiler de YouTube: en la app de YouTube si está instalada; si no, en su página web. */
object Trailer {
    fun open(activity: Activity, youtubeId: String) {
        val app = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$youtubeId"))
            .setPackage("com.google.android.youtube")
        try {
            activity.startActivity(app)
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$youtubeId")))
            } catch (e: ActivityNotFoundException) {
                // Without the app and without a browser there is nothing to open it with.
                Toast.makeText(activity, t("No hay ninguna aplicación para ver el tráiler."), Toast.LENGTH_LONG).show()
            }
        }
    }
}
