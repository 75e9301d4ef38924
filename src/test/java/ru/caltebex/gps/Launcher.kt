/*
 * Renders MainActivity in Robolectric's native graphics mode on a fixed 411×891 dp screen and
 * reports what it shows. The rule launches the activity before start() runs; start() then waits
 * for the UI to settle, reads every text from the Compose semantics tree and draws the window's
 * root view into a PNG.
 */
package ru.caltebex.gps

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (tools/start.sh), not a test: Robolectric hosts the app as Android would. It opens
 * MainActivity, prints the texts that the screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits for composition and pending main-thread work, so the texts and the drawing come
        // from one settled frame.
        rule.waitForIdle()
        // The unmerged tree yields each text node on its own. The Text property holds a list of
        // strings, hence flatMap.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
        val screen = rule.activity.window.decorView
        // The bitmap takes the root view's pixel size; ARGB_8888 keeps full colour and alpha.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality of 100
        // has no effect.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + File("target/start.png").absolutePath)
    }
}
