package com.tortadex.analytics

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.tortadex.stub.buildCase

/** Steps shared by the case, job and context tests. */
abstract class Steps : AppTest() {
    /** Clicks the first node whose text is exactly [text] (a tab, or a button whose words recur in longer texts). */
    fun first(text: String) {
        waitText(text)
        settle()
        rule.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    fun typeFirst(label: String, value: String) = rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().apply { performScrollTo() }.performTextInput(value)
    /** Taps [button] (a refresh) until [text] shows. */
    fun refreshUntil(button: String, text: String) = rule.waitUntil(20_000) {
        if (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) { click(button); false } else true
    }
    /** A case of boss that the stand-in builds from these files (as its analysis does after an upload). */
    fun built(title: String, files: List<Pair<String, ByteArray>>, previous: String? = null): String =
        synchronized(server.lock) { server.buildCase(server.findUser("boss")!!, title, "evidence", false, files, previous).getString("id") }
}
