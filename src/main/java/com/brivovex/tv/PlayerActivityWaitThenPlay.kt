package com.brivovex.tv

import android.view.View

import kotlinx.coroutines.delay

/** En directo: espera un segundo y reanuda si no se está mostrando un error. */
internal suspend fun PlayerActivity.waitThenPlay() { 
        delay(1_000)
        // The one-second wait can outlast an error shown meanwhile, so visibility is checked after
        // it.
        if (live && errorBox.visibility != View.VISIBLE) player.play()
}
