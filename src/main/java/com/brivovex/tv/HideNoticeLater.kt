package com.brivovex.tv

import android.view.View
import kotlinx.coroutines.delay

/** Quita un aviso pasado [ms] milisegundos. */
internal suspend fun PlayerActivity.hideNoticeLater(ms: Long) {
    delay(ms)
    notice.visibility = View.GONE
}
