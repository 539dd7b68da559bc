/*
 * Shows a dossier's final report PDF and the actions around it. It picks or creates a report
 * version on the server, downloads the PDF unless a cached copy exists, and renders one page at a
 * time with pinch zoom. page.data is the JSONObject shared with the caller; its underscore keys
 * carry the page number, version, sheet mode and pending-creation flags from one screen instance
 * to the next. Three ForegroundWork blocks cooperate: one builds a report record and calls load,
 * which sets report; report then drives the approval request and the page render. reportName,
 * sharePdf and the two row composables reuse the same file-name and share-intent rules.
 */
package com.tortadex.analytics

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

/**
 * Builds the PDF file name from the dossier name. Each character other than a letter, digit,
 * space, hyphen or underscore becomes '_'; the result is cut to 90 characters and then trimmed, so
 * it can end up shorter. A version part is added only when version > 0, and a sheet part only when
 * withSheet is true. For example, the name "A/B" with version 3 gives "A_B" followed by the
 * version suffix and ".pdf". A blank result falls back to a fixed word.
 */
fun reportName(data: JSONObject, version: Int = 0, withSheet: Boolean = false): String {
    // getJSONObject throws if data has no "dossier" object; optString gives "" for a missing name,
    // which reaches the blank fallback.
    val name = data.getJSONObject("dossier").optString("name")
        .map { if (it.isLetterOrDigit() || it in " -_") it else '_' }
        .joinToString("")
        .take(90)
        .trim()
    return "Отчёт - ${name.ifBlank { "Досье" }}" +
        (if (version > 0) " - версия $version" else "") +
        (if (withSheet) " - с согласованием" else "") +
        ".pdf"
}

/**
 * Report screen for one dossier. Navigation to sources, history and approval is left to the
 * caller's callbacks; the approval callback receives the shown version number.
 */
