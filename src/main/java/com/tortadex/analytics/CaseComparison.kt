/*
 * Loads a server-side comparison of two analyses of the same case and shows it as a four-tab
 * screen of findings, sources, recognition quality and decisions. The screen keeps the loaded JSON
 * root, a busy flag, an error text and a refresh counter, and all of them reset when the page
 * object changes. A background load fills this state, and a retry bumps the counter to run the
 * load again. The selected tab index picks both the JSON array to list and the card layout used
 * for each row. Decision rows embed an editor whose callback replaces the whole root, so an edit
 * redraws the screen from the object it passes back.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a comparison kind into its display label. Any kind not in the map falls back to the label
 * used for "unknown". The map is rebuilt on every call.
 */
fun comparisonKind(kind: String): String = mapOf(
    "added" to "Добавлено",
    "removed" to "Отсутствует в новом анализе",
    "changed" to "Изменено",
    "unchanged" to "Совпадает",
    "ambiguous" to "Неоднозначное соответствие",
    "unknown" to "Недостаточно данных"
)[kind] ?: "Недостаточно данных"

/**
 * The client serves both the initial load and the decision editor. onCase receives the id of the
 * before or after analysis from the two open buttons.
 */
@Composable
fun CaseComparison(page: NativePage, client: PlatformClient, onCase: (String) -> Unit) {
    // Each state is remembered with page as its key. Switching to another page therefore drops the
    // previous comparison, error and retry count instead of showing stale data.
    var data by remember(page) { mutableStateOf<JSONObject?>(null) }
    var busy by remember(page) { mutableStateOf(false) }
    var error by remember(page) { mutableStateOf("") }
    var refresh by remember(page) { mutableStateOf(0) }
    // The tab is kept as a MutableState object rather than only a delegated var so the same object
    // can be passed to TabRestoreEffect. It starts from the page's stored selected tab.
    val tabState = remember(page) { mutableStateOf(page.selectedTab) }
    var tab by tabState
    DisposableEffect(page) { TabRestoreEffect(page, tabState) }
    // The load runs with page and refresh as keys. CancellationException is rethrown so that
    // leaving the screen cancels the request without writing an error. Any other failure shows its
    // message or the fallback text, and an earlier result in data stays on screen. The finally
    // block clears busy on every path.
    ForegroundWork(page, refresh) {
        busy = true
        error = ""
        try {
            // case_id must be present in page.data, because getString throws otherwise. A response
            // that is not a JSON object fails the cast. Both failures land in the generic catch
            // and become the error text.
            data = client.request("api/cases/${page.data.getString("case_id")}/comparison") as JSONObject
        } catch (exception: CancellationException) { throw exception
        } catch (exception: Exception) { error = exception.message ?: "Не удалось сравнить результаты"
        } finally { busy = false }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PageHeading("Прежний и новый анализ", "Сравнение замечаний, источников, качества распознавания и решений двух анализов одного дела.", "TORTADEX / СРАВНЕНИЕ")
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        // Bumping refresh changes a key given to ForegroundWork, which is what reruns the load.
        // The button is disabled while a load is running.
        TextButton({ refresh++ }, enabled = !busy) { Text("Повторить") }
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        // Nothing below the retry button is drawn until a load has succeeded at least once.
        data?.let { root ->
            val tabs = listOf("Замечания", "Источники", "Качество", "Решения")
            ScrollableTabRow(tab) {
                // Choosing a tab also scrolls back to the first item. One list state serves all
                // four tabs, so without this the new tab would open at the previous tab's scroll
                // offset.
                tabs.forEachIndexed { index, title -> Tab(tab == index, { tab = index; scope.launch { listState.animateScrollToItem(0) } }, text = { Text(title) }) }
            }
            // Summary counts appear only on the findings tab, and a missing count reads as 0
            // through optInt. The ambiguous count is shown as a badge only when it is above zero.
            if (tab == 0) root.optJSONObject("summary")?.let { summary ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    StatTile(summary.optInt("added").toString(), "Добавлено", Modifier.weight(1f), 19)
                    StatTile(summary.optInt("removed").toString(), "Нет в новом", Modifier.weight(1f), 19)
                    StatTile(summary.optInt("changed").toString(), "Изменено", Modifier.weight(1f), 19)
                    StatTile(summary.optInt("unchanged").toString(), "Совпадает", Modifier.weight(1f), 19)
                }
                if (summary.optInt("ambiguous") > 0) Badge("Неоднозначных групп: ${summary.optInt("ambiguous")}")
            }
            // The tab index picks the array: 0 is findings, 1 sources, 2 quality and 3 decisions.
            // A missing array yields an empty list.
            val key = listOf("findings", "sources", "quality", "decisions")[tab]
            val rows = root.optJSONArray(key)?.objects().orEmpty()
            LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The header is the first list item on every tab, so it scrolls away with
                        // the rows. A side flagged requires_recheck adds a warning line in the
                        // error color.
                        listOf("before" to "Прежде", "after" to "Теперь").forEach { (side, label) ->
                            root.getJSONObject(side).let { selected -> Text("$label: ${selected.optString("title")} · ${reviewTime(selected.optString("created"))}", style = MaterialTheme.typography.bodySmall); if (selected.optBoolean("requires_recheck")) Text("$label: источники обновлены, требуется повторный анализ.", color = MaterialTheme.colorScheme.error) }
                        }
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton({ onCase(root.getJSONObject("before").getString("id")) }) { Text("Открыть исходный анализ") }
                            TextButton({ onCase(root.getJSONObject("after").getString("id")) }) { Text("Открыть новый анализ") }
                        }
                        Text(root.optString("limitation"), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // With no rows, only the header and this notice are shown, and the decisions tab
                // uses its own wording.
                if (rows.isEmpty()) item { Text(if (tab == 3) "Прежних решений и комментариев для сверки нет." else "Записей для сравнения нет.") }
                items(rows.size) { index -> val row = rows[index]; Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (tab == 3) {
                        // Any action other than "reconsider", including a missing one, gets the
                        // confirm-applicability title.
                        Text(if (row.optString("action") == "reconsider") "Пересмотр применимости решения" else "Подтвердить применимость в новом анализе", style = MaterialTheme.typography.titleMedium)
                        val before = row.getJSONObject("before"); Text(before.optString("title")); Text("Прежнее решение: ${findingStatus(before.optString("review"))}"); Note("Прежний комментарий", before.optString("review_note"))
                        // Actor and time are joined with " · " after blank parts are dropped. A
                        // decision with no actor therefore shows only the time, and one with
                        // neither shows an empty line.
                        before.optJSONObject("last_decision")?.let { decision -> Text(listOf(decision.optString("actor_display"), reviewTime(decision.optString("at"))).filter(String::isNotBlank).joinToString(" · ")) }
                        row.optJSONArray("reasons")?.let { reasons -> repeat(reasons.length()) { position -> Text("• ${reasons.getString(position)}") } }
                        row.optJSONArray("after")?.objects()?.forEach { Text("Текущее решение нового анализа: ${findingStatus(it.optString("review"))}") }
                        // The editor receives the whole root and this row. Its callback replaces
                        // data, so the entire screen is redrawn from the new root.
                        ComparisonReviewEditor(root, row, client) { data = it }
                    } else {
                        Text(comparisonKind(row.optString("kind")), style = MaterialTheme.typography.titleMedium)
                        if (tab == 0) {
                            // Each changed field key is translated on its own, and an unrecognized
                            // key shows the generic extra-data label. For example, ["title", "x"]
                            // reads as the title label followed by that generic label.
                            row.optJSONArray("changed_fields")?.let { fields ->
                                if (fields.length() > 0) Text("Изменены: ${(0 until fields.length()).map { position -> mapOf("title" to "заголовок", "explanation" to "обоснование", "severity" to "уровень замечания", "rule_id" to "правило", "sources" to "ссылки на источники", "norms" to "нормативные ссылки", "action" to "рекомендация")[fields.getString(position)] ?: "дополнительные данные" }.joinToString(", ")}")
                            }
                            // The count line shows the full size of each side. Only the first 10
                            // findings are drawn, each with its first 5 sources, and the notices
                            // below say when a list was cut.
                            listOf("before" to "Прежде", "after" to "Теперь").forEach { (side, label) ->
                                val findings = row.optJSONArray(side)?.objects().orEmpty(); Text("$label: ${findings.size}")
                                findings.take(10).forEach { item -> Text(item.optString("title"), style = MaterialTheme.typography.titleSmall); Note("Обоснование", item.optString("explanation")); Text("Решение: ${findingStatus(item.optString("review"))}"); Note("Комментарий", item.optString("review_note"))
                                    val sources = item.optJSONArray("sources")?.objects().orEmpty()
                                    // The page suffix depends on whether the key is present, not
                                    // on its value.
                                    sources.take(5).forEach { source -> Text("Источник: ${source.optString("file")}${if (source.has("page")) " · страница ${source.optString("page")}" else ""}", style = MaterialTheme.typography.bodySmall)
                                        if (source.optString("quote").isNotBlank()) Text(source.optString("quote"), overflow = TextOverflow.Ellipsis, maxLines = 4)
                                        // Confidence is parsed with a NaN default, so a missing or
                                        // non-numeric value is hidden, as is any number outside 0
                                        // to 100. For example, 87.5 is shown and 120 is not. The
                                        // text prints the raw string rather than the parsed
                                        // number.
                                        source.optDouble("confidence", Double.NaN).takeIf(Double::isFinite)?.takeIf { it in 0.0..100.0 }?.let { Text("Показатель извлечения: ${source.optString("confidence")} из 100 · не вероятность правильности", style = MaterialTheme.typography.bodySmall) }
                                    }
                                    if (sources.size > 5) Text("Остальные ссылки доступны в соответствующем деле.")
                                }
                                if (findings.size > 10) Text("Показаны первые 10. Полный список доступен в соответствующем деле.")
                            }
                        } else if (tab == 1) {
                            Text(row.optString("name"))
                            // Each side may list several file entries. A blank checksum prints the
                            // unknown placeholder, and each used version is shown beside the
                            // current one.
                            listOf("before" to "Прежде", "after" to "Теперь").forEach { (side, label) -> row.optJSONArray(side)?.objects()?.forEach { Text("$label · контрольная сумма: ${it.optString("sha256").ifBlank { "неизвестна" }}"); it.optJSONArray("versions")?.objects()?.forEach { version -> Text("Использованная версия: ${version.optString("used_version")} · актуальная: ${version.optString("current_version")}") } } }
                        } else {
                            Text(row.optString("name"))
                            // Metadata keys follow the same translate-or-generic rule as the
                            // changed fields on the findings tab.
                            row.optJSONArray("metadata_changed")?.let { fields ->
                                if (fields.length() > 0) Text("Изменены параметры документа или обработки: ${(0 until fields.length()).map { position -> mapOf("text_sha256" to "извлечённый текст", "format" to "формат", "pages" to "число страниц", "extraction_version" to "версия извлечения", "reader" to "программа чтения", "ocr" to "движок, языки или модели распознавания")[fields.getString(position)] ?: "параметры" }.joinToString(", ")}")
                            }
                            listOf("before" to "Прежде", "after" to "Теперь").forEach { (side, label) ->
                                val qualities = row.optJSONArray(side)?.objects().orEmpty()
                                if (qualities.isEmpty()) Text("$label: паспорт отсутствует")
                                // Each quality record is rated with documentQuality. A null total
                                // is printed as unknown.
                                qualities.forEach { item -> val quality = documentQuality(item)
                                    Text("$label: страниц ${quality.total ?: "неизвестно"}, без результата ${quality.missing}, дубли ${quality.duplicate}, ошибки диапазона ${quality.invalid}")
                                    val pages = quality.pages
                                    // Statuses are matched by prefix and suffix, so these counts
                                    // can overlap. For example, a status "mixed_low" counts as
                                    // both mixed and low quality. The unknown count below uses
                                    // exact equality only.
                                    val mixed = pages.count { it.status.startsWith("mixed_") }
                                    val unreadable = pages.count { page -> page.status.endsWith("unreadable") }
                                    val weak = pages.count { page -> page.status.endsWith("low") }
                                    Text("Смешанных страниц: $mixed · не распознано: $unreadable · низкое качество: $weak")
                                    val unknown = pages.count { it.status == "unknown" }
                                    Text("Неизвестный способ или качество: $unknown", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            // Issue strings for each side are printed one per line in the error
                            // color.
                            listOf("issues_before" to "Прежде", "issues_after" to "Теперь").forEach { (key, label) -> row.optJSONArray(key)?.let { issues -> repeat(issues.length()) { position -> Text("$label: ${issues.getString(position)}", color = MaterialTheme.colorScheme.error) } } }
                            val changedPages = row.optJSONArray("page_changes")?.objects().orEmpty()
                            // Only the first 20 changed pages are drawn, and a blank page value
                            // shows a placeholder in the heading.
                            changedPages.take(20).forEach { item ->
                                Text("Изменения страницы ${item.optString("page").ifBlank { "номер неизвестен" }}", style = MaterialTheme.typography.titleSmall)
                                listOf("before" to "Прежде", "after" to "Теперь").forEach { (side, label) ->
                                    val results = item.optJSONArray(side)?.objects().orEmpty()
                                    if (results.isEmpty()) Text("$label: результата страницы нет")
                                    results.forEach { result ->
                                        val pageNumber = result.optInt("page", 0)
                                        // A result with a page number outside 1 to 200, or with
                                        // none (optInt gives 0), is reported as invalid. For a
                                        // valid result, the page count is set to that page number.
                                        // For example, page 7 is rated as a 7-page document
                                        // holding only that result, and the last page entry is
                                        // read.
                                        if (pageNumber in 1..200) {
                                            // Rates the single page result with the document quality rules.
                                            val page = documentQuality(JSONObject().put("pages", pageNumber).put("page_results", JSONArray().put(result))).pages.last()
                                            Text("$label: ${qualityLabel(page.status)}")
                                            // The engine score line appears only when the rated
                                            // page carries a score.
                                            page.engineScore?.let { Text("Показатель движка: $it из 100") }
                                        } else Text("$label: некорректный номер страницы")
                                    }
                                }
                            }
                            // This notice appears only when more than the 20 drawn pages exist.
                            if (changedPages.size > 20) Text("Показаны первые 20 изменённых страниц. Полные паспорта доступны в исходном и новом деле.")
                        }
                    }
                } } }
            }
        }
    }
}
