/*
 * Renders server-side AI analysis of a case and of a dossier as Compose cards, reading JSON state
 * from PlatformClient and polling it while any run is queued or running. aiState drives the
 * case-level polling and reports a finished "auto" run through a callback, which AiOverview uses
 * to refetch the whole case. AiOverview, AiActions and AiDossier start runs by sending a request
 * with an empty JSON body, then bump a reload counter so their polling effect restarts. A failed
 * start is stored through notice in one shared state that every composed AiNotice shows and clears
 * after five seconds.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Серверный ИИ-разбор: обзор дела, действия claim/questions, найденные факты и сводка по досье.

fun aiTimes(value: Any) = JSONObject(Regex("⟦t:([^⟧]+)⟧").replace(value.toString()) { reviewTime(it.groupValues[1]) })

/**
 * A run counts as active only when its status is "queued" or "running". A null run, "done",
 * "failed" or any other status counts as inactive, and that is what lets the polling loops stop.
 */
private fun active(run: JSONObject?) = run != null && run.optString("status") in setOf("queued", "running")
/**
 * Returns the first entry in state.kinds whose "kind" equals name. It returns null when the array
 * is missing or has no such entry.
 */
private fun kind(state: JSONObject, name: String) = (state.optJSONArray("kinds") ?: JSONArray()).objects().firstOrNull { it.optString("kind") == name }
/**
 * A null array gives an empty list. The !! is only reached when the length is above zero, so the
 * receiver is non-null at that point.
 */
private fun JSONArray?.strings(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.optString(it) }

/** Опрашивает состояние ИИ по делу; пока хоть один run активен — раз в 5с. */
@Composable
private fun aiState(cid: String, client: PlatformClient, reload: Int, onFinished: () -> Unit): Pair<JSONObject?, String> {
    // Both states are keyed by cid, so switching to another case starts from no data and no error.
    var data by remember(cid) { mutableStateOf<JSONObject?>(null) }
    var error by remember(cid) { mutableStateOf("") }
    // The loop is restarted whenever reload changes. After a start request the previous loop may
    // already have ended because nothing was active, so bumping reload is what resumes polling.
    LaunchedEffect(cid, reload) {
        var wasRunning = false
        while (true) {
            // A successful fetch clears the error. A failed fetch keeps the last good data and
            // only sets the message.
            try { data = aiTimes(client.request("api/cases/$cid/ai")); error = "" }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = e.message ?: "Не удалось получить состояние ИИ" }
            // wasRunning lives only inside this effect run. For example, poll 1 sees "running" and
            // sets it true, then poll 2 sees "done" and onFinished fires. If the very first poll
            // already sees "done", nothing fires.
            val auto = data?.let { kind(it, "auto") }?.optJSONObject("run")
            // авто-разбор только что успешно завершился — сообщить вызывающему
            if (wasRunning && !active(auto) && auto?.optString("status") == "done") onFinished()
            wasRunning = active(auto)
            // If no fetch has succeeded yet, data is null and the empty array makes all() true.
            // The loop then ends after a single failed attempt, until reload or cid changes.
            if ((data?.optJSONArray("kinds") ?: JSONArray()).objects().all { !active(it.optJSONObject("run")) }) break
            delay(5_000)
        }
    }
    return data to error
}

/**
 * Shows the case's "auto" AI run: its progress or failure, the stored result.ai summary, economics
 * and counts, plus a button to start or refresh the run. The rendered analysis comes from the case
 * object; the polled state only decides the progress display, visibility and the button.
 */
