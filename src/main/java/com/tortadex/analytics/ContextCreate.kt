/*
 * Builds the create flow for three context kinds (companies, projects and dossiers). A menu offers
 * the kinds the user's role may create. A form collects a name, optional details and, for projects
 * and dossiers, a parent chosen from an index fetched from api/context. Submitting posts a JSON
 * payload to api/context/create, stores the returned record in `created` and passes it to
 * onCreated. Once `created` is set, the form becomes a confirmation view whose button retries only
 * the onCreated step, while `saving` blocks closing, picking and submitting until the running
 * request finishes.
 */
package com.tortadex.analytics

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks the noun used in the "Создать …" captions; any kind other than companies or projects,
 * dossiers included, gets the dossier noun.
 */
private fun contextLabel(kind: String) = when (kind) {
    "companies" -> "компанию"
    "projects" -> "проект"
    else -> "досье"
}

/**
 * Renders nothing for roles other than admin and analyst, and only admin gets the company item.
 * The project item stays disabled until the passed index lists a company, and the dossier item
 * until it lists a project, because each needs a parent. Every item closes the menu first and then
 * calls open with its kind and null.
 */
@Composable
fun ContextCreateMenu(role: String, index: JSONObject, open: (String, JSONObject?) -> Unit) {
    if (role !in listOf("admin", "analyst")) return
    var expanded by remember { mutableStateOf(false) }
    Box {
        FilledTonalButton({ expanded = true }) { Text("Создать") }
        DropdownMenu(expanded, { expanded = false }) {
            if (role == "admin") DropdownMenuItem(
                { Text("Компания") },
                { expanded = false; open("companies", null) }
            )
            // A missing key becomes an empty array, so the item is disabled instead of the lookup
            // throwing.
            val companies = index.optJSONArray("companies") ?: JSONArray()
            DropdownMenuItem(
                { Text("Проект в компании") }, { expanded = false; open("projects", null) },
                enabled = companies.length() > 0
            )
            val projects = index.optJSONArray("projects") ?: JSONArray()
            DropdownMenuItem(
                { Text("Досье в проекте") }, { expanded = false; open("dossiers", null) },
                enabled = projects.length() > 0
            )
        }
    }
}

/**
 * All form state is remembered per page, so a different page value resets every field. The kind
 * comes from page.data via getString and must be present, while a preselected parent comes from
 * the optional parent_id.
 */
