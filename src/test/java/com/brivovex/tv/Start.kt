package com.brivovex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (`./start`): launches the app against the stub server, prints the texts on its
 * first screen and saves a screenshot. Not a test: surefire runs it only when named.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTestBase() {
    @Test
    fun start() {
        val activity = launch().get()
        waitFor("the first screen") { texts(activity).size > 3 }
        settle(1500)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val dir = File("target/start").apply { mkdirs() }
        File(dir, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "screen.txt").writeText(texts(activity).joinToString("\n") + "\n")
    }
}
