/*
 * Shows a modal, non-cancelable dialog in which a die glyph spins, hops and changes face until
 * `dismiss` is called. `show` builds the layout, opens the dialog, and starts two things: an
 * `AnimatorSet` and the `ticker` Runnable, which reposts itself on `face` every 110 ms. `dismiss`
 * stops both and closes the dialog. The dialog and `face` are created with the instance and used
 * by `show`.
 */
package com.brivovex.tv.screens

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.Window
import com.brivovex.tv.MainActivity
import com.brivovex.tv.i18n.t
import com.brivovex.tv.ui.column
import com.brivovex.tv.ui.dp
import com.brivovex.tv.ui.label
import com.brivovex.tv.ui.wrap

/**
 * Non-cancelable "rolling dice…" overlay. The roll is animated continuously and the
 * overlay never dismisses itself; the caller calls [dismiss] when it is done.
 */
class DiceRoller(private val host: MainActivity) {
    private val dialog = Dialog(host)

    private val face = label(host, "🎲", 96f, Color.WHITE)

    private var anim: AnimatorSet? = null
    /**
     * Reposts itself on `face` with the same delay, so it keeps running until `dismiss` removes
     * its callback. Each tick picks a random one of the six `FACES`.
     */
    private val ticker = object : Runnable {
        override fun run() {
            face.text = FACES.random()
            face.postDelayed(this, 110)
        }
    }

    fun show() {
        val root = column(host).apply {
            gravity = Gravity.CENTER
            setPadding(dp(host, 48), dp(host, 32), dp(host, 48), dp(host, 32))
            background = GradientDrawable().apply {
                cornerRadius = dp(host, 24).toFloat()
                // The literal is above `Int.MAX_VALUE`, so Kotlin types it as `Long`. `toInt`
                // gives the ARGB int that `setColor` expects.
                setColor(0xEE16121F.toInt())
            }
        }
        face.gravity = Gravity.CENTER
        root.addView(face, wrap())
        root.addView(
            label(host, t("Eligiendo…"), 18f, Color.WHITE, true),
            wrap().apply { topMargin = dp(host, 12) },
        )

        // Android requires this call to come before `setContentView`.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        // A transparent window background means only the rounded drawable on `root` is visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back and outside taps cannot close the dialog; only `dismiss` closes it.
        dialog.setCancelable(false)
        dialog.show()

        // Continuous loop until dismiss(): a full turn plus a Y hop
        // (translationY 0 -> -28 -> 0 -> -10 -> 0), both repeating infinitely.
        val rot = ObjectAnimator.ofFloat(face, "rotation", 0f, 360f).apply {
            duration = 650
            repeatCount = ValueAnimator.INFINITE
        }
        val hop = ObjectAnimator.ofFloat(
            face, "translationY",
            0f, -dp(host, 28).toFloat(), 0f, -dp(host, 10).toFloat(), 0f,
        ).apply {
            // This matches the rotation's 650 ms, so one hop cycle lines up with each full turn.
            duration = 650
            repeatCount = ValueAnimator.INFINITE
        }
        anim = AnimatorSet().apply { playTogether(rot, hop); start() }

        face.postDelayed(ticker, 110)
    }

    fun dismiss() {
        // If `show` never ran, `anim` is null and `isShowing` is false, so only `removeCallbacks`
        // does anything.
        anim?.cancel()
        face.removeCallbacks(ticker)
        try {
            // Any exception thrown while closing the dialog is ignored.
            if (dialog.isShowing) dialog.dismiss()
        } catch (_: Exception) {
        }
    }

    companion object {
        const val MIN_MS: Long = 1300

        private val FACES = listOf("⚀", "⚁", "⚂", "⚃", "⚄", "⚅")
    }
}