@Composable
fun DossierReport(
    page: NativePage,
    client: PlatformClient,
    onSource: (JSONObject) -> Unit,
    onHistory: () -> Unit,
    onApproval: (Int) -> Unit,
) {
    val context = LocalContext.current
    val store = remember { PrivateStore(context) }
    val scope = rememberCoroutineScope()
    // Requires page.data to hold dossier.id; getString throws otherwise.
    val dossierId = page.data.getJSONObject("dossier").getString("id")
    val identity = client.identity
    // Saved reports are kept apart per signed-in identity and dossier.
    val cacheKey = remember(dossierId, identity) {
        // The key is the hex form of a SHA-256 digest, 64 characters behind the prefix, so any
        // identity or id text gives a key of the same form; remember recomputes it only when
        // either input changes.
        MessageDigest.getInstance("SHA-256")
            .digest("$identity|$dossierId".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .let { "report-$it" }
    }

    // Starts as the page data but is replaced by the snapshot from a loaded record, so the
    // heading, file name and sources list follow the report's snapshot rather than the live
    // dossier.
    var data by remember { mutableStateOf(page.data) }
    var report by remember { mutableStateOf<File?>(null) }
    var reportUpdated by remember { mutableStateOf("") }
    // 0 means no version has been chosen yet; the fetch work then opens the newest version.
    var reportVersion by remember { mutableStateOf(page.data.optInt("_reportVersion", 0)) }
    var reportLegacy by remember { mutableStateOf(false) }
    var exportSheet by remember { mutableStateOf(page.data.optBoolean("_approvedExportMode")) }
    var reportExportSheet by remember { mutableStateOf(false) }
    var reportPages by remember { mutableStateOf(0) }
    var highQuality by remember { mutableStateOf(false) }
    // Every increment reruns the fetch work, because it is one of that work's keys; any value
    // above 0 also skips the "already fetched" shortcut and enables the result message.
    var reportRetry by remember { mutableStateOf(0) }
    // Held as states too, for saveReport.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }
    var busy by busyState
    var error by errorState
    var exportMessage by messageState
    var approval by remember { mutableStateOf<JSONObject?>(null) }
    // Reruns whenever the report or version changes. Any failure other than cancellation clears
    // the approval, which also disables the sheet toggle.
    ForegroundWork(report, reportVersion) {
        // Approval is asked for only when a numbered version has a loaded file; in every other
        // case the previous approval value stays.
        if (reportVersion > 0 && report != null) {
            try {
                approval =
                    client.request("api/dossiers/$dossierId/reports/$reportVersion/approval") as JSONObject
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                approval = null
            }
        }
    }

    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    var pageNumber by remember { mutableStateOf(page.data.optInt("_reportPage", 1)) }
    var pageCount by remember { mutableStateOf(0) }
    var image by remember { mutableStateOf<android.graphics.Bitmap?>(null) }
    var sources by remember { mutableStateOf(page.data.optBoolean("_reportSources")) }

    // Writes the page number, sources toggle and sheet mode back into page.data when the page
    // leaves, so a new instance restores them through the optInt and optBoolean seeds above.
    DisposableEffect(page) {
        onDispose {
            page.data.put("_reportPage", pageNumber)
                .put("_reportSources", sources)
                .put("_approvedExportMode", exportSheet)
        }
    }

    // Copies a record into screen state, but only if its PDF can be opened from the cache;
    // otherwise it returns before changing anything. current = true keeps the page number, and
    // false resets it to 1. A record without a "dossier" snapshot is treated as legacy.
    suspend fun load(record: JSONObject, current: Boolean) {
        report = withContext(Dispatchers.IO) { openCachedPdf(context, client, record) } ?: return
        reportExportSheet = record.optBoolean("with_sheet")
        reportPages = record.optInt("report_pages")
        reportUpdated = record.optString("received")
        reportVersion = record.optInt("version")
        reportLegacy = !record.has("dossier")
        record.optJSONObject("dossier")?.let { data = it }
        if (!current) pageNumber = 1
    }

    // Reruns when a refresh is requested or the sheet mode flips. In order, it clears the view,
    // shows a saved record for the target version if one exists, possibly stops there, then
    // resolves version metadata, fetches the detail, builds a record, downloads the PDF if it is
    // not cached, saves the record and loads it.
    ForegroundWork(reportRetry, exportSheet) {
        report = null
        pageCount = 0
        image = null
        busy = true
        error = ""
        exportMessage = ""
        try {
            val target = page.data.optInt("_reportVersion", 0)
            // The saved record is looked up by target version, key and sheet mode, so a stored
            // copy can be shown before any network request.
            val saved = withContext(Dispatchers.IO) { readSavedRecord(store, target, cacheKey, exportSheet) }
            if (saved != null && report == null) {
                try {
                    load(saved, true)
                    // A failure while showing the saved copy is swallowed, so the network path
                    // below still runs.
                    withContext(Dispatchers.IO) { saveSavedRecord(store, target, cacheKey, saved, exportSheet) }
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Exception) {
                }
            }
            // An already fetched report is kept unless a refresh or the approval sheet needs a new one.
            if (!exportSheet && reportRetry == 0 && report != null && page.data.optBoolean("_reportFetched")) {
                // For example, reopening with _reportFetched set, no refresh and no sheet shows
                // the saved copy and makes no request at all.
                return@ForegroundWork
            }
            var reused = false
            val metadata = when {
                // The branches are tried in order: a pending creation posts a new report, an
                // explicit target needs only its number, and otherwise the newest listed version
                // is used.
                page.data.optBoolean("_reportNew") -> {
                    // The stored request id is reused, so retrying a failed creation sends the
                    // same id. A fresh id is written into page.data before the request goes out.
                    val request = page.data.optString("_newReportRequest").ifBlank {
                        UUID.randomUUID().toString().also { page.data.put("_newReportRequest", it) }
                    }
                    val created = client.request(
                        "api/dossiers/$dossierId/reports",
                        JSONObject().put("request_id", request),
                    ) as JSONObject
                    // The server's reused flag later chooses between the "no changes" message and
                    // the "saved" message.
                    reused = created.optBoolean("reused")
                    created
                }

                target > 0 -> JSONObject().put("version", target)

                else -> {
                    val list = client.request("api/dossiers/$dossierId/reports") as JSONObject
                    // optJSONObject(0) is null when the list is empty; in that case a report is
                    // created with a fresh request id.
                    list.getJSONArray("items").optJSONObject(0)
                        ?: client.request(
                            "api/dossiers/$dossierId/reports",
                            JSONObject().put("request_id", UUID.randomUUID().toString()),
                        ) as JSONObject
                }
            }
            val number = metadata.getInt("version")
            val detail = client.request("api/dossiers/$dossierId/reports/$number") as JSONObject
            // Falls back to the current page data when the detail has no snapshot.
            val snapshot = detail.optJSONObject("snapshot") ?: page.data
            // Only in sheet mode: the package's approval revision selects the download path, and
            // its pdf_sha256 replaces the version's hash in the record.
            val packageInfo = if (exportSheet) {
                client.request("api/dossiers/$dossierId/reports/$number/approved-export") as JSONObject
            } else {
                null
            }
            // The record is what load, the PDF cache and the saved-record store all read. Its
            // sha256 and sheet flag tell the sheet and plain variants of a version apart.
            val record = JSONObject()
                .put("received", detail.getString("created"))
                .put("dossier", snapshot)
                .put("version", number)
                .put("origin", detail.optString("origin"))
                .put("with_sheet", exportSheet)
                .put("report_pages", packageInfo?.optInt("report_pages", 0) ?: 0)
                .put("export_revision", packageInfo?.optInt("approval_revision", 0) ?: 0)
                .put("sha256", packageInfo?.getString("pdf_sha256") ?: detail.getString("pdf_sha256"))
            // A non-null result means this exact PDF is already cached, so the download is
            // skipped.
            val cached = withContext(Dispatchers.IO) { openCachedPdf(context, client, record) }
            if (cached == null) {
                val temporary = withContext(Dispatchers.IO) {
                    File.createTempFile("report", ".pdf", context.cacheDir)
                }
                // The download goes to a temporary file that is always removed afterwards.
                try {
                    client.downloadTo(
                        if (packageInfo == null) {
                            listOf("api", "dossiers", dossierId, "reports", number.toString(), "pdf")
                        } else {
                            listOf(
                                "api",
                                "dossiers",
                                dossierId,
                                "reports",
                                number.toString(),
                                "approved-exports",
                                packageInfo.getInt("approval_revision").toString(),
                                "pdf",
                            )
                        },
                        temporary,
                        if (exportSheet) 20000000 else 15000000,
                    )
                    withContext(Dispatchers.IO) { cacheTemporaryPdf(context, client, temporary, record) }
                } finally {
                    temporary.delete()
                }
            }
            // Stored before load, so the next opening can show it through readSavedRecord even if
            // load finds nothing.
            withContext(Dispatchers.IO) { saveRecordVariants(store, cacheKey, number, record, exportSheet) }
            // Example: a target of 3 that fetches version 3 keeps the current page, while a target
            // of 0 that resolves to version 5 goes to page 1.
            load(record, target == number)
            // Later runs then take the target branch with this version; clearing _reportNew makes
            // the next "new version" press issue a new request id.
            page.data.put("_reportFetched", true)
                .put("_reportVersion", number)
                .put("_reportNew", false)
            // The message appears only after refreshes or new-version requests made by the user,
            // not on the first load.
            if (reportRetry > 0) {
                exportMessage = if (reused) {
                    "Изменений нет. Открыта версия $number."
                } else {
                    "Сохранена версия $number."
                }
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (exc: Exception) {
            // If a saved copy was loaded earlier in this run, report is non-null and the error
            // says that copy is shown.
            error = (exc.message ?: "Не удалось сформировать отчёт") +
                (if (report != null) ". Показана сохранённая копия." else "")
        } finally {
            busy = false
        }
    }

    // Re-renders when the file, page, the PreviewMemory.reduced flag or the quality changes;
    // onStop drops the bitmap. Zoom and pan are reset for every render. renderPreviewPage returns
    // the bitmap and the total page count.
    ForegroundWork(report, pageNumber, PreviewMemory.reduced, highQuality, onStop = { image = null }) {
        image = null
        zoom = 1f
        pan = Offset.Zero
        val file = report ?: return@ForegroundWork
        try {
            val rendered = withContext(Dispatchers.IO) { renderPreviewPage(file, pageNumber, highQuality) }
            image = rendered.first
            pageCount = rendered.second
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (exc: Exception) {
            // Render errors share the error line with fetch errors, and a later successful fetch
            // clears it.
            error = exc.message ?: "Не удалось показать PDF"
        }
    }

    // uri is null when the user cancels the document picker, and then nothing is saved. report is
    // read when the result arrives, not when the picker opens.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { uri: Uri? ->
        val current = report
        if (uri != null && current != null) {
            // saveReport receives the state holders themselves so it can update busy, message and
            // error from its coroutine.
            scope.launch { saveReport(busyState, context, uri, current, messageState, errorState) }
        }
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        PageHeading(
            "Итоговый отчёт",
            data.getJSONObject("dossier").optString("name"),
            "ARKWELL / ДОСЬЕ",
        )
        // Shown once a record is loaded; a version of 0 is labelled as a saved copy.
        if (reportUpdated.isNotBlank()) Text(
            "${if (reportVersion > 0) "Версия $reportVersion · " else "Сохранённая копия · "}${reviewTime(reportUpdated)}",
            style = MaterialTheme.typography.bodySmall,
        )
        approval?.let { Badge("Согласование: ${approvalStatus(it.optString("status"))}") }
        if (report != null) Text(
            if (reportExportSheet) "PDF с листом согласования" else "Исходный PDF версии",
            style = MaterialTheme.typography.bodySmall,
        )
        if (reportLegacy) Text("Ранее сохранённый PDF. Снимка решений нет; сравнение недоступно.")
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (exportMessage.isNotBlank()) Text(exportMessage)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The file name is built from the snapshot data and whether the shown PDF carries the
            // sheet.
            TextButton(
                { exportLauncher.launch(reportName(data, reportVersion, reportExportSheet)) },
                enabled = !busy && report != null,
            ) { Text("Экспортировать отчёт") }
            TextButton(
                {
                    report?.let { file ->
                        try {
                            sharePdf(context, file)
                        } catch (exc: Exception) {
                            // Share failures are shown in the shared error line instead of being
                            // thrown.
                            error = exc.message.orEmpty()
                        }
                    }
                },
                enabled = !busy && report != null,
            ) { Text("Поделиться отчётом") }
        }
        FlowRow {
            TextButton(onHistory, enabled = !busy) { Text("История версий") }
            TextButton(
                {
                    // Saves the current page before navigating away, so returning to the report
                    // restores it.
                    page.data.put("_reportPage", pageNumber)
                    onApproval(reportVersion)
                },
                enabled = !busy && reportVersion > 0 && !reportLegacy,
            ) { Text("Согласование") }
            // Enabled only while the loaded version's approval status is "approved". Flipping it
            // reruns the fetch work, because exportSheet is one of its keys.
            TextButton(
                { exportSheet = !exportSheet },
                enabled = !busy && approval?.optString("status") == "approved",
            ) { Text(if (exportSheet) "Без листа согласования" else "С листом согласования") }
            TextButton({ reportRetry += 1 }, enabled = !busy) { Text("Обновить") }
            // As in versionButtons: the request id is kept while a new version is pending.
            TextButton(
                {
                    if (!page.data.optBoolean("_reportNew")) page.data.put("_newReportRequest", UUID.randomUUID().toString())
                    page.data.put("_reportNew", true)
                    // A new version always starts without the approval sheet.
                    exportSheet = false
                    reportRetry += 1
                },
                enabled = !busy,
            ) { Text(if (page.data.optBoolean("_reportNew")) "Повторить формирование" else "Новая версия") }
            TextButton({ sources = !sources }) { Text(if (sources) "Страницы" else "Источники") }
        }
        if (sources) {
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Ссылки на материалы досье. В PDF также сохранены ссылки; для их открытия получателю нужен доступ к платформе.",
                )
                // For each case, builds a result object in the shape SourceLink takes: the case id
                // plus its sources and ingestion lists, each defaulting to empty.
                for (case in (data.optJSONArray("cases") ?: JSONArray()).objects()) {
                    val result = JSONObject()
                        .put("id", case.getString("id"))
                        .put(
                            "result",
                            JSONObject()
                                .put("sources", case.optJSONArray("sources") ?: JSONArray())
                                .put("ingestion", case.optJSONArray("ingestion") ?: JSONArray()),
                        )
                    Text(displayTitle(case), style = MaterialTheme.typography.titleMedium)
                    // Gathers the sources of all findings and removes duplicates by comparing
                    // their JSON text.
                    val linked = (case.optJSONArray("findings") ?: JSONArray()).objects()
                        .flatMap { (it.optJSONArray("sources") ?: JSONArray()).objects() }
                        .distinctBy { it.toString() }
                    for (source in linked) {
                        SourceLink(result, source, onSource)
                    }
                    // Case files that no finding refers to are listed as well.
                    (case.optJSONArray("sources") ?: JSONArray()).objects()
                        .filter { source -> linked.none { it.optString("file") == source.optString("name") } }
                        .forEach { SourceLink(result, JSONObject().put("file", it.getString("name")), onSource) }
                }
            }
        } else {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Forward stays disabled while pageCount is 0, so before the first render only the
                // counter placeholder is shown.
                TextButton({ pageNumber -= 1 }, enabled = pageNumber > 1) { Text("←") }
                Text("$pageNumber / ${if (pageCount > 0) pageCount else "…"}")
                TextButton({ pageNumber += 1 }, enabled = pageNumber < pageCount) { Text("→") }
                TextButton({ highQuality = !highQuality }, enabled = !busy) {
                    Text(if (highQuality) "Обычно" else "Чётче")
                }
            }
            image?.let {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clipToBounds()
                        .pointerInput(pageNumber) {
                            detectTransformGestures { _, movement, change, _ ->
                                zoom = (zoom * change).coerceIn(1f, 5f)
                                pan = if (zoom > 1f) pan + movement else Offset.Zero
                            }
                        },
                ) {
                    Image(
                        it.asImageBitmap(),
                        "Страница $pageNumber итогового отчёта",
                        Modifier
                            .fillMaxSize()
                            .then(
                                if (zoom == 1f && pan == Offset.Zero) {
                                    Modifier
                                } else {
                                    Modifier.graphicsLayer(
                                        scaleX = zoom,
                                        scaleY = zoom,
                                        translationX = pan.x,
                                        translationY = pan.y,
                                    )
                                },
                            ),
                    )
                }
            }
        }
    }
}

