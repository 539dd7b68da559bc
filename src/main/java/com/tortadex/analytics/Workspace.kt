/*
 * Renders the workspace as Compose state kept in remembered MutableState values and shows exactly
 * one view per composition. The view is picked in priority order: the sign-in form, the legal
 * gate, the intake form, the top of a page stack, or the section list. The page stack is a
 * SnapshotStateList: push appends a NativePage, pop drops the last one, and the system back
 * gesture closes the intake form before popping. Network work goes through runRequest, which
 * launches on the composition's coroutine scope, raises the busy flag, clears the error, and on
 * SessionExpired resets every session value it was given. openCase and openContext push their
 * result only if the same client is still active and signed in.
 */
package com.tortadex.analytics

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The main screen: sign-in, legal gate, the four sections and the page stack above them.
 */
object Workspace {
    /**
     * Entry point, called like a function as Workspace(notificationId, onNotificationHandled); all
     * state below is created on the first composition and kept across recompositions by remember.
     */
    @Composable
    operator fun invoke(notificationId: String?, onNotificationHandled: () -> Unit) {
        val context = LocalContext.current
        // The store is built once per composition from the current Android context and is handed
        // to session loading, login and logout.
        val store = remember { PrivateStore(context) }
        val scope = rememberCoroutineScope()
        // Used as a stack: only pages.last() is drawn, and an empty list means the section list is
        // shown.
        val pages = remember { mutableStateListOf<NativePage>() }
        // A null client means there is no usable session, so the sign-in form is shown even while
        // signedIn is true.
        val client = remember { mutableStateOf<PlatformClient?>(null) }
        val signedIn = remember { mutableStateOf(false) }
        val starting = remember { mutableStateOf(false) }
        val busy = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf("") }
        val legalPending = remember { mutableStateOf(false) }
        val ownerMode = remember { mutableStateOf(false) }
        val needsActivation = remember { mutableStateOf(false) }
        // A non-null intake object outranks the page stack, both in the view choice and in the
        // back handler.
        val intake = remember { mutableStateOf<JSONObject?>(null) }
        val rows = remember { mutableStateOf(listOf<JSONObject>()) }
        val password = remember { mutableStateOf("") }
        val username = remember { mutableStateOf("") }
        // Holds the "companies", "projects" and "dossiers" arrays that the context section lists
        // and openContext looks entries up in.
        val contextIndex = remember { mutableStateOf(JSONObject()) }
        val section = remember { mutableStateOf("catalog") }
        val caseCount = remember { mutableStateOf(0) }
        val role = remember { mutableStateOf("") }
        val address = remember { mutableStateOf("") }
        val unread = remember { mutableStateOf(0) }
        // Search text is kept per section key, so switching sections keeps each section's own
        // query.
        val queries = remember { mutableStateMapOf<String, String>() }
        val listState = rememberLazyListState()
        // Recomputed on every recomposition from role; only "admin" and "analyst" may create, and
        // the same flag is passed as canReview.
        val canCreate = role.value in listOf("admin", "analyst")

        // Binds all shared state to runRequest, so callers supply only the suspend block.
        fun request(block: suspend () -> Unit) = runRequest(scope, busy, error, pages, legalPending, ownerMode, needsActivation, intake, signedIn, client, rows, password, block)
        fun push(kind: String, data: JSONObject) { pages.add(NativePage(kind, data)) }
        // Popping an empty stack does nothing, so repeated back clicks cannot throw.
        fun pop() { if (pages.isNotEmpty()) pages.removeAt(pages.lastIndex) }
        fun signOut() = request { workspaceLogout(context, store, pages, queries, client, signedIn, legalPending, rows) }
        fun openCase(id: String) = openCase(pages, client, signedIn, scope, busy, error, legalPending, ownerMode, needsActivation, intake, rows, password, id)
        // Posts an empty JSON body to the notification's read endpoint and opens an approval page
        // from the dossier_id and version in the reply; a missing field throws inside the block
        // and is shown as the error text.
        fun openNotification(id: String) = request {
            val active = client.value ?: return@request
            val item = active.request("api/notifications/$id/read", JSONObject()) as JSONObject
            push("approval", JSONObject().put("dossier_id", item.getString("dossier_id")).put("version", item.getInt("version")))
        }

