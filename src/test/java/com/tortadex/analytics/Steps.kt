package com.tortadex.analytics

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.tortadex.stub.buildCase
import org.json.JSONArray
import org.json.JSONObject

/** Steps shared by the case, job and context tests. */
abstract class Steps : AppTest() {
    /** Clicks the first button or tab whose text is exactly [text] (where the words recur in longer texts or headings). */
    fun first(text: String) {
        waitText(text)
        settle()
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }
    /** Types into the first field labelled [label], once it is shown. */
    fun typeFirst(label: String, value: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().apply { runCatching { performScrollTo() } }.performTextInput(value)
    }
    /** Taps [button] (a refresh) until [text] shows. */
    fun refreshUntil(button: String, text: String) = rule.waitUntil(20_000) {
        if (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) { click(button); false } else true
    }
    /** A case of boss that the stand-in builds from these files (as its analysis does after an upload). */
    fun built(title: String, files: List<Pair<String, ByteArray>>, previous: String? = null): String =
        synchronized(server.lock) { server.buildCase(server.findUser("boss")!!, title, "evidence", false, files, previous).getString("id") }
    /** Company co-1 "ООО Вектор" with project pr-1 "Кредит 2026" and its dossier do-1 "Кредитный комитет", all of boss. */
    fun seedContext() = synchronized(server.lock) {
        val owner = server.findUser("boss")!!.getString("id")
        server.table("companies").put("co-1", JSONObject().put("id", "co-1").put("name", "ООО Вектор").put("registration", "").put("owner_id", owner))
        server.table("projects").put("pr-1", JSONObject().put("id", "pr-1").put("name", "Кредит 2026").put("company_id", "co-1").put("description", "").put("owner_id", owner))
        server.table("dossiers").put("do-1", JSONObject().put("id", "do-1").put("name", "Кредитный комитет").put("project_id", "pr-1").put("case_ids", JSONArray()).put("owner_id", owner))
    }
}
