/*
 * Renders the detail pages of the analytics client with Jetpack Compose, driven by org.json
 * objects held in a NativePage. PageBody picks a layout from page.kind, reads page.data and the
 * shared index, and hands user actions to its callbacks instead of navigating itself. Tab and
 * scroll position start from values stored on the page and are written back when the composable
 * leaves, so returning to a page restores them. Dossier pages refetch their data once per page
 * instance through PlatformClient, and child panels replace page.data with updated objects. Small
 * helpers turn raw JSON into labels, and SourceLink builds the payload for opening a case source.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Skips entries that are not JSON objects instead of failing, so an array like [{...}, 5, null]
 * yields a one-element list; an empty array yields an empty list.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Builds the heading for a case or dossier item, falling back from title to name when the title is
 * blank.
 */
fun displayTitle(o: JSONObject): String {
    val raw = o.optString("title").ifBlank { o.optString("name") }
    // Keeps the raw text unless both conditions hold: demo is set (true, or the integer 1) and the
    // text starts with one of the two demo prefixes. A non-demo item, or a demo item with a custom
    // title, is shown as is.
    if (!(o.optBoolean("demo") || o.optInt("demo") == 1) || !(raw.startsWith("Демо") || raw.startsWith("Пример")))
        return raw
    // Maps the module key to a display name for relabelled demo items; keys are compared exactly
    // as stored in the module field.
    val names = mapOf(
        "evidence" to "Доказательная база", "claims" to "Строительный контроль",
        "expertos" to "Экспертный кабинет", "borderops" to "Проверка перевозок",
        "marginleak" to "Контроль потерь", "plantmemory" to "Память производства",
        "sentinel" to "Мониторинг контрагентов", "economics" to "Экономика проекта",
        "credit" to "Кредитное досье МСБ",
    )
    // An unknown or missing module leaves the raw title, so only listed modules get the "Пример ·
    // name" form, e.g. module "credit" gives "Пример · Кредитное досье МСБ".
    val name = names[o.optString("module")] ?: return raw
    return "Пример · $name"
}

/**
 * Translates a job status key into its label; any other value, an empty string included, falls
 * back to the generic "Задача".
 */
fun jobStatus(value: String): String = mapOf(
    "queued" to "В очереди", "running" to "Обрабатывается", "succeeded" to "Завершено",
    "failed" to "Ошибка", "cancelled" to "Отменено").getOrDefault(value, "Задача")

/**
 * Draws nothing for blank text, which lets callers pass optional JSON fields straight in without
 * checking them first.
 */
@Composable fun Note(title: String, text: String) {
    if (text.isNotBlank()) Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleMedium); Text(text)
        }
    }
}

// Reads a fact field, treating JSON null as empty and normalising numeric values.
private fun factField(f: JSONObject, key: String): String {
    // optString turns a JSON null into the four-letter string "null", which is why that exact
    // value is mapped to empty here.
    val raw = f.optString(key).takeUnless { it == "null" } ?: ""
    // Only value_num is normalised: "12.500" becomes "12.5" and "1.0E3" becomes "1000"; text that
    // does not parse as a number is returned unchanged.
    if (key == "value_num") return raw.toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: raw
    return raw
}

/**
 * Draws one page; the callbacks carry user intent out to the caller, and client is used for the
 * dossier refresh and passed on to the AI and review panels.
 */
