/*
 * A Compose editor records an expert's re-review of one earlier-case finding against the matching
 * findings of a newer comparison analysis. Its draft note and any unconfirmed request are kept in
 * PrivateStore under a per-user, per-finding key, and `persist` updates that entry as they change.
 * `begin` opens a dialog where the target and status are chosen, and `send` posts the body with a
 * fresh request_id. The body stays stored as pending until the server replies or the review
 * history shows that request_id. Edit controls appear only when the comparison allows review, but
 * the history is listed regardless.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun ComparisonReviewEditor(comparison: JSONObject, item: JSONObject, client: PlatformClient, onSaved: (JSONObject) -> Unit) {
    val before = item.getJSONObject("before")
    val caseId = comparison.getJSONObject("after").getString("id")
    // The key joins client identity, the new case id and the previous finding id before `cacheId`,
    // so different users or findings never share a stored draft.
    val key = "comparison-review-" + cacheId("${client.identity}|$caseId|${before.getString("id")}")
    val context = LocalContext.current
    val store = remember { PrivateStore(context) }
    // The store is read once per key, and every state holder below is seeded from this snapshot
    // and reset when the key changes.
    val initial = remember(key) { store.read(key) }
    var note by remember(key) { mutableStateOf(initial?.optString("note").orEmpty()) }
    var pending by remember(key) { mutableStateOf(initial?.optJSONObject("pending")) }
    var busy by remember(key) { mutableStateOf(false) }
    var error by remember(key) { mutableStateOf("") }
    var notice by remember(key) { mutableStateOf("") }
    var mode by remember(key) { mutableStateOf("") }
    var status by remember(key) { mutableStateOf("open") }
    var target by remember(key) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val history = item.optJSONArray("review_history")?.objects().orEmpty()
    // A pending request that already appears in the server history needs no resend.
    LaunchedEffect(history.toString()) {
        val requestId = pending?.optString("request_id")
        if (requestId != null && history.any { it.optString("request_id") == requestId }) {
            pending = null; note = ""; store.remove(key)
            notice = "Пересмотр уже сохранён на сервере."
        }
    }
    val showHistory = remember(key) { mutableStateOf(false) }

    // Drops the entry when there is neither a note nor a pending body; otherwise writes both, and
    // a null pending is left out by `put`.
    fun persist() {
        if (note.isBlank() && pending == null) store.remove(key)
        else store.save(key, JSONObject().put("note", note).put("pending", pending))
    }

    // Confirm mode starts from the earlier review status so the old decision is carried forward;
    // change mode starts from "open".
    fun begin(next: String) {
        mode = next
        status = if (next == "confirm") before.optString("review") else "open"
        val candidates = item.optJSONArray("after")?.objects().orEmpty()
        // The target is chosen automatically only when there is exactly one candidate; with zero
        // or several it stays null.
        target = candidates.singleOrNull()?.optString("id")
        error = ""
    }

    // The busy guard blocks a second submission while one is running.
    fun send(body: JSONObject) {
        if (busy) return
        // The body is stored as pending before the network call, so a lost response leaves a
        // resendable body with the same request_id. Clearing mode closes the dialog.
        pending = body; persist(); busy = true; error = ""; notice = ""; mode = ""
        scope.launch {
            try {
                val updated = client.request("api/cases/$caseId/comparison/review", body) as JSONObject
                pending = null; note = ""; store.remove(key)
                onSaved(updated)
                notice = if (updated.optBoolean("replayed")) {
                    "Пересмотр уже был сохранён. Повторная запись не создана."
                } else {
                    "Пересмотр сохранён в новом деле и связанных досье."
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that leaving the composition is not shown as a save
                // error.
                throw failure
            } catch (failure: Exception) {
                // For these statuses pending is cleared while the note is kept, so the retry
                // button disappears and a new review must be started. Other failures keep pending
                // for an identical retry.
                if (failure is RequestFailure && failure.status in listOf(409, 422, 403, 404)) { pending = null; persist() }
                error = failure.message ?: "Ответ не получен. Повторите сохранение: запрос сохранён на устройстве."
            } finally {
                // Runs on every path, including cancellation, so the buttons never stay disabled.
                busy = false
            }
        }
    }

    if (history.isNotEmpty()) {
        TextButton({ showHistory.value = !showHistory.value }) {
            Text(if (showHistory.value) "Скрыть пересмотры" else "История пересмотров (${history.size})")
        }
        // `asReversed` lists the newest review first.
        if (showHistory.value) history.asReversed().forEach { old ->
            val kind = if (old.optString("mode") == "confirm") "Применимость подтверждена" else "Решение изменено"
            Note("$kind · ${findingStatus(old.optString("status"))}",
                "${old.optString("note")}\n${old.optString("actor_display")} · ${reviewTime(old.optString("at"))}")
            // A null target marks a standalone record made when the new analysis had no matching
            // finding.
            Text(if (old.isNull("target_finding_id")) {
                "Отдельная запись: в новом анализе замечание отсутствует."
            } else "Замечание нового анализа: ${old.optString("target_finding_id")}",
                style = MaterialTheme.typography.bodySmall)
        }
    }
    // Without review rights, only the history above is shown and the function returns before any
    // edit controls.
    if (!comparison.optBoolean("can_review")) {
        Text("Пересмотр сохраняет эксперт или администратор.")
        return
    }
    // A stale analysis disables both start buttons, but a pending retry is still offered.
    val stale = comparison.getJSONObject("after").optBoolean("requires_recheck")
    val candidates = item.optJSONArray("after")?.objects().orEmpty()
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    if (notice.isNotBlank()) Text(notice)
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // While a request is pending, the start buttons are hidden and only an exact resend of the
    // stored body is possible.
    if (pending != null) {
        Text("Отправка не подтверждена. Повтор использует тот же запрос и не создаёт дубликат.")
        Button({ pending?.let { send(it) } }, enabled = !busy) { Text("Повторить сохранение") }
    } else {
        if (stale) Text("Источники нового анализа обновлены. Сначала повторите анализ.", color = MaterialTheme.colorScheme.error)
        Text("Прежнее дело остаётся неизменным. Решение будет записано в новый анализ с вашим именем и датой.",
            style = MaterialTheme.typography.bodySmall)
        // Confirm requires a settled earlier decision, because confirm mode copies that status
        // into the new record.
        val reviewed = before.optString("review") in listOf("confirmed", "dismissed")
        OutlinedButton({ begin("confirm") }, enabled = !busy && !stale && reviewed) { Text("Подтвердить применимость") }
        OutlinedButton({ begin("change") }, enabled = !busy && !stale) { Text("Пересмотреть решение") }
        if (note.isNotBlank()) Text("Черновик комментария сохранён на устройстве.", style = MaterialTheme.typography.bodySmall)
    }

    if (mode.isNotBlank()) {
        // The trimmed note must be 3 to 2000 characters long. A target is required only when
        // candidates exist: with two candidates and none picked the button stays disabled, while
        // with zero candidates a null target is allowed. The confirm button builds a new UUID on
        // each press.
        val ready = note.trim().length in 3..2000 && (candidates.isEmpty() || target != null) && !busy
        // Dismissal is ignored while a send is running.
        AlertDialog(onDismissRequest = { if (!busy) mode = "" }, title = {
            Text(if (mode == "confirm") "Подтвердить применимость?" else "Пересмотреть решение")
        }, text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Прежнее решение: ${findingStatus(before.optString("review"))}")
                when {
                    // With no candidates, the body's target_finding_id is sent as JSON null.
                    candidates.isEmpty() -> Text("В новом анализе замечание отсутствует. Сохранится отдельная запись пересмотра; новое замечание создаваться не будет.")
                    candidates.size == 1 -> Text("Новое замечание: ${candidates[0].optString("title")}")
                    else -> {
                        Text("Соответствие неоднозначно. Выберите новое замечание после сверки:")
                        candidates.forEach { candidate ->
                            TextButton({ target = candidate.getString("id") }) {
                                Text("${if (target == candidate.optString("id")) "Выбрано: " else "Выбрать: "}${candidate.optString("title")} · ${candidate.optString("id")}")
                            }
                        }
                    }
                }
                // Only change mode lets the status be picked; confirm mode shows the status fixed
                // by `begin`.
                if (mode == "change") {
                    listOf("confirmed" to "Подтверждено", "dismissed" to "Отклонено", "open" to "На проверке")
                        .forEach { (value, label) ->
                            TextButton({ status = value }) {
                                Text("${if (status == value) "Выбрано: " else "Выбрать: "}$label")
                            }
                        }
                } else {
                    Text("Новое решение: ${findingStatus(status)}")
                }
                Text("Уже принятое решение нового замечания также останется в истории.")
                // Every keystroke persists the draft, so the note is saved to the device even if
                // the dialog is never confirmed.
                OutlinedTextField(note, {
                    note = it; persist()
                }, modifier = Modifier.fillMaxWidth(), label = { Text("Обоснование") },
                    supportingText = { Text("От 3 до 2000 символов") },
                    isError = note.length > 2000, minLines = 2)
            }
        }, confirmButton = {
            TextButton(onClick = {
                send(JSONObject()
                    .put("previous_finding_id", before.getString("id"))
                    .put("target_finding_id", target ?: JSONObject.NULL)
                    .put("mode", mode).put("status", status).put("note", note.trim())
                    .put("comparison_token", comparison.getString("comparison_token"))
                    .put("request_id", UUID.randomUUID().toString()))
            }, enabled = ready) { Text("Подтвердить запись") }
        }, dismissButton = {
            TextButton({ mode = "" }) { Text("Отмена") }
        })
    }
}