@Composable
fun ContextCreateForm(
    page: NativePage,
    client: PlatformClient,
    onClose: () -> Unit,
    onCreated: suspend (String, JSONObject) -> Unit
) {
    val kind = page.data.getString("kind")
    val label = contextLabel(kind)
    val scope = rememberCoroutineScope()
    var name by remember(page) { mutableStateOf("") }
    var details by remember(page) { mutableStateOf("") }
    var index by remember(page) { mutableStateOf(JSONObject()) }
    var parentId by remember(page) { mutableStateOf(page.data.optString("parent_id")) }
    // Companies have no parent list to fetch, so only the other kinds start in the loading state.
    var loading by remember(page) { mutableStateOf(kind != "companies") }
    var saving by remember(page) { mutableStateOf(false) }
    var error by remember(page) { mutableStateOf("") }
    var retry by remember(page) { mutableStateOf(0) }
    var confirmCancel by remember(page) { mutableStateOf(false) }
    var created by remember(page) { mutableStateOf<JSONObject?>(null) }
    // Projects choose among companies and dossiers among projects. parent is looked up by id on
    // each recomposition, so it stays null until the index arrives or when parentId matches no
    // entry, and that keeps submit disabled.
    val parentKey = if (kind == "projects") "companies" else "projects"
    val parents = (index.optJSONArray(parentKey) ?: JSONArray()).objects()
    val parent = parents.firstOrNull { it.optString("id") == parentId }
    // Company lookup by id, used to show the company of a project through its company_id.
    // getString throws if any listed company lacks an id.
    val companies = (index.optJSONArray("companies") ?: JSONArray()).objects().associateBy { it.getString("id") }
    // The block is passed kind and retry, and incrementing retry from the "Повторить" button is
    // how a failed index load is re-run. It does nothing for companies or after a record exists.
    // Cancellation is rethrown so it is not shown as a load error.
    ForegroundWork(kind, retry) {
        if (kind != "companies" && created == null) {
            loading = true
            try {
                index = client.request("api/context") as JSONObject
                error = ""
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = failure.message ?: "Не удалось загрузить список"
            } finally {
                loading = false
            }
        }
    }
    // Ignored while saving. It asks for confirmation only when nothing has been created yet and
    // the name or details hold non-blank text; otherwise it closes at once.
    fun close() {
        if (saving) return
        if (created == null && (name.isNotBlank() || details.isNotBlank())) confirmCancel = true else onClose()
    }
    // Retries only the hand-off of an already created record and never sends another create
    // request. On failure `created` is kept and the error shows in the confirmation view.
    fun openCreated(record: JSONObject) {
        saving = true
        scope.launch {
            try {
                onCreated(kind, record)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = "Запись создана. Не удалось открыть её: " +
                    (failure.message ?: "проверьте связь")
            } finally {
                saving = false
            }
        }
    }
    // The system back gesture follows the same rules as the cancel button.
    BackHandler { close() }
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TextButton({ close() }, enabled = !saving) { Text("Отмена") }
        Text("Создать $label", style = MaterialTheme.typography.headlineSmall)
        // After creation the inputs are replaced by this view, so the same payload cannot be
        // submitted twice.
        if (created != null) {
            val entity = when (kind) { "companies" -> "Компания создана"; "projects" -> "Проект создан"; else -> "Досье создано" }
            Text("$entity: ${created!!.optString("name")}")
            Text("Повторно отправлять форму не требуется.")
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            Button({ openCreated(created!!) }, enabled = !saving) { Text("Открыть запись") }
        } else {
        Text(
            when (kind) {
                "companies" -> "Компания объединяет её проекты, досье и материалы проверки."
                "projects" -> "Проект относится к выбранной компании. В нём можно объединить несколько досье."
                else -> "В досье связываются дела разных направлений, документы, решения и отчёты."
            }
        )
        if (kind != "companies") {
            Text(if (kind == "projects") "Компания" else "Проект", style = MaterialTheme.typography.titleMedium)
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (!loading && parents.isEmpty()) Text(
                if (kind == "projects") "Сначала создайте компанию или получите доступ к ней." else "Сначала создайте проект или получите доступ к нему."
            )
            var picker by remember { mutableStateOf(false) }
            OutlinedButton({ picker = true }, enabled = !loading && !saving) {
                Text(parent?.optString("name") ?: if (kind == "projects") "Выбрать компанию" else "Выбрать проект")
            }
            if (kind == "dossiers" && parent != null) {
                val company = companies[parent.optString("company_id")]?.optString("name") ?: "не указана"
                Text("Компания: $company", style = MaterialTheme.typography.bodySmall)
            }
            if (picker) {
                // query lives only while the dialog is in composition, so reopening the picker
                // starts a fresh search.
                var query by remember { mutableStateOf("") }
                AlertDialog(
                    { picker = false },
                    confirmButton = {
                        TextButton({ picker = false }) { Text("Выбрать", fontWeight = FontWeight.SemiBold) }
                    },
                    title = {
                        Text(if (kind == "projects") "Выберите компанию" else "Выберите проект")
                    },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedTextField(
                                query, { query = it },
                                label = { Text("Поиск") }, singleLine = true
                            )
                            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                                // Matches by the option's own name or by the name of its company
                                val visibleParents = parents
                                    .filter {
                                        // The `true` argument makes matching case-insensitive. For
                                        // example, "ab" matches a project named "Lab", and it also
                                        // matches any project whose company is named "Abc".
                                        it.optString("name").contains(query, true) ||
                                            (companies[it.optString("company_id")]?.optString("name")
                                                ?.contains(query, true) == true)
                                    }
                                if (visibleParents.isEmpty()) {
                                    item {
                                        Text("Ничего не найдено")
                                    }
                                }
                                // Rows are keyed by id so they keep their identity as the filter
                                // changes. getString throws if an option lacks an id or name.
                                items(
                                    visibleParents,
                                    key = { it.getString("id") }
                                ) { item ->
                                    TextButton({
                                        // Tapping a row is what selects a parent; the dialog's
                                        // "Выбрать" button only closes it without changing
                                        // parentId.
                                        parentId = item.getString("id")
                                        picker = false
                                    }) {
                                        val companyName =
                                            if (kind == "dossiers") " · " + (companies[item.optString("company_id")]?.optString("name") ?: "") else ""
                                        Text(item.getString("name") + companyName)
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }
        // Input beyond 180 characters is cut off rather than rejected, and the counter shows the
        // kept length.
        OutlinedTextField(
            name, { name = it.take(180) }, Modifier.fillMaxWidth(), enabled = !saving,
            label = { Text("Название") }, supportingText = { Text("${name.length} / 180") },
            singleLine = true
        )
        // Companies get a 100-character registration field and projects a 2000-character
        // description. Dossiers get no field, so nothing from details is sent for them.
        if (kind != "dossiers") OutlinedTextField(
            details, { details = it.take(if (kind == "companies") 100 else 2000) },
            Modifier.fillMaxWidth(), enabled = !saving,
            label = { Text(
                if (kind == "companies") "Реквизиты · необязательно"
                else "Описание · необязательно"
            ) },
            minLines = if (kind == "projects") 3 else 1
        )
        if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
            // Re-runs the index load rather than the submission, so it is offered only for kinds
            // that load an index and is disabled while a load or save is in progress.
            if (kind != "companies") TextButton({ retry++ }, enabled = !saving && !loading) { Text("Повторить") }
        }
        // For example, a project named "  " is not ready because the name is blank, while a
        // project named "A" with a selected company is ready.
        val ready = !saving && !loading && name.isNotBlank() && (kind == "companies" || parent != null)
        Button({
            // The name is trimmed before sending. Each kind adds its own fields: registration for
            // companies, company_id and description for projects, and project_id for dossiers.
            val payload = JSONObject().put("name", name.trim())
            when (kind) {
                "companies" -> payload.put("registration", details.trim())
                "projects" -> payload.put("company_id", parentId).put("description", details.trim())
                else -> payload.put("project_id", parentId)
            }
            // Set before launching so the button disables and close is blocked from the same click
            // onward.
            saving = true
            error = ""
            scope.launch {
                try {
                    val record = client.request(
                        "api/context/create", body = payload
                    ) as JSONObject
                    // Stored before onCreated is called, so if opening fails the catch reports an
                    // opening error and the form switches to the confirmation view instead of
                    // allowing a second create.
                    created = record
                    error = ""
                    onCreated(kind, record)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // Once the record exists, a later failure is reported as a failure to open it, as
                    // openCreated does, not as a creation error.
                    error = if (created == null) failure.message ?: "Не удалось создать запись"
                    else "Запись создана. Не удалось открыть её: " + (failure.message ?: "проверьте связь")
                } finally {
                    saving = false
                }
            }
        }, enabled = ready) { Text("Создать $label") }
        }
        // Shown both for submission and for openCreated, since both set saving.
        if (saving) LinearProgressIndicator(Modifier.fillMaxWidth())
        Spacer(Modifier.height(20.dp))
    }
    // "Закрыть" discards the input through onClose, and "Продолжить" or dismissing returns to the
    // form with its text intact.
    if (confirmCancel) AlertDialog(
        { confirmCancel = false },
        confirmButton = {
            TextButton({ confirmCancel = false; onClose() }) {
                Text("Закрыть", fontWeight = FontWeight.SemiBold)
            }
        },
        dismissButton = { TextButton({ confirmCancel = false }) { Text("Продолжить") } },
        title = { Text("Отменить создание?") },
        text = { Text("Введённые данные будут потеряны.") }
    )
}
