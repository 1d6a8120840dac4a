/*
 * Stops radio playback, logs out, then shows the login screen.
 */
package com.brivovex.tv

import com.brivovex.tv.api.Api
import com.brivovex.tv.api.logout
import com.brivovex.tv.radio.RadioPlayer

suspend fun logoutAndShowLogin(activity: MainActivity) {
    RadioPlayer.stop()
    Api.logout()
    activity.showLogin()
}
