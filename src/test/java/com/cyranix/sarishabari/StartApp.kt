/*
 * Follows the app's launch chain: it starts the activity named by the package's launch intent,
 * draws its decor view into a bitmap and saves it as a numbered PNG, then advances the clock and
 * follows the next started intent, for at most five screens.
 */
package com.cyranix.sarishabari

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host does (README): the manifest's launcher activity, then each screen it
 * opens, with a PNG of every screen under target/screens. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The screens.dir system property overrides the output folder, and mkdirs creates the
        // folder if needed.
        val dir = File(System.getProperty("screens.dir") ?: "target/screens").apply { mkdirs() }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var step = 1
        // The loop stops when a screen starts nothing within the wait, or after step 5, so a chain
        // that loops cannot run forever.
        while (intent != null && step <= 5) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val view = activity.window.decorView
            // createBitmap throws IllegalArgumentException if the decor view has not been laid out
            // and has zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Names files as the step, a dash and the activity's simple name, for example
            // 1-<simple name>.png.
            val file = File(dir, "$step-${screen.simpleName}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen $step: ${screen.simpleName} -> $file")
            // The 3 s wait covers the splash's 2.5 s delay before the next started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(activity).nextStartedActivity
            step++
        }
    }
}
