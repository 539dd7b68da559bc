/*
 * Renders the approval screen for one version of a dossier report: it loads the approval record
 * from one endpoint and posts actions back to the same endpoint. The comment draft and any request
 * not yet confirmed by the server are kept in PrivateStore under a hashed key. When the same
 * action and text are retried, send reuses that stored request body, so the request_id does not
 * change. A LaunchedEffect keyed on reload fetches the record, and the refresh button increments
 * reload. The two top-level functions map status and action codes to the labels shown on screen.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any status not listed falls through to the draft label, including an empty string, which is what
 * optString returns for a missing field.
 */
fun approvalStatus(status: String) = when (status) {
    "pending" -> "На согласовании"
    "agreed" -> "Согласовано"
    "approved" -> "Утверждено"
    "changes_requested" -> "На доработке"
    "not_applicable" -> "Архивная копия"
    else -> "Черновик"
}

/**
 * Any action not listed gets the save-comment label, and the button row relies on this for the
 * "comment" action.
 */
fun approvalAction(action: String) = when (action) {
    "submit" -> "Отправить на согласование"
    "return" -> "Вернуть на доработку"
    "agree" -> "Согласовать"
    "approve" -> "Утвердить"
    else -> "Сохранить комментарий"
}

@Composable
internal fun ReportApproval(data: JSONObject, client: PlatformClient) {
    // getString and getInt throw if dossier_id or version is missing, so data must contain both.
    val dossierId = data.getString("dossier_id")
    val version = data.getInt("version")
    val endpoint = "api/dossiers/$dossierId/reports/$version/approval"
    val context = LocalContext.current
    val store = remember { PrivateStore(context) }
    val scope = rememberCoroutineScope()
    // Local draft key, unique per user, dossier and report version
    val keyItem = remember {
        // The key combines identity, dossier and version, so each user has a separate draft for
        // each report version; the hex digest is 64 characters, giving a 73-character key.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("${client.identity}|$dossierId|$version".toByteArray())
        "approval-" + bytes.joinToString("") { "%02x".format(it) }
    }
    // The store is read once, and the comment and pending request are restored from that result.
    val saved = remember { store.read(keyItem) }
    var comment by remember { mutableStateOf(saved?.optString("note") ?: "") }
    // pending is non-null from the moment an action is sent until the server confirms it, and it
    // stays set after a failed send.
    var pending by remember { mutableStateOf(saved?.optJSONObject("pending")) }
    var approval by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }

    // Nothing is kept when the comment is blank and nothing is pending; org.json drops the
    // "pending" key when its value is null.
    fun cache() {
        if (comment.isBlank() && pending == null) store.remove(keyItem)
        else store.save(keyItem, JSONObject().put("note", comment).put("pending", pending))
    }

    fun send(action: String) {
        // approval must be loaded first, because a new request body takes its revision from it.
        if (busy || approval == null) return
        val text = comment.trim()
        // The check uses the trimmed text, so "  ok  " counts as 2 characters and is rejected.
        if (text.length !in 3..2000) {
            error = "Введите комментарий от 3 до 2000 символов."
            return
        }
        // Reuse the pending request (and its request_id) when retrying the same action and text
        val body = pending?.takeIf {
            it.optString("action") == action && it.optString("comment") == text
        } ?: JSONObject().put("action", action).put("comment", text)
            .put("revision", approval!!.getInt("revision")).put("request_id", UUID.randomUUID().toString())
        // The body is stored before the coroutine starts, so it is still on the device if the
        // request fails.
        pending = body
        cache()
        busy = true; error = ""; message = ""
        scope.launch {
            try {
                // The response replaces the whole record, which refreshes the status, history and
                // action buttons; a response that is not a JSONObject fails the cast and is
                // handled as an error.
                approval = client.request(endpoint, body) as JSONObject
                comment = ""; pending = null; store.remove(keyItem)
                message = "Действие сохранено."
            } catch (cause: CancellationException) { throw cause }
            catch (cause: Exception) {
                // pending is left in place here, so pressing the same button again with unchanged
                // text resends the same request_id.
                error = (cause.message ?: "Не удалось сохранить") +
                    " Текст сохранён на устройстве."
            } finally { busy = false }
        }
    }

    // Runs on first composition and again on every change to reload; cancellation is rethrown so
    // leaving the screen does not show an error.
    LaunchedEffect(reload) {
        busy = true; error = ""
        try { approval = client.request(endpoint) as JSONObject }
        catch (cause: CancellationException) { throw cause }
        catch (cause: Exception) {
            error = cause.message ?: "Не удалось загрузить согласование"
        } finally { busy = false }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        PageHeading("Согласование отчёта",
            "Решение относится к этой версии PDF. Новые версии проходят согласование отдельно.",
            "TORTADEX / ВЕРСИЯ $version")
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (message.isNotBlank()) Text(message)
        // Refresh keeps the comment but drops the pending body, so the next send builds a new
        // request using the reloaded revision.
        TextButton({ pending = null; cache(); reload++ }, enabled = !busy) { Text("Обновить") }
        approval?.let { report ->
            if (report.optString("dossier_name").isNotBlank()) {
                Text(report.getString("dossier_name"), style = MaterialTheme.typography.titleMedium)
            }
            val status = report.optString("status")
            Badge("Статус: ${approvalStatus(status)}")
            // The approver block appears only when approved_at is present and not null; any role
            // other than admin is shown as expert.
            if (!report.isNull("approved_at")) Note("Утверждение",
                "${report.optString("approved_by")} · " +
                    "${reviewTime(report.optString("approved_at"))}\n" +
                    if (report.optString("approved_role") == "admin") "Администратор" else "Эксперт")
            // not_applicable takes precedence; otherwise the warning appears when the version is
            // not current or needs a recheck.
            if (report.optString("status") == "not_applicable")
                Text("У этой копии нет снимка решений. Для согласования сформируйте новую версию.")
            else if (!(report.optBoolean("is_current") && !report.optBoolean("requires_recheck")))
                Text("Данные или источники досье изменились. Прежнее решение сохраняется; " +
                    "для нового утверждения нужна актуальная версия.")
            // A missing can_actions field counts as empty, which hides the comment editor and the
            // action buttons.
            val actions = report.optJSONArray("can_actions") ?: JSONArray()
            val available = (0 until actions.length()).map { actions.getString(it) }
            if (available.isNotEmpty()) {
                OutlinedTextField(
                    comment,
                    {
                        // Any edit clears pending, so changed text is never sent under an old
                        // request_id; the draft is saved on every keystroke.
                        comment = it; pending = null; cache()
                        message = ""
                    },
                    Modifier.fillMaxWidth(), enabled = !busy,
                    label = { Text("Комментарий") },
                    supportingText = {
                        Text("Для согласования, отклонения и возврата укажите причину; " +
                            "для утверждения — краткое обоснование. " +
                            "Комментарий попадёт в журнал проверок.")
                    },
                    isError = comment.length > 2000,
                    minLines = 2
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Uses the same trimmed 3..2000 rule as send. isError above checks the
                    // untrimmed length and only flags text over 2000.
                    val ready = !busy && comment.trim().length in 3..2000
                    // The "comment" action is taken out of this loop so it is drawn as an outlined
                    // button after the others.
                    available.filterNot { it == "comment" }.forEach {
                        Button({ send(it) }, enabled = ready) { Text(approvalAction(it)) }
                    }
                    if ("comment" in available) {
                        OutlinedButton({ send("comment") }, enabled = ready) {
                            Text(approvalAction("comment"))
                        }
                    }
                }
            } else if (report.optString("status") != "not_applicable")
                // This message appears only for an applicable record that offers no actions.
                Text("Изменение согласования недоступно для вашей роли или текущего статуса.")
            SectionTitle("История согласования")
            // Events are listed in reverse of the array's order.
            val events = (report.optJSONArray("events") ?: JSONArray()).objects()
            if (events.isEmpty()) Text("Действий согласования пока нет.")
            events.asReversed().forEach { item ->
                val title = if (item.optString("action") == "comment") "Комментарий"
                    else approvalStatus(item.optString("to_status"))
                Note(title, listOf(
                    item.optString("comment"),
                    item.optString("actor_display") + " · " +
                        reviewTime(item.optString("created")),
                    when (item.optString("actor_role")) {
                        "admin" -> "Администратор"
                        "expert" -> "Эксперт"
                        else -> "Аналитик"
                    }
                ).joinToString("\n"))
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