@Composable
fun AiOverview(case: JSONObject, client: PlatformClient, onSource: (JSONObject) -> Unit, onCaseUpdated: (JSONObject) -> Unit) {
    val cid = case.getString("id")
    var reload by remember(cid) { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // When the auto run finishes, the callback fetches the full case again and hands it to
    // onCaseUpdated. This is how the newly stored result.ai and findings reach this card.
    val (data, aiError) = aiState(cid, client, reload) { scope.launch { onCaseUpdated(client.request("api/cases/$cid") as JSONObject) } }
    val result = case.optJSONObject("result"); val ai = result?.optJSONObject("ai")
    // Nothing is drawn until the first successful AI state fetch.
    val state = data ?: return
    // The card stays visible when AI is disabled but an earlier result is stored on the case.
    if (!state.optBoolean("enabled") && ai == null) return

    val auto = kind(state, "auto")?.optJSONObject("run")

    ZCard(Modifier.fillMaxWidth(), background = Z.hero, border = Z.heroBorder) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Eyebrow("ИИ на сервере KALVENTA")
            if (aiError.isNotBlank()) Text(aiError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            AiNotice()
            // A blank progress string falls back to "в очереди".
            if (active(auto)) { Text("ИИ читает документы и сверяет их: ${auto?.optString("progress").orEmpty().ifBlank { "в очереди" }}. Замечания правил уже доступны; найденное ИИ добавится к ним.", fontSize = 14.sp); LinearProgressIndicator(Modifier.fillMaxWidth()) }
            else if (auto?.optString("status") == "failed") NoticeZ("Разбор ИИ не выполнен: " + auto.optString("error"), true)
            if (ai != null) {
                val summary = ai.optJSONObject("summary") ?: JSONObject()
                val text = summary.optString("summary"); if (text.isNotBlank()) { Text("Резюме дела", style = MaterialTheme.typography.titleMedium); Text(text, fontSize = 14.sp, lineHeight = 20.sp) }
                // Each risk's file names, if any, are appended in parentheses after its text.
                val risks = (summary.optJSONArray("risks") ?: JSONArray()).objects(); if (risks.isNotEmpty()) { Text("Главные риски", style = MaterialTheme.typography.titleSmall); risks.forEach { item -> val files = item.optJSONArray("files").strings(); Text("• ${item.optString("text")}" + if (files.isEmpty()) "" else " (" + files.joinToString(", ") + ")", fontSize = 14.sp) } }
                val checks = summary.optJSONArray("first_checks").strings(); if (checks.isNotEmpty()) { Text("Проверить в первую очередь", style = MaterialTheme.typography.titleSmall); checks.forEachIndexed { index, value -> Text("${index + 1}. $value", fontSize = 14.sp) } }
                ai.optJSONObject("economics")?.let { economics ->
                    Text("Разбор модели", style = MaterialTheme.typography.titleMedium); Text(economics.optString("assessment"), fontSize = 14.sp, lineHeight = 20.sp)
                    listOf("risks" to "Риски", "questions" to "Вопросы кредитному аналитику").forEach { (key, label) -> val values = economics.optJSONArray(key).strings(); if (values.isNotEmpty()) { Text(label, style = MaterialTheme.typography.titleSmall); values.forEachIndexed { index, value -> Text("${index + 1}. $value", fontSize = 14.sp) } } }
                }
                // Сводка прогона: факты из документов, замечания ИИ и отброшенное без подтверждения цитатой.
                val findings = (result?.optJSONArray("findings") ?: JSONArray()).objects()
                // Counts the case findings whose origin is "ai", so findings from other origins
                // are left out.
                val aiFindings = findings.count { it.optString("origin") == "ai" }
                val rejected = ai.optJSONObject("rejected") ?: JSONObject()
                // Parts are joined with " · ". The facts part and the rejected part drop out at
                // zero, while the AI findings part always appears. Example: 3 facts, 2 AI
                // findings, 1 rejected fact and 1 rejected contradiction give three parts, the
                // last reading "отброшено без подтверждения цитатой: 2".
                Text(listOfNotNull(
                    ai.optJSONArray("facts")?.length()?.takeIf { it > 0 }?.let { "Фактов из документов: $it (вкладка «Факты»)" },
                    "Замечаний от ИИ: " + aiFindings,
                    (rejected.optInt("facts") + rejected.optInt("contradictions")).takeIf { it > 0 }?.let { "отброшено без подтверждения цитатой: $it" },
                ).joinToString(" · "), color = Z.muted, fontSize = 12.sp)
                Text(ai.optString("disclaimer"), color = Z.muted2, fontSize = 11.sp, lineHeight = 15.sp)
            } else if (!active(auto) && state.optBoolean("enabled")) Text("Это дело ещё не разбиралось ИИ.", color = Z.muted, fontSize = 13.sp)
            // The button appears only when AI is enabled, the user can run it, and the auto run is
            // not active.
            if (state.optBoolean("enabled") && state.optBoolean("can_run") && !active(auto)) {
                // busy disables the button until the request returns. Cancellation is rethrown so
                // that leaving the screen is not shown as a failure. reload++ restarts aiState's
                // polling so progress shows up.
                OutlinedButton(onClick = { busy = true; scope.launch { try { client.request("api/cases/${cid.pathSegment()}/ai", body = JSONObject()); reload++ } catch (error: CancellationException) { throw error } catch (error: Exception) { notice(error.message ?: "Не удалось запустить ИИ") } finally { busy = false } } }, enabled = !busy) { Text(if (ai != null) "Обновить разбор ИИ" else "Разобрать с ИИ") }
            }
        }
    }
}