@Composable @OptIn(ExperimentalMaterial3Api::class) fun PageBody(
    page: NativePage, index: JSONObject, canCreate: Boolean,
    onCompare: () -> Unit,
    onEditContext: (String, JSONObject) -> Unit,
    onCreateContext: (String, JSONObject) -> Unit,
    onIntake: (JSONObject) -> Unit, onContext: (JSONObject) -> Unit,
    onCase: (String) -> Unit, onJobAction: (String) -> Unit,
    onOpenJob: (JSONObject) -> Unit, onRefresh: () -> Unit,
    onSource: (JSONObject) -> Unit, client: PlatformClient, canReview: Boolean,
    onReport: () -> Unit,
) {
    // Keyed on the page instance, so switching to another page starts from that page's stored tab
    // instead of keeping the previous one.
    var selectedTab by remember(page) { mutableStateOf(page.selectedTab) }
    val scope = rememberCoroutineScope()
    // key(page) gives each page its own scroll state created at the saved offset; without it the
    // old offset would carry over to the new page.
    val scrollState = key(page) { rememberScrollState(initial = page.scrollOffset) }
    // On leaving, the current scroll and tab are copied back into the page, which is what lets the
    // remembered states above be restored on return.
    DisposableEffect(page) {
        onDispose {
            page.scrollOffset = scrollState.value
            page.selectedTab = selectedTab
        }
    }
    var error by remember(page) { mutableStateOf("") }
    val data = page.data
    val kind = page.kind
    // Runs once per page instance; only dossier pages refetch, using the id from the current data,
    // and the reply replaces page.data.
    LaunchedEffect(page) {
        if (kind == "dossier") {
            try {
                page.data = client.request("api/dossiers/${page.data.getJSONObject("dossier").getString("id")}") as JSONObject
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.message ?: "Не удалось обновить досье"
            }
        }
    }
    // Projects and dossiers come from the index, not from the page, and are filtered per company
    // or project further down.
    val companyProjects = (index.optJSONArray("projects") ?: JSONArray()).objects()
    val companyDossiers = (index.optJSONArray("dossiers") ?: JSONArray()).objects()
    // Only case and dossier pages have tabs; the index chosen here is the one matched by the when
    // blocks below, 0 through 3.
    val tabs = when (kind) {
        "module" -> emptyList()
        "job" -> emptyList()
        "case" -> listOf("Обзор", "Замечания", "Факты", "Источники")
        "dossier" -> listOf("Обзор", "Дела", "Документы", "Решения")
        else -> emptyList()
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        // With no tabs the row is not drawn, and selectedTab stays at whatever the page held.
        if (tabs.isNotEmpty()) ScrollableTabRow(selectedTabIndex = selectedTab) {
            // A click on the current tab does nothing; a new tab resets scrolling to the top,
            // launched in the scope because scrollTo suspends.
            tabs.forEachIndexed { i, title -> Tab(selected = selectedTab == i, onClick = { if (selectedTab != i) { selectedTab = i; scope.launch { scrollState.scrollTo(0) } } }, text = { Text(title) }) }
        }
        // weight(1f) gives the scrolling area the height left after the error text and the tab
        // row.
        Column(Modifier.weight(1f).verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (kind) {
                "module" -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconTile(moduleIcon[data.optString("id")] ?: "file"); Eyebrow(data.optString("tag"))
                    }
                    PageHeading(data.optString("name"), "", "TORTADEX / НАПРАВЛЕНИЕ")
                    Note("Что проверяем", data.optString("description"))
                    Note("Материалы для проверки", data.optString("input"))
                    Note("Рабочий маршрут", "Соберите документы → отправьте на анализ → следите за обработкой во вкладке «Задачи» → откройте результат в «Делах».")
                    Button(onClick = { onIntake(data) }, enabled = canCreate) { Text("Создать дело") }
                }
                "job" -> {
                    Text(data.optString("title").ifBlank { "Обработка документов" }, style = MaterialTheme.typography.headlineSmall)
                    OutlinedButton(onClick = onRefresh) { Text("Обновить статус") }
                    Note("Состояние", jobStatus(data.optString("status")))
                    Note("Текущий этап", data.optJSONObject("progress")?.optString("stage") ?: "")
                    // isNull is checked first because optString would return the text "null" for a
                    // JSON null and show it as an error message.
                    if (!data.isNull("error") && data.optString("error").isNotBlank()) Note("Ошибка", data.optString("error"))
                    if (data.optString("source_case_id").isNotBlank()) OutlinedButton(onClick = {
                        onCase(data.getString("source_case_id"))
                    }) { Text("Исходное дело") }
                    if (data.optJSONObject("result")?.optString("case_id")?.isNotBlank() == true) Button(onClick = {
                        onCase(data.getJSONObject("result").getString("case_id"))
                    }) { Text("Открыть результат") }
                    // Actions appear only when can_manage is true: failed or cancelled jobs offer
                    // retry, queued or running jobs offer cancel, and any other status, succeeded
                    // included, shows no action.
                    if (data.optBoolean("can_manage")) when (data.optString("status")) {
                        "failed", "cancelled" -> Button(onClick = { onJobAction("retry") }) { Text("Повторить") }
                        "queued", "running" -> OutlinedButton(onClick = { onJobAction("cancel") }) { Text("Отменить") }
                    }
                }
                "case" -> {
                    // A case without a result is treated as one with empty lists, so each tab
                    // falls through to its empty-state text.
                    val result = data.optJSONObject("result") ?: JSONObject()
                    val title = displayTitle(data)
                    // The demo flag is accepted as boolean true or integer 1, matching
                    // displayTitle.
                    val sample = if (data.optBoolean("demo") || data.optInt("demo") == 1)
                        "Синтетические демонстрационные материалы" else ""
                    val type = moduleNames[data.optString("module")].orEmpty()
                    val date = reviewTime(data.optString("created"))
                    // Blank parts are dropped before joining, so a case with module name "X", no
                    // demo flag and time "Y" gets the subtitle "X · Y".
                    PageHeading(title, listOf(type, sample, date).filter { it.isNotBlank() }.joinToString(" · "))
                    // Statistics sit above the tab content and appear only on the overview tab.
                    if (selectedTab == 0) CaseStats(data)
                    when (selectedTab) {
                        0 -> {
                            // Panels that change the case hand back a full object that replaces
                            // page.data.
                            AiOverview(data, client, onSource) { page.data = it }
                            CaseRecheck(data, client, canCreate, onCase, onOpenJob, onCompare)
                            CaseDossierLinks(data, client, canCreate, { page.data = it }, onContext)
                            Note(
                                "Состояние проверки",
                                if (data.optJSONObject("freshness")?.optBoolean("requires_recheck") == true)
                                    "Требуется повторная проверка источников" else "Откройте замечания, факты и материалы проверки."
                            )
                            Note("Создано", data.optString("created"))
                            val limitations = result.optJSONArray("limitations") ?: JSONArray()
                            for (i in 0 until limitations.length()) Note("Ограничение", limitations.optString(i))
                            // A missing array counts as 0, so the summary line always shows three
                            // numbers.
                            val findings = result.optJSONArray("findings")?.length() ?: 0
                            val facts = result.optJSONArray("facts")?.length() ?: 0
                            val sources = result.optJSONArray("sources")?.length() ?: 0
                            Note("Результаты", "Замечаний: $findings · фактов: $facts · источников: $sources")
                        }
                        1 -> {
                            AiActions(data, client)
                            val findings = (result.optJSONArray("findings") ?: JSONArray()).objects()
                            if (findings.isEmpty()) Text("Замечаний в результате нет.")
                            findings.forEach {
                                // Keyed by finding id so each card keeps its own state when the
                                // list changes; every finding must carry an id, since getString
                                // throws otherwise.
                                key(it.getString("id")) {
                                    FindingReviewCard(data, it, client, canReview, { updated -> page.data = updated }, onSource)
                                }
                            }
                        }
                        2 -> {
                            val facts = (result.optJSONArray("facts") ?: JSONArray()).objects()
                            if (facts.isEmpty()) Text("Извлечённые факты отсутствуют.")
                            // For each fact the value line joins every non-blank value field in a
                            // fixed order, e.g. value_num "12.50" with text "остаток" gives "12.5
                            // · остаток"; each source location becomes its file name, followed by
                            // its quote in guillemets on the next line when there is one.
                            facts.forEachIndexed { i, fact ->
                                val value = listOf("value_text", "value_num", "value_date", "value", "text", "quote")
                                    .map { factField(fact, it) }.filter { it.isNotBlank() }.joinToString(" · ")
                                val refs = (fact.optJSONArray("source_locations") ?: JSONArray()).objects().joinToString("\n") {
                                    "${it.optString("file")}${it.optString("quote").takeIf(String::isNotBlank)?.let { quote -> "\n«$quote»" }.orEmpty()}"
                                }
                                val subject = factField(fact, "subject")
                                // Blank lines are dropped; the value line falls back to the object
                                // field when no value field is set, and a fact with nothing at all
                                // gets the generic placeholder text below.
                                val body = listOf(
                                    subject.takeIf(String::isNotBlank)?.let { "Объект: $it" }.orEmpty(),
                                    value.ifBlank { factField(fact, "object") }, refs,
                                ).filter { it.isNotBlank() }.joinToString("\n")
                                // Unlabelled facts are numbered from 1, so the third fact without
                                // a label is titled "Факт №3".
                                Note(factField(fact, "label").ifBlank { "Факт №${i + 1}" }, body.ifBlank { "Извлечён из материалов дела; подробная проверка источника требуется отдельно." })
                                (fact.optJSONArray("source_locations") ?: JSONArray()).objects().forEach { reference ->
                                    SourceLink(data, reference, onSource)
                                }
                            }
                            // AiFacts is drawn after the extracted facts whether or not that list
                            // was empty.
                            AiFacts(data, onSource)
                        }
                        3 -> {
                            val sources = (result.optJSONArray("sources") ?: JSONArray()).objects()
                            if (sources.isEmpty()) Text("Источники отсутствуют.")
                            sources.forEach { source ->
                                DocumentQualityCard(page, source.getString("name"), onSource)
                                Note(source.optString("name"), "Материал зарегистрирован в деле. Размер: ${source.optLong("bytes")} байт.")
                                // The reference holds only the file name, so SourceLink opens it
                                // at page 1 and its label has no page or line suffix.
                                SourceLink(data, JSONObject().put("file", source.getString("name")), onSource)
                            }
                        }
                    }
                }
                "companies" -> {
                    Text(data.optString("name"), style = MaterialTheme.typography.headlineSmall)
                    Note("Реквизиты", data.optString("registration"))
                    // Editing needs both the create permission and a positive contextCanEdit
                    // answer for this company id.
                    if (canCreate && contextCanEdit(index, "companies", data.getString("id"))) OutlinedButton(onClick = { onEditContext("companies", data) }) { Text("Редактировать реквизиты") }
                    Text("Проекты компании", style = MaterialTheme.typography.titleLarge)
                    if (canCreate) OutlinedButton(onClick = { onCreateContext("projects", data) }) { Text("Новый проект") }
                    // Matches on company_id as a string, so a project without that field never
                    // appears under any company.
                    val projects = companyProjects.filter { it.optString("company_id") == data.optString("id") }
                    if (projects.isEmpty()) Text("Связанных записей пока нет.")
                    // The project is copied through toString before _type is added, so the object
                    // inside the index is left unchanged.
                    projects.forEach { project -> OutlinedButton(onClick = { onContext(JSONObject(project.toString()).put("_type", "projects")) }) { Text(project.optString("name")) } }
                }
                "projects" -> {
                    Text(data.optString("name"), style = MaterialTheme.typography.headlineSmall)
                    Note("Описание", data.optString("description"))
                    if (canCreate && contextCanEdit(index, "projects", data.getString("id"))) OutlinedButton(onClick = { onEditContext("projects", data) }) { Text("Редактировать описание") }
                    Text("Досье проекта", style = MaterialTheme.typography.titleLarge)
                    if (canCreate) OutlinedButton(onClick = { onCreateContext("dossiers", data) }) { Text("Новое досье") }
                    // Dossiers are filtered the same way, keyed on project_id.
                    val dossiers = companyDossiers.filter { it.optString("project_id") == data.optString("id") }
                    if (dossiers.isEmpty()) Text("Связанных записей пока нет.")
                    dossiers.forEach { dossier -> OutlinedButton(onClick = { onContext(JSONObject(dossier.toString()).put("_type", "dossiers")) }) { Text(dossier.optString("name")) } }
                }
                "dossier" -> {
                    Text(data.optJSONObject("dossier")?.optString("name") ?: "Досье", style = MaterialTheme.typography.headlineSmall)
                    // Requires the dossier object and its id; the get calls throw if either is
                    // absent.
                    if (canCreate && contextCanEdit(index, "dossiers", data.getJSONObject("dossier").getString("id"))) OutlinedButton(onClick = { onEditContext("dossiers", data.getJSONObject("dossier")) }) { Text("Редактировать описание") }
                    OutlinedButton(onClick = onReport) { Text("Отчёт и журнал проверки") }
                    when (selectedTab) {
                        // The overview tab stacks the AI panel, the check panel and three notes;
                        // Note skips any whose company, project or limitation text is blank.
                        0 -> { AiDossier(data, client, onCase); DossierCheckPanel(data, onCase); Note("Компания", data.optJSONObject("company")?.optString("name") ?: ""); Note("Проект", data.optJSONObject("project")?.optString("name") ?: ""); Note("Границы досье", data.optString("limitation")) }
                        1 -> {
                            val cases = (data.optJSONArray("cases") ?: JSONArray()).objects()
                            if (cases.isEmpty()) Text("Связанных дел пока нет. Откройте нужное дело → «Обзор» → «Добавить дело в досье».")
                            // Each case button shows its display title and review time and opens
                            // the case by id.
                            cases.forEach { case -> OutlinedButton(onClick = { onCase(case.getString("id")) }) { Text("${displayTitle(case)} · ${reviewTime(case.optString("created"))}") } }
                        }
                        2 -> {
                            val documents = (data.optJSONArray("documents") ?: JSONArray()).objects()
                            if (documents.isEmpty()) Text("Общих документов пока нет.")
                            // A document without current_version is shown as version 1.
                            documents.forEach { document -> Note(document.optString("name"), "Текущая версия: ${document.optInt("current_version", 1)}") }
                            Text("Изменение документа и история версий требуют отдельных экранов Android.")
                        }
                        3 -> {
                            Text("Решения и комментарии", style = MaterialTheme.typography.titleLarge)
                            Text("Решения относятся к указанному делу и его версии источников. История сохраняется при изменении статуса.")
                            // Pairs each case with each of its findings that has a review note or
                            // a non-empty review history; a case with three findings, one of them
                            // with a note, contributes one pair.
                            val decisions = (data.optJSONArray("cases") ?: JSONArray()).objects().flatMap { case ->
                                val reviewed = (case.optJSONArray("findings") ?: JSONArray()).objects().filter {
                                    it.optString("review_note").isNotBlank() || (it.optJSONArray("review_history")?.length() ?: 0) > 0
                                }
                                reviewed.map { case to it }
                            }
                            if (decisions.isEmpty()) Text("Сохранённых решений и комментариев пока нет.")
                            decisions.forEach { (case, finding) ->
                                key(case.getString("id") + "|" + finding.getString("id")) {
                                    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Text(displayTitle(case), style = MaterialTheme.typography.titleMedium)
                                        Text(finding.optString("title"))
                                        Text("Статус: ${findingStatus(finding.optString("review"))}")
                                        // The recheck warning follows the case's freshness, not
                                        // the finding, so every decision from that case shows it.
                                        if (case.optJSONObject("freshness")?.optBoolean("requires_recheck") == true) {
                                            Text("Требуется повторная проверка источников.")
                                        }
                                        Note("Обоснование решения", finding.optString("review_note"))
                                        ReviewHistory(finding)
                                        OutlinedButton(onClick = { onCase(case.getString("id")) }) { Text("Открыть дело") }
                                    } }
                                }
                            }
                        }
                    }
                }
            }
            // Leaves space below the last item in the scrolling column.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Renders a button that opens one source of a case, or nothing when the file is not among the
 * case's registered sources.
 */
