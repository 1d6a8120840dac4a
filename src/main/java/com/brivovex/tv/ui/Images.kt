package com.brivovex.tv.ui

import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils

/** Carga la imagen de [url] con Coil; null o vacío cancela la carga pendiente y deja la vista vacía. */
fun ImageView.loadUrl(url: String?) {
    if (url.isNullOrEmpty()) {
        CoilUtils.dispose(this)
        setImageDrawable(null)
        return
    }
    Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(url).target(this).crossfade(true).build())
}
