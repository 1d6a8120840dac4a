/*
 * Hides the status and navigation bars for an activity, choosing the API by platform level.
 * Android 11 and newer use the window's insets controller, and older versions set legacy immersive
 * flags on the decor view. Returns without doing anything when the activity has no window.
 */
package com.brivovex.tv

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

/** Oculta las barras de sistema; con [fillCutout] (Android 9+) la ventana ocupa también el recorte de pantalla. */
object SystemBars {
    fun hide(activity: Activity, fillCutout: Boolean = false) {
        val w = activity.window ?: return
        // Cutout mode is applied before hiding the bars, and only when requested on Android 9 or
        // newer.
        if (fillCutout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            w.attributes = w.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                // A swipe shows the bars only briefly, after which they hide again.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }
}