@Composable
fun SourceLink(case: JSONObject, reference: JSONObject, open: (JSONObject) -> Unit) {
    val location = JSONObject(reference.toString()).also { target ->
        val file = target.optString("file")
        val reference = target.optString("reference")
        if (file.isBlank() && ':' in reference) {
            val candidate = reference.substringAfterLast(':').toIntOrNull()
            if (candidate?.let { it > 0 } == true) {
                target.put("file", reference.substringBeforeLast(':'))
                target.put("line", candidate)
            }
        }
    }
    val name = location.optString("file")
    // Returns without drawing anything if the case has no result or the name matches no entry in
    // sources.
    val result = case.optJSONObject("result") ?: return
    (result.optJSONArray("sources") ?: JSONArray()).objects().firstOrNull { it.optString("name") == name } ?: return
    // Ingestion metadata is optional; when it is missing, the payload reports 0 pages and the text
    // format.
    val ingestion = (result.optJSONArray("ingestion") ?: JSONArray()).objects().firstOrNull { it.optString("name") == name }
    // A location without a page is opened at page 1.
    val page = location.optInt("page", 1)
    // The payload takes original_line over line, and 0 when neither is set; bbox is copied from
    // the location when present.
    val click = remember(open, case, name, page, ingestion, location) { {
        open(
            JSONObject().put("case_id", case.getString("id")).put("name", name)
                .put("page", page).put("pages", ingestion?.optInt("pages") ?: 0)
                .put("format", ingestion?.optString("format") ?: "text")
                .put("quote", location.optString("quote"))
                .put("line", location.optInt("original_line", location.optInt("line", 0)))
                .put("bbox", location.optJSONObject("bbox"))
        )
    } }
    // The label prefers the page, then the line: "report.pdf:12" with no page reads "… · строка
    // 12", and a location with neither shows only the name.
    TextButton(onClick = click) { Text("Открыть источник: $name${when {
        location.has("page") -> " · стр. $page"
        location.has("line") -> " · строка ${location.optInt("line")}"
        else -> ""
    }}") }
}
