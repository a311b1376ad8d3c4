/*
 * Runs the app once without assertions of its own: it fails only if start-up, drawing or writing
 * the PNG throws, and otherwise leaves printed output and an image.
 */
package com.zenmevik.explorer

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The example that starts the app on Robolectric (the host): `mvn -q test -Dtest=StartApp`. It launches the launcher
 * activity, follows the activity it starts, prints the title and the rows shown and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val main = AppDriver.start()
        println("title: ${main.toolbar.title}")
        AppDriver.rows(main).forEach { println("row: $it") }
        // The bitmap has a fixed size, not the window's size. NATIVE graphics mode makes the decor
        // view really paint into it, and target/ must already exist under the working directory or
        // opening the stream throws.
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        main.window.decorView.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