        // Keyed on Unit, so the saved session is loaded only once, on the first composition.
        LaunchedEffect(Unit) {
            loadWorkspaceSession(context, store, signedIn, starting, needsActivation, ownerMode, client, role, address, legalPending, contextIndex, rows, caseCount, error)
        }
        // Runs each time signedIn becomes true; runCatching keeps a scheduling failure from ending
        // the effect or reaching the user.
        LaunchedEffect(signedIn.value) { if (signedIn.value) runCatching { scheduleNotifications(context) } }
        // A notification opens its request once the user is signed in and no legal step is pending.
        LaunchedEffect(notificationId, signedIn.value, legalPending.value) {
            // The effect restarts whenever signedIn or legalPending changes, so the same id would
            // be opened again until the caller stops passing it after onNotificationHandled. The
            // callback runs as soon as the request is launched, before the reply arrives.
            if (notificationId != null && signedIn.value && !legalPending.value) {
                openNotification(notificationId)
                onNotificationHandled()
            }
        }
        // Enabled only when there is something to close; otherwise back falls through to the
        // system.
        BackHandler(enabled = pages.isNotEmpty() || intake.value != null) {
            if (intake.value != null) intake.value = null else pop()
        }

        // The client is read once per composition, and this snapshot drives the branch choice and
        // is what child screens receive.
        val active = client.value
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // One bar covers both session start-up and any request started through runRequest.
            if (starting.value || busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // Branch order sets priority: no session, then the legal gate, then intake, then the
            // page stack, and last the section list.
            when {
                // Also reached when signedIn is true but no client is set.
                !signedIn.value || active == null -> Column(
                    Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    BrandLockup()
                    PageHeading("Вход", "Подключитесь к серверу платформы.")
                    if (needsActivation.value) {
                        NoticeZ("Подключите устройство владельца заново.", warn = true)
                        // Shown only after an owner-mode session has expired, since runRequest
                        // copies ownerMode into needsActivation.
                        OutlinedButton(onClick = {
                            // The session loads the catalog, so the catalog is the section shown.
                            section.value = "catalog"
                            scope.launch {
                                loadWorkspaceSession(context, store, signedIn, starting, needsActivation, ownerMode, client, role, address, legalPending, contextIndex, rows, caseCount, error)
                            }
                        }, enabled = !starting.value) { Text("Подключить устройство") }
                    }
                    OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), label = { Text("Адрес сервера") }, singleLine = true)
                    OutlinedTextField(username.value, { username.value = it }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
                    OutlinedTextField(
                        password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    )
                    // Disabled while busy or starting, so a second login cannot start while one is
                    // still running.
                    Button(onClick = {
                        request { loginAndRefresh(store, address, client, username, password, role, signedIn, legalPending, section, contextIndex, rows, caseCount) }
                    }, enabled = !busy.value && !starting.value) { Text("Войти") }
                }
                // Clears the gate first so the next composition leaves this branch, then reloads
                // the section that was selected.
                legalPending.value -> LegalGate(active) {
                    legalPending.value = false
                    request { refreshSelectedSection(client, section, signedIn, contextIndex, rows, caseCount) }
                }
                // The !! depends on the branch condition read in this same composition. A finished
                // intake clears the stack and switches to the jobs section before refreshing it.
                intake.value != null -> IntakeForm(intake.value!!, active, { intake.value = null }) {
                    intake.value = null
                    pages.clear()
                    section.value = "jobs"
                    request { refreshJobs(client, signedIn, contextIndex, rows, caseCount) }
                }
                pages.isNotEmpty() -> {
                    // Only the top page is drawn; the pages under it stay in the list for back
                    // navigation.
                    val page = pages.last()
                    TextButton(onClick = { pop() }) { Text("← Назад") }
                    Column(Modifier.weight(1f)) {
                        // Dispatches on page.kind; a kind not listed renders nothing but the back
                        // button. The report and history pages get a copy of page.data, made by
                        // parsing its JSON text, so adding _reportVersion to the copy leaves the
                        // page below unchanged.
                        when (page.kind) {
                            "module", "job", "case", "companies", "projects", "dossier" -> PageBody(
                                page, contextIndex.value, canCreate,
                                onCompare = { push("comparison", JSONObject().put("case_id", page.data.getString("id"))) },
                                onEditContext = { kind, data -> push("context-edit", JSONObject().put("kind", kind).put("id", data.getString("id")).put("name", data.optString("name"))) },
                                onCreateContext = { kind, data -> push("context-create", JSONObject().put("kind", kind).put("parent_id", data.getString("id"))) },
                                onIntake = { intake.value = it },
                                onContext = { openContext(pages, client, contextIndex, signedIn, scope, busy, error, legalPending, ownerMode, needsActivation, intake, rows, password, it) },
                                onCase = { openCase(it) },
                                onJobAction = { action -> request { runJobAction(client, page, action, pages, section, signedIn, contextIndex, rows, caseCount) } },
                                onOpenJob = { push("job", it) },
                                onRefresh = { request { loadJobPage(client, page, pages) } },
                                onSource = { push("source", it) },
                                client = active, canReview = canCreate,
                                onReport = { push("report", JSONObject(page.data.toString())) },
                            )
                            "context-create" -> ContextCreateForm(page, active, { pop() }) { kind, record ->
                                openRecord(pages, page, client, signedIn, contextIndex, rows, caseCount, section, kind, record)
                            }
                            "context-edit" -> ContextEditForm(page, active, { pop() }) { kind, id, value ->
                                workspaceRenameCommit(pages, page, client, section, signedIn, contextIndex, rows, caseCount, kind, id, value)
                            }
                            "comparison" -> CaseComparison(page, active) { openCase(it) }
                            "report" -> DossierReport(page, active, { push("source", it) }, { push("history", page.data) }) { version ->
                                push("approval", JSONObject().put("dossier_id", page.data.getJSONObject("dossier").getString("id")).put("version", version))
                            }
                            "history" -> ReportHistory(page, active, { version -> push("report", JSONObject(page.data.toString()).put("_reportVersion", version)) }) { older, newer ->
                                push("report-compare", JSONObject().put("dossier_id", page.data.getJSONObject("dossier").getString("id")).put("older", older).put("newer", newer))
                            }
                            "report-compare" -> ReportComparison(page.data, active)
                            "approval" -> ReportApproval(page.data, active)
                            "source" -> SourceViewer(page.data, active)
                            "notifications" -> NotificationInbox(active, { openNotification(it) }) { unread.value = it }
                            "tariffs" -> TariffScreen(active)
                            "legal" -> LegalDocsScreen(active) { signOut() }
                            "memory" -> MemorySettings()
                            "preferences" -> PreferencesScreen(active)
                            "users" -> UsersScreen(active)
                            "grants" -> GrantsScreen(active)
                            "backups" -> BackupsScreen(active)
                        }
                    }
                }
                else -> {
                    // Home view, shown when signed in with no gate, no intake and an empty stack.
                    BrandLockup()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // unread is set only by the NotificationInbox callback, so the count
                        // appears only after the inbox has been opened once.
                        TextButton(onClick = { push("notifications", JSONObject()) }) { Text(if (unread.value > 0) "Уведомления · ${unread.value}" else "Уведомления") }
                        TextButton(onClick = { push("tariffs", JSONObject()) }) { Text("Тариф") }
                        TextButton(onClick = { push("legal", JSONObject()) }) { Text("Документы") }
                        TextButton(onClick = { push("memory", JSONObject()) }) { Text("Память") }
                        TextButton(onClick = { push("preferences", JSONObject()) }) { Text("Настройки") }
                        // The users, grants and backups pages are offered only when role is
                        // exactly "admin".
                        if (role.value == "admin") {
                            TextButton(onClick = { push("users", JSONObject()) }) { Text("Пользователи") }
                            TextButton(onClick = { push("grants", JSONObject()) }) { Text("Доступы") }
                            TextButton(onClick = { push("backups", JSONObject()) }) { Text("Резервные копии") }
                        }
                        TextButton(onClick = { signOut() }, enabled = !busy.value) { Text("Выйти") }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Picking a chip sets the section, scrolls the list to the top and reloads
                        // that section's data.
                        sectionTitles.forEach { (key, title) ->
                            FilterChipZ(title, section.value == key) {
                                section.value = key
                                scope.launch { scrollToTop(listState) }
                                request { workspaceKeyRefresh(client, key, signedIn, contextIndex, rows, caseCount) }
                            }
                        }
                    }
                    // Each section reads and writes its own entry in queries.
                    val query = queries[section.value].orEmpty()
                    SearchField(query, { queries[section.value] = it }, "Поиск")
                    // The context section flattens the three index arrays, copies each entry and
                    // tags it with _type so the index objects stay untouched. Other sections use
                    // rows. A blank query keeps all entries; otherwise name plus displayTitle must
                    // contain it, ignoring case, so "альф" matches an entry named "Альфа".
                    val entries = when (section.value) {
                        "context" -> listOf("companies", "projects", "dossiers").flatMap { kind ->
                            (contextIndex.value.optJSONArray(kind) ?: JSONArray()).objects().map { JSONObject(it.toString()).put("_type", kind) }
                        }
                        else -> rows.value
                    }.filter { query.isBlank() || (it.optString("name") + " " + displayTitle(it)).contains(query, ignoreCase = true) }
                    // The first lazy item is the header block; the filtered entries follow it.
                    LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Only the cases section shows a count next to its title.
                                SectionTitle(sectionTitles[section.value].orEmpty(), if (section.value == "cases") caseCount.value.toString() else "")
                                sectionSubtitles[section.value]?.let { Text(it, style = mutedStyle) }
                                when (section.value) {
                                    "catalog" -> {
                                        Hero()
                                        if (canCreate) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            OutlinedButton(onClick = { request { addCreditModule(pages, client, signedIn) } }, enabled = !busy.value) { Text("Кредитное досье МСБ") }
                                            OutlinedButton(onClick = { request { requestDemoCase(pages, client, signedIn, caseCount) } }, enabled = !busy.value) { Text("Пример кредитного досье") }
                                        }
                                    }
                                    "context" -> ContextCreateMenu(role.value, contextIndex.value) { kind, parent ->
                                        push("context-create", JSONObject().put("kind", kind).apply { parent?.let { put("parent_id", it.getString("id")) } })
                                    }
                                }
                                // Reloads the current section on demand and is disabled while a
                                // request runs.
                                TextButton(onClick = { request { refreshSelectedSection(client, section, signedIn, contextIndex, rows, caseCount) } }, enabled = !busy.value) { Text("Обновить") }
                            }
                        }
                        // The key is _type followed by id. Rows outside the context section have
                        // no _type, so their key is just the id, while the prefix keeps a company
                        // and a project with the same id apart. Keys must be unique, as the lazy
                        // list rejects duplicates. Every item has the null content type.
                        items(entries.size, WorkspaceItemKey({ (it as JSONObject).optString("_type") + it.optString("id") }, entries), WorkspaceItemContentType(WorkspaceNullContentType, entries)) { index ->
                            val row = entries[index]
                            // Context rows get the "building" icon for companies, "folder" for
                            // projects and "documents" for anything else; a job with a blank title
                            // falls back to a fixed label.
                            when (section.value) {
                                "catalog" -> ModuleCard(row, index + 1, busy.value, canCreate, AddModulePage(pages, row),
                                    RunCaseRequest(row, pages, client, signedIn, caseCount, scope, busy, error, legalPending, ownerMode, needsActivation, intake, rows, password))
                                "cases" -> CaseRow(row, busy.value, OpenCaseAction(row, pages, client, signedIn, scope, busy, error, legalPending, ownerMode, needsActivation, intake, rows, password))
                                "context" -> ListRow(
                                    mapOf("companies" to "building", "projects" to "folder").getOrDefault(row.getString("_type"), "documents"),
                                    row.optString("name"), contextKinds[row.getString("_type")].orEmpty(), null, busy.value,
                                    OpenContextAction(row, pages, client, contextIndex, signedIn, scope, busy, error, legalPending, ownerMode, needsActivation, intake, rows, password),
                                )
                                "jobs" -> ListRow("file", row.optString("title").ifBlank { "Обработка документов" }, reviewTime(row.optString("created")), jobStatus(row.optString("status")), busy.value, AddJobPage(pages, row))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the index array names to the kind labels shown under each context row.
     */
    private val contextKinds = mapOf("companies" to "Компания", "projects" to "Проект", "dossiers" to "Досье")

    /**
     * Fetches one case by id and pushes it as a "case" page through runRequest, so failures and
     * session expiry are handled there.
     */
    fun openCase(
        pages: SnapshotStateList<NativePage>, client: MutableState<PlatformClient?>, signedIn: MutableState<Boolean>,
        scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, legalPending: MutableState<Boolean>,
        ownerMode: MutableState<Boolean>, needsActivation: MutableState<Boolean>, intake: MutableState<JSONObject?>,
        rows: MutableState<List<JSONObject>>, password: MutableState<String>, id: String,
    ) = runRequest(scope, busy, error, pages, legalPending, ownerMode, needsActivation, intake, signedIn, client, rows, password) {
        val active = client.value ?: return@runRequest
        val case = active.request("api/cases/$id") as JSONObject
        // The identity check drops a reply that arrives after sign-out, or after a new login has
        // replaced the client.
        if (client.value === active && signedIn.value) pages.add(NativePage("case", case))
    }

    /**
     * Opens a context entry tagged with _type; its kind decides whether the server is asked for
     * the page data.
     */
    fun openContext(
        pages: SnapshotStateList<NativePage>, client: MutableState<PlatformClient?>, contextIndex: MutableState<JSONObject>,
        signedIn: MutableState<Boolean>, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>,
        legalPending: MutableState<Boolean>, ownerMode: MutableState<Boolean>, needsActivation: MutableState<Boolean>,
        intake: MutableState<JSONObject?>, rows: MutableState<List<JSONObject>>, password: MutableState<String>, row: JSONObject,
    ) = runRequest(scope, busy, error, pages, legalPending, ownerMode, needsActivation, intake, signedIn, client, rows, password) {
        val active = client.value ?: return@runRequest
        val kind = row.getString("_type")
        // Dossiers open with their page data; companies and projects are shown from the index entry.
        val data = if (kind == "dossiers") active.request("api/dossiers/${row.getString("id")}") as JSONObject
            else contextIndex.value.optJSONArray(kind)?.objects()?.firstOrNull { it.optString("id") == row.getString("id") } ?: row
        // Dossiers open as the singular "dossier" kind, while companies and projects keep their
        // array name; both forms appear in the kinds PageBody accepts. If the id is not in the
        // index, the row itself is shown.
        if (client.value === active && signedIn.value) pages.add(NativePage(if (kind == "dossiers") "dossier" else kind, data))
    }

    /**
     * Runs [block] with busy set and the error cleared. An ended session signs out locally; in owner
     * mode it also asks for the owner device again.
     */
    fun runRequest(
        scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, pages: SnapshotStateList<NativePage>,
        legalPending: MutableState<Boolean>, ownerMode: MutableState<Boolean>, needsActivation: MutableState<Boolean>,
        intake: MutableState<JSONObject?>, signedIn: MutableState<Boolean>, client: MutableState<PlatformClient?>,
        rows: MutableState<List<JSONObject>>, password: MutableState<String>, block: suspend () -> Unit,
    ) {
        // Each call starts its own coroutine in the given scope; the caller does not wait for the
        // block to finish.
        scope.launch {
            busy.value = true
            error.value = ""
            try {
                block()
            } catch (cancelled: CancellationException) {
                // CancellationException is an IllegalStateException, so without this rethrow the
                // general catch below would turn a cancelled coroutine into an error message.
                throw cancelled
            } catch (expired: SessionExpired) {
                // Must come before the Exception catch, which would otherwise take SessionExpired
                // first. Every session value, the typed password and the page stack are reset.
                signedIn.value = false
                legalPending.value = false
                client.value = null
                intake.value = null
                rows.value = emptyList()
                password.value = ""
                pages.clear()
                // Only a session that was in owner mode shows the reconnect prompt after it
                // expires.
                needsActivation.value = ownerMode.value
                error.value = expired.message ?: "Сеанс завершён. Войдите повторно."
            } catch (failure: Exception) {
                error.value = failure.message ?: "Не удалось выполнить запрос."
            } finally {
                // Runs on success, failure and cancellation alike, so the progress bar never stays
                // on after a block ends.
                busy.value = false
            }
        }
    }
}
