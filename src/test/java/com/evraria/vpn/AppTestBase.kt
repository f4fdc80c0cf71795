package com.evraria.vpn

import android.content.Context
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evraria.vpn.api.VpnRepository
import com.evraria.vpn.stubs.ShadowGoBackend
import com.evraria.vpn.stubs.StubApiServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** MainActivity as the host starts it, against the stub API server on this machine. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTestBase {
    // Effects run on the main thread, as on a phone (the test rule's own dispatcher resumes them on
    // OkHttp's threads, where a Toast can't be shown).
    @get:Rule
    val compose = createEmptyComposeRule(kotlinx.coroutines.Dispatchers.Main)

    val server = StubApiServer()
    lateinit var scenario: ActivityScenario<MainActivity>
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        ShadowGoBackend.reset()
        server.start()
        System.setProperty("vpn.api.url", server.url)
        System.setProperty("vpn.check.host", "127.0.0.1")
        System.setProperty("vpn.check.port", server.port.toString())
    }

    @After
    fun stopServer() {
        if (::scenario.isInitialized) scenario.close()
        server.stop()
    }

    /** This phone, registered, so the app opens the main screen. */
    fun knownUser(balance: Int = 100) =
        server.addUser(VpnRepository(context).getDeviceId(), "tester").also { it.balance = balance }

    fun launch(): MainActivity {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return activity()
    }

    fun activity(): MainActivity {
        var current: MainActivity? = null
        scenario.onActivity { current = it }
        return current!!
    }

    /** Time passes on the main looper too (the rule's own wait only sleeps). */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    fun waitText(text: String, substring: Boolean = false) = waitFor {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    fun gone(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()

    fun click(text: String) {
        waitText(text)
        compose.onNodeWithText(text, useUnmergedTree = true).performClick()
    }

    fun clickIcon(description: String) {
        waitFor { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    fun waitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    fun storedStatus() = context.getSharedPreferences("vpn_status", Context.MODE_PRIVATE).getInt("btn_status", 0)
}
