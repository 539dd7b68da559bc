/*
 * Renders one finding of a case as a card with severity, status, explanation, next step, sources
 * and its review history. For users with `canReview`, it adds a note field and actions that post a
 * decision or comment to the case's review endpoint. The note and the last unsent payload are kept
 * as a local draft under a hashed key, so text survives failed sends and reopening the card.
 * Editing the note drops the stored payload. A successful send clears the note, the payload and
 * the draft, then hands the server's returned object to `onSaved`.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Maps a review status to its display label. Any other value, including an empty string, gets the
 * "under review" label.
 */
fun findingStatus(status: String): String =
    when (status) {
        "confirmed" -> "Подтверждено"
        "dismissed" -> "Отклонено"
        else -> "На проверке"
    }

/**
 * Parses an ISO-8601 timestamp with offset and shows it in `UserZone.zone`, or in the device zone
 * when that is null. Any parse failure, such as an empty or absent value, returns the fallback
 * text instead of throwing.
 */
fun reviewTime(value: String): String =
    runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(UserZone.zone ?: ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
    }.getOrDefault("Время не указано")

@Composable
fun ReviewHistory(finding: JSONObject) {
    // Keyed on the finding id, so a different finding starts collapsed.
    var expanded by remember(finding.optString("id")) { mutableStateOf(false) }
    val entries = (finding.optJSONArray("review_history") ?: JSONArray()).objects()
    // With no history entries, nothing is drawn, not even the toggle.
    if (entries.isEmpty()) return

    TextButton(onClick = { expanded = !expanded }) {
        Text(
            if (expanded) {
                "Скрыть историю"
            } else {
                "История решений и комментариев (${entries.size})"
            },
        )
    }
    if (expanded) {
        // Shows the last array entry first.
        entries.asReversed().forEach { entry ->
            val label = when (entry.optString("kind")) {
                "comment" -> "Комментарий"
                else -> findingStatus(entry.optString("status"))
            }
            // Comment entries are labelled as comments whatever their status; every other kind
            // uses the status label.
            val time = reviewTime(entry.optString("at"))
            val note = entry.optString("note")
            // org.json's `optString` yields the text "null" for a JSON null, so that literal is
            // treated like a blank name.
            val actor = entry.optString("actor_display")
                .takeIf { it.isNotBlank() && it != "null" }
                .orEmpty()
            Note(
                "$label · $time",
                buildString {
                    // The note is appended even when empty, followed by the actor or a generic
                    // user label on the next line.
                    append(note)
                    append("\n")
                    append(actor.ifBlank { "Пользователь" })
                },
            )
        }
    }
}

