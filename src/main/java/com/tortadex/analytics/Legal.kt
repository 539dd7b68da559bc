/*
 * Lets a user read legal documents, accept them and withdraw consent, using PlatformClient
 * requests to the legal status, document, accept and consent-withdraw endpoints. legalPending is a
 * suspend check for documents still awaiting acceptance. LegalGate lists the required documents
 * and calls onAccepted only after acceptance succeeds and a new status shows nothing pending.
 * LegalDocsScreen shows the current documents and the acceptance history, and offers consent
 * withdrawal. Both screens render each document with LegalDoc, which fetches the text on first
 * expand and draws it with LegalText; network failures other than cancellation become a message
 * shown in the error colour.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// Есть ли документы, ожидающие принятия; ответ 404 означает «нет».
suspend fun legalPending(client: PlatformClient): Boolean =
    try {
        // A missing pending array counts as zero, so the result is true only when the array has at
        // least one entry.
        val array = (client.request("api/legal/status") as JSONObject).optJSONArray("pending")
        (array?.length() ?: 0) > 0
    } catch (e: RequestFailure) {
        // Any other status is rethrown to the caller, and so are failures of other types,
        // including a response that is not a JSONObject.
        if (e.status != 404) throw e
        false
    }

@Composable
private fun LegalText(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Handles a small line-based markup: each line is trimmed, and blank lines and "# " title
        // lines are dropped before the prefix checks below.
        text.lines()
            .asSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .filterNot { it.startsWith("# ") }  // заголовок документа есть в карточке
            .forEach { line ->
                when {
                    // The "## " prefix is tested before "- ", so each line gets exactly one style.
                    line.startsWith("## ") -> Text(
                        line.removePrefix("## "),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                    // Bold markers are removed rather than rendered, so "- **Term** text" is shown
                    // as "• Term text".
                    line.startsWith("- ") -> Text(
                        "• " + line.removePrefix("- ").replace("**", ""),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    else -> Text(
                        line.replace("**", ""),
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
    }
}

@Composable
private fun LegalDoc(doc: JSONObject, client: PlatformClient) {
    // These values are remembered per card. text stays null until a fetch succeeds, and error
    // holds the message of the last failed fetch.
    var open by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    // Keyed on open, so the text is fetched on the first expand and then kept. Collapsing while a
    // fetch is running cancels it, and a later expand fetches again (clearing an earlier error)
    // because text is still null.
    LaunchedEffect(open) {
        if (open && text == null) {
            error = ""
            try {
                // A document without a "key" field throws here. The general catch turns that into
                // an error message, like a failed request.
                text = (client.request("api/legal/docs/${doc.getString("key")}")
                    as JSONObject).getString("text")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Не загрузилось"
            }
        }
    }
    ZCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // optString yields an empty string for a missing field, so an incomplete document
            // entry renders blank text instead of throwing.
            Text(doc.optString("title"), style = MaterialTheme.typography.titleSmall)
            Text(
                "Редакция ${doc.optString("version")} от ${doc.optString("date")}",
                color = Z.muted,
                fontSize = 12.sp,
            )
            TextButton(onClick = { open = !open }) {
                Text(if (open) "Свернуть текст" else "Читать текст")
            }
            if (open) {
                // An error takes precedence over the text. It stays visible until a later expand
                // clears it when the fetch restarts.
                if (error.isNotBlank()) {
                    Text(error, color = MaterialTheme.colorScheme.error)
                } else if (text != null) {
                    // text is a delegated state property, so the null check above does not
                    // smart-cast it; orEmpty supplies a non-null String.
                    LegalText(text.orEmpty())
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
        }
    }
}

@Composable
fun LegalGate(client: PlatformClient, onAccepted: () -> Unit) {
    // status stays null until the first status response succeeds. attempt is used only as the
    // effect key below.
    var status by remember { mutableStateOf<JSONObject?>(null) }
    var agree by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var attempt by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Each change of attempt cancels any running request and starts a new one. A failed request
    // leaves the previous status in place.
    LaunchedEffect(attempt) {
        try {
            status = client.request("api/legal/status") as JSONObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не загрузилось"
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeading(
            "Условия работы",
            "Перед началом работы прочитайте документы и примите их.",
        )
        // Before a status arrives this is an empty list, which also keeps the submit button
        // disabled.
        val required = (status?.optJSONArray("required") ?: JSONArray()).objects()
        // The progress bar shows only while there is neither a status nor an error.
        if (status == null && error.isBlank()) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        required.forEach { doc ->
            key(doc.optString("key")) {
                LegalDoc(doc, client)
            }
        }
        NoticeZ(
            "Результаты платформы, в том числе ИИ, — вспомогательные: " +
                "проверяйте их по исходным документам. Решения принимаете вы.",
        )
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(checked = agree, onCheckedChange = { agree = it })
            Text(
                "Я прочитал(а) и принимаю условия Публичной оферты и " +
                    "Поручения на обработку персональных данных третьих лиц, " +
                    "даю Согласие на обработку моих персональных данных " +
                    "и подтверждаю, что ознакомлен(а) с Политикой обработки " +
                    "персональных данных.",
                fontSize = 13.sp,
                lineHeight = 18.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
            // Before any status has arrived, retrying re-runs the status request.
            if (status == null) TextButton(onClick = { error = ""; attempt += 1 }) { Text("Повторить") }
        }
        // At least one required document is needed, so a status with an empty required list never
        // enables acceptance.
        val canSubmit = agree && !busy && required.isNotEmpty()
        Button(
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                busy = true
                error = ""
                scope.launch {
                    try {
                        // The keys come from the list currently on screen, so acceptance covers
                        // exactly the documents the user saw.
                        val keys = JSONArray().apply { required.forEach { put(it.optString("key")) } }
                        client.request("api/legal/accept", JSONObject().put("doc_keys", keys))
                        // The checkbox is cleared only after the accept request succeeds. If that
                        // request fails, the tick stays and the user can simply retry.
                        agree = false
                        // Новая попытка перезапрашивает статус в LaunchedEffect.
                        attempt += 1
                        // Вход открывается только когда статус показал пустой pending.
                        val after = client.request("api/legal/status") as JSONObject
                        // A missing pending array gives null, which is not equal to 0, so that
                        // case is treated like changed documents. For example, pending [] calls
                        // onAccepted, while one pending entry shows the new status and asks the
                        // user to tick again.
                        if (after.optJSONArray("pending")?.length() == 0) {
                            onAccepted()
                        } else {
                            status = after
                            error =
                                "Документы изменились во время подтверждения. " +
                                    "Проверьте обновлённую версию и подтвердите её."
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // This catches failures from both the accept request and the follow-up
                        // status request. Once a status is loaded, only this message appears,
                        // without the retry button.
                        error = e.message ?: "Не удалось подтвердить"
                    } finally {
                        // busy is reset on success, failure and cancellation alike, so the button
                        // cannot stay disabled.
                        busy = false
                    }
                }
            },
        ) {
            Text("Подтвердить ознакомление и принять условия")
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
fun LegalDocsScreen(client: PlatformClient, onWithdrawn: () -> Unit) {
    // The status is requested once when the screen enters composition. There is no retry here, so
    // an error leaves only the message.
    var status by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        try {
            status = client.request("api/legal/status") as JSONObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не загрузилось"
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeading(
            "Документы и согласия",
            "Оферта, политика, согласие и поручение — действующие редакции и " +
                "что вы приняли.",
        )
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // Copying status to a local value lets the null check smart-cast it.
        val s = status
        if (s == null) {
            if (error.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            (s.optJSONArray("required") ?: JSONArray()).objects()
                .forEach { doc -> key(doc.optString("key")) { LegalDoc(doc, client) } }
            val history = (s.optJSONArray("history") ?: JSONArray()).objects()
            ZCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Принятые документы", style = MaterialTheme.typography.titleSmall)
                    // With no history, the exempt flag chooses which of the two empty-history
                    // messages appears.
                    if (history.isEmpty()) Text(
                        if (s.optBoolean("exempt")) "Администратору принимать документы не требуется."
                        else "Пока ничего не принято.",
                        color = Z.muted,
                        fontSize = 13.sp,
                    ) else history.forEach { h ->
                        Text(
                            h.optString("title") +
                                " · ред. " + h.optString("doc_version") +
                                " · " + h.optString("accepted").take(16).replace("T", " ") +
                                " UTC" + if (h.isNull("withdrawn")) " · действует" else " · отозван",
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            // Withdrawal is offered only while some history entry for consent_pd has no withdrawn
            // value.
            val consentActive = history.any {
                it.optString("doc_key") == "consent_pd" && it.isNull("withdrawn")
            }
            if (consentActive) {
                Text(
                    "Отзыв согласия на обработку персональных данных закроет " +
                        "доступ к платформе. Отказ от договора — заявлением на " +
                        "support@platform.example.",
                    color = Z.muted,
                    fontSize = 13.sp,
                )
                // Withdrawal takes two steps: the first button only reveals the confirm and cancel
                // pair.
                if (!confirm) {
                    OutlinedButton(onClick = { confirm = true }) {
                        Text("Отозвать согласие на обработку персональных данных")
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            enabled = !busy,
                            onClick = {
                                busy = true
                                scope.launch {
                                    try {
                                        // The request sends an empty JSON object. On failure,
                                        // confirm stays true, so the confirm button remains
                                        // available for another attempt once busy resets.
                                        client.request("api/legal/consent-withdraw", JSONObject())
                                        onWithdrawn()
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        error = e.message ?: "Не удалось отозвать согласие"
                                    } finally {
                                        busy = false
                                    }
                                }
                            },
                        ) { Text("Да, отозвать согласие") }
                        // Cancel returns to the single withdraw button without sending any
                        // request.
                        OutlinedButton(onClick = { confirm = false }) { Text("Отмена") }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}
