package com.tortadex.analytics

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.tortadex.stub.StubServer
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.util.ReflectionHelpers
import org.robolectric.RobolectricTestRunner

/** MainActivity on Robolectric against the stand-in server, which each test starts on a free port. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    open val accounts = listOf("boss:owner:secret", "ann:analyst:secret", "vic:viewer:secret")
    /** Runs before the activity starts, e.g. to leave files in the app's folder. */
    open fun beforeStart() {}

    private val stub = object : ExternalResource() {
        override fun before() {
            // FileProvider keeps its folders per authority in a static cache, which would point at an earlier test's app.
            ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
            server = StubServer(0, Files.createTempDirectory("stub").toFile(), accounts).start()
            beforeStart()
        }
        override fun after() = server.stop()
    }
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stub).around(rule)

    val app get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    fun waitText(text: String, timeout: Long = 20_000) = try {
        rule.waitUntil(timeout) { count(hasText(text, substring = true)) > 0 }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("No \"$text\" on the screen:\n" + rule.onRoot(useUnmergedTree = true).printToString(), timeout)
    }
    /** Waits until no request of the screen is running (no progress bar). */
    fun settle() = rule.waitUntil(20_000) { count(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) == 0 }
    /** Nodes on the screen now; -1 when Compose on Robolectric was caught mid-layout ("called during measure layout"), so a wait asks again. */
    private fun count(matcher: SemanticsMatcher) = try {
        rule.onAllNodes(matcher).fetchSemanticsNodes().size
    } catch (busy: IllegalArgumentException) {
        -1
    }
    fun click(text: String) {
        waitText(text)
        settle()
        rule.onNodeWithText(text, substring = true).apply { runCatching { performScrollTo() } }.performClick()
    }
    fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)

    fun signIn(login: String = "boss", password: String = "secret") {
        type("Адрес сервера", server.address)
        type("Логин", login)
        type("Пароль", password)
        click("Войти")
    }

    /** The stand-in's state, as saved after each change. */
    fun table(name: String): JSONObject = synchronized(server.lock) { JSONObject(server.state.optJSONObject(name)?.toString() ?: "{}") }
}
