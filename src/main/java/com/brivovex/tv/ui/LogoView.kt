package com.brivovex.tv.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import coil.dispose
import coil.load

/**
 * Logo slot: shows the name's initials and replaces them with the first
 * candidate logo URL that loads. The letters stay on screen until (and only
 * if) one works.
 */
class LogoView(context: Context, textSp: Float = 13f) : FrameLayout(context) {

    private val initials = label(context, "", textSp, Theme.muted, true).apply {
        gravity = Gravity.CENTER
    }
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var ticket = 0

    init {
        addView(initials, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(image, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * @param name channel name (initials source)
     * @param urls candidate logo URLs in order of preference; empty = initials only
     */
    fun bind(name: String, urls: List<String>) {
        // Each bind takes a new ticket; callbacks from an earlier bind compare against it and drop
        // out, so a slow old load can neither hide the initials nor start further retries.
        val mine = ++ticket
        // Takes the first two characters after trimming, so a blank name leaves the slot empty.
        initials.text = name.trim().take(2).uppercase()
        initials.visibility = View.VISIBLE
        // Cancelling the earlier request and clearing the image keep the previous logo from showing
        // over the new initials, even when this bind starts no load.
        image.dispose()
        image.setImageDrawable(null)

        attempt(urls.filter { it.isNotEmpty() }, 0, mine)
    }

    private fun attempt(urls: List<String>, index: Int, mine: Int) {
        // Failures move to the next URL in order; after the last one the initials remain visible.
        val url = urls.getOrNull(index) ?: return // exhausted — initials stay
        image.load(url) {
            listener(
                onSuccess = { _, _ ->
                    // Ignore results that belong to an older binding.
                    if (mine == ticket) initials.visibility = View.INVISIBLE
                },
                onError = { _, _ -> if (mine == ticket) attempt(urls, index + 1, mine) },
            )
        }
    }
}
