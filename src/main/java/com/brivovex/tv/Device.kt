/*
 * Classifies the device as "tv", "tablet" or "phone" on the first call and returns the cached
 * answer afterwards.
 */
package com.brivovex.tv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object Device {
    @Volatile private var cached: String? = null

    fun formFactor(context: Context): String {
        cached?.let { return it }
        val ui = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val pm = context.packageManager
        val value = when {
            // Television UI mode or leanback support wins first. Touch devices split at a 600dp
            // smallest width, so 599 gives phone. Anything else falls back to tv.
            ui?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "tv"
            pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ->
                if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
            else -> "tv"
        }
        cached = value
        return value
    }

    fun isTv(context: Context): Boolean = formFactor(context) == "tv"
}
