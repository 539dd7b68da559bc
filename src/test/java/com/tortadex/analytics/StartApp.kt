/*
 * Runs one Robolectric test from a command-line main to capture the app's first screen. main
 * passes the output path through a system property, runs StartApp with JUnitCore, and exits with 0
 * or 1 depending on the result. The test waits for Compose to go idle and draws the window's decor
 * view into a bitmap. It writes that bitmap as a PNG and prints every non-blank text in the
 * semantics tree.
 */
package com.tortadex.analytics

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts MainActivity on Robolectric, saves a screenshot of the first screen and prints its texts. */
fun main(args: Array<String>) {
    // The first argument, or target/start-screen.png, is read back by the test through this
    // property.
    System.setProperty("screenshot", args.firstOrNull() ?: "target/start-screen.png")
    val result = JUnitCore.runClasses(StartApp::class.java)
    // JUnitCore.runClasses does not print failures itself, so each stack trace is printed here.
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's measured size, and NATIVE graphics mode lets draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        // Collects Text and EditableText values depth-first from the unmerged tree, so the texts
        // of nested nodes come out one by one.
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) + node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).filter { it.isNotBlank() }.forEach(::println)
    }
}
