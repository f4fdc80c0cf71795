package com.evraria.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.evraria.vpn.stubs.StubApiServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the stub API server on this machine and MainActivity under Robolectric (the app's
 * host), pointed at it by the settings; waits for the first screen, prints its texts and writes a
 * PNG of it. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubApiServer().start()
        System.setProperty("vpn.api.url", server.url)
        System.setProperty("vpn.check.host", "127.0.0.1")
        System.setProperty("vpn.check.port", server.port.toString())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val anyText = hasText("", substring = true)
            compose.waitUntil(20_000) { compose.onAllNodes(anyText).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            println("Screen texts:")
            compose.onAllNodes(anyText, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
                .forEach { println("  " + it.text.replace("\n", " ")) }
            val png = File("target/start-screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $png")
        }
        server.stop()
    }
}