// Row of save and share buttons for the generated report.
@Composable
private fun FlowRowScope.reportButtonsRow(
    save: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    file: MutableState<File?>,
    busy: MutableState<Boolean>,
    dossier: MutableState<JSONObject>,
    version: MutableState<Int>,
    viewedWithSheet: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Uses the same file-name rule as the main export button.
    Button(
        onClick = remember(save) { { save.launch(reportName(dossier.value, version.value, viewedWithSheet.value)) } },
        enabled = file.value != null && !busy.value,
    ) { saveReportLabel() }
    OutlinedButton(
        onClick = remember(context) {
            {
                try {
                    val authority = "${context.packageName}.documents"
                    // The authority must match the app's FileProvider declaration; getUriForFile
                    // throws for files outside its configured paths, and that error is shown.
                    val uri = FileProvider.getUriForFile(context, authority, file.value!!)
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).apply {
                                type = "application/pdf"
                                putExtra(Intent.EXTRA_STREAM, uri)
                                putExtra(Intent.EXTRA_SUBJECT, "Итоговый отчёт по досье")
                                // clipData together with FLAG_GRANT_READ_URI_PERMISSION lets the
                                // receiving app read the content URI.
                                clipData = ClipData.newUri(context.contentResolver, "Отчёт PDF", uri)
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            },
                            "Поделиться отчётом",
                        ),
                    )
                } catch (ex: Exception) {
                    error.value = ex.message ?: "Не удалось открыть меню отправки"
                }
            }
        },
        enabled = file.value != null && !busy.value,
    ) { shareReportLabel() }
}