/**
 * Shows the "claim" and "questions" AI kinds: one start button per kind, each kind's progress or
 * failure, and each finished result.
 */
@Composable
fun AiActions(case: JSONObject, client: PlatformClient) {
    val cid = case.getString("id")
    var reload by remember(cid) { mutableStateOf(0) }; val scope = rememberCoroutineScope(); var busy by remember { mutableStateOf(false) }
    // The empty callback means a finished claim or questions run triggers no refetch here; results
    // are read straight from the polled state.
    val data = aiState(cid, client, reload) { }.first ?: return
    val kinds = (data.optJSONArray("kinds") ?: JSONArray()).objects().filter { it.optString("kind") in setOf("claim", "questions") }
    if (kinds.isEmpty()) return
    // With AI disabled, the section still shows if either kind has a stored result.
    if (!data.optBoolean("enabled") && kinds.all { it.optJSONObject("run")?.optJSONObject("result") == null }) return
    if (data.optBoolean("enabled") && data.optBoolean("can_run")) {
        // busy is shared by both buttons, so starting one disables both until its request returns.
        // Each button is also disabled while its own run is active. Its label depends on whether
        // that kind already has a run.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { kinds.forEach { item -> val run = item.optJSONObject("run"); OutlinedButton(onClick = { busy = true; scope.launch { try { client.request("api/cases/${cid.pathSegment()}/ai/${item.optString("kind").pathSegment()}", body = JSONObject()); reload++ } catch (error: CancellationException) { throw error } catch (error: Exception) { notice(error.message ?: "ИИ не запущен") } finally { busy = false } } }, enabled = !busy && !active(run)) { Text(if (item.optString("kind") == "claim") { if (run != null) "Обновить претензию" else "Проект претензии" } else { if (run != null) "Обновить вопросы" else "Вопросы эксперту" }, fontSize = 13.sp) } } }
    }
    AiNotice()
    // Read once during composition so the copy button's click handler can use it.
    val clip = LocalClipboardManager.current
    for (item in kinds) {
        val run = item.optJSONObject("run"); val resultObj = run?.optJSONObject("result")
        // The progress line is shown while the run is active; the previous result, if any, is
        // still drawn below it.
        if (active(run)) Text("${item.optString("title")}: ${run?.optString("progress").orEmpty().ifBlank { "в очереди" }}…", color = Z.muted, fontSize = 13.sp)
        if (run?.optString("status") == "failed") NoticeZ("${item.optString("title")}: ${run.optString("error")}", true)
        if (resultObj != null) {
            ZCard(Modifier.fillMaxWidth(), accent = Z.blueLight) { Column(Modifier.padding(start = 17.dp, top = 14.dp, end = 14.dp, bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The finish time goes through reviewTime, the same formatter aiTimes applies to
                // time markers.
                Row(verticalAlignment = Alignment.Top) { Badge("ИИ"); Spacer(Modifier.width(8.dp)); Text(reviewTime(run?.optString("finished").orEmpty()), color = Z.muted2, fontSize = 12.sp) }
                if (item.optString("kind") == "claim") {
                    // A claim with blank text shows only its note.
                    if (resultObj.optString("text").isBlank()) Text(resultObj.optString("note"), color = Z.muted)
                    else {
                        Text(resultObj.optString("title"), style = MaterialTheme.typography.titleMedium); NoticeZ(resultObj.optString("note"), true)
                        SelectionContainer { Text(resultObj.optString("text"), fontSize = 14.sp, lineHeight = 20.sp) }
                        OutlinedButton(onClick = { clip.setText(AnnotatedString(resultObj.optString("text"))) }, content = { Text("Скопировать текст") })
                    }
                } else {
                    // Each question is numbered from 1. Its "why" line is shown only when
                    // non-blank.
                    Text("Вопросы эксперту", style = MaterialTheme.typography.titleMedium)
                    (resultObj.optJSONArray("questions") ?: JSONArray()).objects().forEachIndexed { index, question -> Text("${index + 1}. ${question.optString("question")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold); question.optString("why").takeIf(String::isNotBlank)?.let { Text(it, color = Z.muted, fontSize = 13.sp) } }
                }
            } }
        }
    }
}

/**
 * Находки ИИ, вытащенные из документов (ai.facts), каждая с цитатой и ссылкой на источник.
 */
@Composable
fun AiFacts(case: JSONObject, onSource: (JSONObject) -> Unit) {
    // Facts are read from the case's stored result, not from polled AI state, so they change only
    // when the case object is replaced.
    val facts = (case.optJSONObject("result")?.optJSONObject("ai")?.optJSONArray("facts") ?: JSONArray()).objects()
    if (facts.isEmpty()) return
    SectionTitle("Найдено ИИ в документах", facts.size.toString())
    facts.forEach { fact ->
        ZCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(fact.optString("label"), style = MaterialTheme.typography.titleSmall)
                // Значение, дата и сумма — одной строкой через « · », пустые пропускаются.
                val value = fact.optString("value").ifBlank { null }
                val date = fact.optString("date").ifBlank { null }
                // "%,.0f" rounds to whole units and groups thousands by the default locale. Where
                // the separator is a comma, 1234567.8 becomes "1,234,568" and then "1 234 568".
                val amount = if (fact.isNull("amount")) null else "%,.0f".format(fact.optDouble("amount")).replace(',', ' ')
                Text(listOfNotNull(value, date, amount).joinToString(" · "), fontSize = 14.sp)
                Text("«${fact.optString("quote")}»", color = Z.muted, fontSize = 13.sp)
                // Строку и страницу передаём, только если они есть у факта.
                SourceLink(case, JSONObject().put("file", fact.optString("file")).put("quote", fact.optString("quote")).apply {
                    // has() checks presence only, and optInt turns a non-numeric value into 0.
                    if (fact.has("line")) put("line", fact.optInt("line"))
                    if (fact.has("page")) put("page", fact.optInt("page"))
                }, onSource)
            }
        }
    }
}

/**
 * Shows the dossier-wide AI summary: one run, polled by its own loop, with cross-case links that
 * navigate through onCase.
 */
@Composable
fun AiDossier(dossier: JSONObject, client: PlatformClient, onCase: (String) -> Unit) {
    // Renders nothing when the dossier object is absent.
    val dossierId = dossier.optJSONObject("dossier")?.optString("id") ?: return
    var data by remember(dossierId) { mutableStateOf<JSONObject?>(null) }; var reload by remember(dossierId) { mutableStateOf(0) }; var busy by remember { mutableStateOf(false) }; val scope = rememberCoroutineScope()
    // Fetch errors are swallowed, so this card never shows a load error. The loop ends as soon as
    // the single run is not active, which includes a failed first fetch leaving data null.
    LaunchedEffect(dossierId, reload) { while (true) { try { data = aiTimes(client.request("api/dossiers/$dossierId/ai")) } catch (error: CancellationException) { throw error } catch (_: Exception) {}; val run = data?.optJSONObject("run"); if (!active(run)) return@LaunchedEffect; delay(5_000) } }
    // As on the case card, a stored result keeps the card visible when AI is disabled.
    val state = data ?: return; val result = state.optJSONObject("result"); val run = state.optJSONObject("run"); if (!state.optBoolean("enabled") && result == null) return
    ZCard(Modifier.fillMaxWidth(), background = Z.hero, border = Z.heroBorder) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow("ИИ · все дела досье")
        AiNotice()
        if (active(run)) { Text("ИИ сводит дела досье: ${run?.optString("progress").orEmpty().ifBlank { "в очереди" }}.", fontSize = 14.sp); LinearProgressIndicator(Modifier.fillMaxWidth()) }
        else if (run?.optString("status") == "failed") NoticeZ("Сводный разбор не выполнен: " + run.optString("error"), true)
        if (result != null) {
            result.optString("note").takeIf(String::isNotBlank)?.let { Text(it, color = Z.muted) }
            result.optString("summary").takeIf(String::isNotBlank)?.let { Text("Сводка по досье", style = MaterialTheme.typography.titleMedium); Text(it, fontSize = 14.sp, lineHeight = 20.sp) }
            val relations = (result.optJSONArray("cross_case") ?: JSONArray()).objects(); if (relations.isNotEmpty()) Text("Связи и расхождения между делами", style = MaterialTheme.typography.titleSmall)
            // References are grouped by case_id, and each must carry it because getString throws
            // otherwise. One button per case shows the first ref's case_title plus its finding
            // ids. With no ids, only the title appears; with one, "· замечание" and the id; with
            // two or more, "· замечания" and the ids joined by commas.
            relations.forEach { item -> Text(item.optString("title"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Text(item.optString("explanation"), color = Z.muted, fontSize = 13.sp); val refs = (item.optJSONArray("refs") ?: JSONArray()).objects(); refs.groupBy { it.getString("case_id") }.forEach { (caseId, values) -> val ids = values.filter { it.has("finding_id") }.map { it.optString("finding_id") }; TextButton(onClick = { onCase(caseId) }) { Text(values.first().optString("case_title") + when (ids.size) { 0 -> ""; 1 -> " · замечание " + ids[0]; else -> " · замечания " + ids.joinToString(", ") }, fontSize = 12.sp) } } }
            val risks = (result.optJSONArray("risks") ?: JSONArray()).objects(); if (risks.isNotEmpty()) { Text("Риски", style = MaterialTheme.typography.titleSmall); risks.forEach { risk -> Text("• ${risk.optString("text")}", fontSize = 14.sp) } }
            result.optJSONArray("first_checks").strings().takeIf { it.isNotEmpty() }?.let { checks -> Text("Проверить в первую очередь", style = MaterialTheme.typography.titleSmall); checks.forEachIndexed { index, check -> Text("${index + 1}. $check", fontSize = 14.sp) } }
            // The counts line appears only when cases is above zero. The truncated flag adds a
            // note that some findings were left out of the analysis.
            if (result.optInt("cases") > 0) Text("Дел: " + result.optInt("cases") + " · замечаний: " + result.optInt("findings") + " · без решения: " + result.optInt("open") + if (result.optBoolean("truncated")) " · часть замечаний не вошла в разбор" else "", color = Z.muted, fontSize = 12.sp)
            Text(result.optString("disclaimer"), color = Z.muted2, fontSize = 11.sp, lineHeight = 15.sp)
        } else if (!active(run) && state.optBoolean("enabled")) Text("Сводного разбора ещё нет.", color = Z.muted, fontSize = 13.sp)
        // This follows the same start pattern as the case card: busy guards the request,
        // cancellation is rethrown, and reload++ restarts the dossier polling.
        if (state.optBoolean("enabled") && state.optBoolean("can_run") && !active(run)) OutlinedButton(onClick = { busy = true; scope.launch { try { client.request("api/dossiers/${dossierId.pathSegment()}/ai", body = JSONObject()); reload++ } catch (error: CancellationException) { throw error } catch (error: Exception) { notice(error.message ?: "ИИ не запущен") } finally { busy = false } } }, enabled = !busy) { Text(if (result != null) "Обновить сводный разбор" else "Свести дела с ИИ") }
    } }
}

/** A path segment, percent-encoded as PlatformClient.download does it, so an id cannot add a segment. */
fun String.pathSegment(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

// The message of the last AI start that failed; the AI cards show it for a few seconds.
private var aiNotice by mutableStateOf("")

/**
 * Sets the shared message. Every AiNotice currently composed, on any of the AI cards, shows it.
 */
fun notice(text: String) {
    aiNotice = text
}

/**
 * Shows the shared message as an error notice while it is non-blank.
 */
@Composable
private fun AiNotice() {
    val text = aiNotice
    if (text.isBlank()) return
    NoticeZ(text, true)
    // The effect is keyed by the text, so a different message restarts the five-second timer.
    // Setting the same message again while it is shown does not restart the timer.
    LaunchedEffect(text) {
        delay(5_000)
        // This clears the shared state, which hides the message from every card at once.
        aiNotice = ""
    }
}
