package com.ixmevan.moj

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs MainActivity under Robolectric against the stand-in server,
 * lets its first screens run, prints the screen's text and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MojStart : MojTestBase() {
    @Test
    fun start() {
        compose.mainClock.advanceTimeBy(System.getProperty("moj.runMs", "6000").toLong())
        compose.waitForIdle()
        println(compose.onRoot(useUnmergedTree = true).printToString())
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }
}