// Row of version, approval, history and source controls for the report.
@Composable
private fun FlowRowScope.versionButtons(
    page: NativePage,
    onApproval: (Int) -> Unit,
    onHistory: () -> Unit,
    withSheet: MutableState<Boolean>,
    approval: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    number: MutableState<Int>,
    sources: MutableState<Boolean>,
    viewedWithSheet: MutableState<Boolean>,
    reportPages: MutableState<Int>,
    retry: MutableState<Int>,
    version: MutableState<Int>,
    legacy: MutableState<Boolean>,
) {
    // Shown while the sheet is on or the version is approved, so the sheet can still be switched
    // off if approval is lost.
    if (withSheet.value || approval.value?.optString("status") == "approved") {
        TextButton(
            onClick = remember {
                {
                    // Switching variants starts again at page 1, because the two PDFs can differ
                    // in page count.
                    number.value = 1
                    sources.value = false
                    withSheet.value = !withSheet.value
                }
            },
            enabled = !busy.value,
        ) { Text(if (withSheet.value) "Исходный PDF" else "PDF с листом согласования") }
    }
    if (viewedWithSheet.value && reportPages.value > 0) {
        TextButton(
            onClick = remember {
                {
                    sources.value = false
                    // Jumps to the first page after the report pages. For example, with
                    // reportPages = 7 it jumps to page 8.
                    number.value = reportPages.value + 1
                }
            },
            enabled = !busy.value,
        ) { sheetPageLabel() }
    }
    TextButton(
        onClick = remember(page) {
            {
                // A new request id is issued only when no new report is already pending.
                if (!page.data.optBoolean("_reportNew")) {
                    page.data.put("_newReportRequest", UUID.randomUUID().toString())
                }
                page.data.put("_reportNew", true)
                withSheet.value = false
                retry.value += 1
            }
        },
        enabled = !busy.value,
    ) { Text(if (page.data.optBoolean("_reportNew")) "Повторить формирование" else "Новая версия") }
    // Disabled until a numbered version is loaded.
    TextButton(onClick = remember(onApproval) { { onApproval(version.value) } }, enabled = !busy.value && version.value > 0) {
        approveVersionLabel()
    }
    TextButton(onClick = onHistory, enabled = !busy.value) { historyLabel() }
    TextButton(
        onClick = remember { { sources.value = !sources.value } },
        enabled = !legacy.value,
    ) { Text(if (sources.value) "К PDF" else "Источники досье") }
}

/** Shares a report PDF through the app's FileProvider, the same way the report buttons row does. */
fun sharePdf(context: Context, file: File) {
    // Throws if the FileProvider cannot map the file; callers catch and show the message.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.documents", file)
    context.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Итоговый отчёт по досье")
                clipData = ClipData.newUri(context.contentResolver, "Отчёт PDF", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            "Поделиться отчётом",
        ),
    )
}

/**
 * Fixed button labels used by the row composables.
 */
@Composable
private fun saveReportLabel() = Text("Экспортировать отчёт")

@Composable
private fun shareReportLabel() = Text("Поделиться отчётом")

@Composable
private fun sheetPageLabel() = Text("К листу согласования")

@Composable
private fun approveVersionLabel() = Text("Согласование")

@Composable
private fun historyLabel() = Text("История версий")