@Composable
fun FindingReviewCard(
    case: JSONObject,
    finding: JSONObject,
    client: PlatformClient,
    canReview: Boolean,
    onSaved: (JSONObject) -> Unit,
    onSource: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val store = remember { PrivateStore(context) }
    // Per-user, per-finding key for the locally saved draft.
    val draftKey = remember(case.optString("id"), finding.optString("id"), client.identity) {
        // `getString` throws if either id is missing. The digest is 64 hex characters, so the
        // store key never contains the identity or ids themselves.
        val raw = "${client.identity}|${case.getString("id")}|${finding.getString("id")}"
        "review-" + MessageDigest.getInstance("SHA-256")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
    // The draft is read once per key. `note` and `pending` start from it, so a reopened card
    // restores unsent text and the unsent payload.
    val saved = remember(draftKey) { store.read(draftKey) }
    var note by remember(draftKey) { mutableStateOf(saved?.optString("note").orEmpty()) }
    var pending by remember(draftKey) {
        mutableStateOf<JSONObject?>(saved?.optJSONObject("pending"))
    }
    // Set by `send` and cleared in its `finally`. While true, `review` returns early and every
    // action is disabled.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // With no text and no pending payload, the draft is deleted rather than stored empty.
    // org.json's `put` with a null value removes the key, so a null `pending` is simply absent and
    // reloads as null.
    fun savePending() {
        if (note.isBlank() && pending == null) {
            store.remove(draftKey)
        } else {
            store.save(
                draftKey,
                JSONObject()
                    .put("note", note)
                    .put("pending", pending),
            )
        }
    }

    // Runs the request in the composition's coroutine scope.
    fun send(payload: JSONObject, commentOnly: Boolean) {
        busy = true
        error = ""
        scope.launch {
            try {
                // A response that is not a JSON object throws `ClassCastException` here and is
                // reported like any other failure.
                val updated = client.request("api/cases/${case.getString("id")}/review", payload) as JSONObject
                // Only a successful response clears the draft. On failure, `pending` and the
                // stored draft stay, which is what the retry button resends.
                pending = null
                note = ""
                store.remove(draftKey)
                onSaved(updated)
                message = if (commentOnly) "Комментарий сохранён." else "Решение сохранено."
            } catch (cancel: CancellationException) {
                // Rethrown so that leaving the composition cancels the request without showing it
                // as a save error.
                throw cancel
            } catch (e: Exception) {
                error = e.message
                    ?: "Не удалось сохранить. Текст сохранён на устройстве: повторите отправку после подключения."
            } finally {
                busy = false
            }
        }
    }

    fun review(nextStatus: String, commentOnly: Boolean) {
        if (busy) return
        val cleaned = note.trim()
        // Trimmed length is checked, so "  ok " becomes "ok" (2 characters) and is rejected.
        if (cleaned.length < 3) {
            error = "Введите обоснование или комментарий: минимум 3 символа."
            return
        }
        // An unchanged retry keeps the earlier request (and its request_id).
        val reusedPending = pending?.takeIf {
            it.optString("note") == cleaned &&
                it.optString("status") == nextStatus &&
                it.optBoolean("comment_only") == commentOnly
        }
        // `revision` defaults to 0 when the finding has no `review_revision`; each new payload
        // gets a fresh `request_id`.
        val payload = reusedPending ?: JSONObject()
            .put("finding_id", finding.getString("id"))
            .put("status", nextStatus)
            .put("note", cleaned)
            .put("comment_only", commentOnly)
            .put("revision", finding.optInt("review_revision", 0))
            .put("request_id", UUID.randomUUID().toString())
        // The payload is persisted before the network call, so a failure or process death still
        // leaves a resendable draft.
        pending = payload
        savePending()
        error = ""
        message = ""
        send(payload, commentOnly)
    }

    ZCard(
        modifier = Modifier.fillMaxWidth(),
        accent = severity(finding.optString("severity")).bar,
    ) {
        Column(
            modifier = Modifier.padding(start = 19.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SeverityChip(finding.optString("severity"))
                Badge(findingStatus(finding.optString("review")))
                // The AI badge appears only for origin exactly "ai".
                if (finding.optString("origin") == "ai") Badge("Найдено ИИ")
            }
            Text(
                finding.optString("title").ifBlank { "Замечание" },
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 19.sp, lineHeight = 25.sp),
            )
            // Falls back to `description` when `explanation` is blank.
            Text(
                finding.optString("explanation").ifBlank { finding.optString("description") },
                color = Color(0xFFC1CEE0),
            )
            // Shown only when `action` has real text; the literal "null" is treated as absent.
            finding.optString("action").takeIf { it.isNotBlank() && it != "null" }?.let {
                Text(
                    buildAnnotatedString {
                        pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                        append("Следующий шаг: ")
                        pop()
                        append(it)
                    },
                    color = Color(0xFFC1CEE0),
                )
            }
            if (finding.optString("review_note").isNotBlank()) {
                Note("Обоснование решения", finding.optString("review_note"))
            }
            // True only when a `freshness` object exists and its flag is true. It disables only
            // the confirm button; dismiss, comment and reopen stay available.
            val requiresRecheck = case.optJSONObject("freshness")?.optBoolean("requires_recheck") == true
            if (requiresRecheck) {
                Text(
                    "Источники обновлены. Подтверждение доступно после повторной проверки дела.",
                )
            }
            val contexts = (case.optJSONArray("contexts") ?: JSONArray()).objects()
            // The wording depends only on whether the case has any linked contexts.
            Text(
                if (contexts.isEmpty()) {
                    "Решение сохранится в деле. После связывания дела оно будет доступно в досье."
                } else {
                    "Решение сохранится в деле и связанных досье."
                },
            )
            (finding.optJSONArray("sources") ?: JSONArray()).objects().forEach {
                SourceLink(case, it, onSource)
            }
            ReviewHistory(finding)
            if (canReview) {
                // The buttons need 3 to 2,000 characters after trimming, while the error flag
                // counts raw length. A 2,001-character note ending in a space sets `isError` yet
                // still enables the buttons.
                val trimmed = note.trim()
                val hasText = trimmed.length in 3..2_000
                // Any edit drops the pending payload, so the next action builds a new one with a
                // new `request_id`. The draft is rewritten on every change.
                OutlinedTextField(
                    value = note,
                    onValueChange = {
                        note = it
                        pending = null
                        savePending()
                        message = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text("Обоснование или комментарий") },
                    supportingText = { Text("Не более 2 000 символов") },
                    isError = note.length > 2_000,
                    minLines = 2,
                )
                // Status lines follow the last call: progress while busy, then the error or the
                // success message.
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                if (message.isNotBlank()) Text(message)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = { review("confirmed", false) },
                        enabled = hasText && !busy && !requiresRecheck,
                    ) {
                        Text("Подтвердить")
                    }
                    OutlinedButton(onClick = { review("dismissed", false) }, enabled = hasText && !busy) {
                        Text("Отклонить")
                    }
                }
                // Keeps the finding's current status, defaulting to "open", and only marks the
                // request as comment-only.
                OutlinedButton(
                    onClick = {
                        review(finding.optString("review", "open"), true)
                    },
                    enabled = hasText && !busy,
                ) {
                    Text("Только комментарий")
                }
                // Reopening is offered only when the finding is no longer open.
                if (finding.optString("review", "open") != "open") {
                    TextButton(
                        onClick = { review("open", false) },
                        enabled = hasText && !busy,
                    ) {
                        Text("Вернуть на проверку")
                    }
                }
                // Resends the stored payload unchanged, without the length check in review(). With no
                // stored payload there is nothing to resend.
                TextButton(
                    onClick = { pending?.let { send(it, it.optBoolean("comment_only")) } },
                    enabled = !busy && pending != null,
                ) {
                    Text("Повторить сохранение")
                }
            } else {
                // Non-reviewers see the card read-only, with no note field and no actions.
                Text("Решения принимает эксперт или администратор. Вам доступен просмотр.")
            }
        }
    }
}
