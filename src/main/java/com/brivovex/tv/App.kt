/*
 * Initializes localisation and the API client when the process starts, then counts started
 * activities so that the cast receiver runs only while some activity is visible. When the count
 * rises from zero it starts the receiver and launches a claim on a main-thread scope. When the
 * count falls to zero it stops the receiver.
 */
package com.brivovex.tv

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.brivovex.tv.api.Api
import com.brivovex.tv.api.claim
import com.brivovex.tv.cast.CastReceiver
import com.brivovex.tv.i18n.I18n
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class App : Application() {
    private val claimScope = MainScope()
    private var visible = 0

    override fun onCreate() {
        super.onCreate()
        I18n.init(this)
        Api.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment compares the old value, so only the first visible activity
                // triggers this: 0 to 1 starts, 1 to 2 does nothing.
                if (visible++ == 0) {
                    CastReceiver.start(this@App)
                    // Reclama el dispositivo al volver a primer plano; los errores se ignoran.
                    claimScope.launch { try { Api.claim() } catch (_: Exception) {} }
                }
            }
            override fun onActivityStopped(activity: Activity) {
                visible--
                if (visible <= 0) {
                    // The count is clamped so that an unmatched stop cannot leave it negative and
                    // suppress the next start.
                    visible = 0
                    CastReceiver.stop()
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
