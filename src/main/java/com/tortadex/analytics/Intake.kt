/*
 * Runs a screen for assembling a case from a title and up to 30 document files, and keeps it as a
 * draft that outlives the screen. IntakeForm holds the state in Compose and restores any saved
 * draft once. Every edit (typing, picking documents, taking a photo, removing a file) goes through
 * autosave, which calls persist. persist snapshots the title, file list and request key, then
 * writes on DraftWrites.scope under DraftWrites.lock. A shared AtomicLong revision lets only the
 * newest requested write reach storage. Closing waits for its write before onClose, and submitting
 * saves with queued set and hands the pending write to submitForm.
 */
package com.tortadex.analytics

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks the combined list against the limits and throws IllegalArgumentException from require
 * when one is broken, so callers' state stays unchanged. For example, 29 current files plus 2
 * added gives 31 and fails. The byte limit is decimal, 30,000,000. Names must be unique across
 * both lists as exact strings, so a duplicate inside added also fails.
 */
internal fun appendDocuments(current: List<DraftFile>, added: List<DraftFile>): List<DraftFile> {
    val merged = current + added
    require(merged.size <= 30) { "До 30 файлов и 30 МБ на дело." }
    require(merged.sumOf { it.size } <= 30_000_000L) { "До 30 файлов и 30 МБ на дело." }
    require(merged.map { it.name }.toSet().size == merged.size) { "Такое имя уже есть в комплекте." }
    return merged
}

@Composable
fun IntakeForm(module: JSONObject, client: PlatformClient, onClose: () -> Unit, onSubmitted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var files by remember { mutableStateOf(listOf<DraftFile>()) }
    // The request key is replaced with a fresh UUID on every title or file change, so each saved
    // version of the content carries its own request_id.
    var key by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var cameraFile by remember { mutableStateOf<File?>(null) }
    var askClose by remember { mutableStateOf(false) }
    val records = remember { PrivateStore(context) }
    // Computed once per composition from the client and module id, it keys both the restore effect
    // and every saveDraft call.
    val recordId = remember { draftId(client, module.getString("id")) }
    // Mirrors the queued flag of the last requested write. closeDraft re-saves with it, so a draft
    // already queued for delivery stays queued when the user leaves.
    var queuedIntent by remember { mutableStateOf(false) }
    // Counter shared by every persist call from this form; each call takes the next value, and a
    // write runs only if its value is still the latest.
    val revision = remember { AtomicLong(0) }

    // Runs once per recordId. When restoreDraft returns null, the fresh title, key and empty list
    // stay as they are. busy blocks the controls while the read is on the IO dispatcher.
    LaunchedEffect(recordId) {
        busy = true
        try {
            withContext(Dispatchers.IO) { restoreDraft(records, recordId, context) }?.let { (value, restored) ->
                queuedIntent = value.optBoolean("queued")
                val body = value.getJSONObject("body")
                title = body.getString("title")
                key = body.getString("request_id")
                files = restored
                error = if (queuedIntent) "Ожидает отправки при восстановлении связи." else "Черновик восстановлен."
            }
        } catch (failure: CancellationException) {
            // Cancellation, for example when the form leaves composition, is rethrown rather than
            // shown as a restore error.
            throw failure
        } catch (failure: Exception) {
            error = "Не удалось восстановить черновик: ${failure.message}"
        } finally {
            busy = false
        }
    }

    // Unlike the Back buttons, the system back gesture is not disabled while busy, so closeDraft
    // itself returns early when busy() is true.
    BackHandler { closeDraft(scope, { busy }, { busy = it }, revision, { queuedIntent = it }, queuedIntent, { title }, files, key, module, records, recordId, client, context, onClose) { error = it } }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        busy = true
        scope.launch {
            runCatching {
                // All URIs are read before any state changes; if one read throws, runCatching
                // reports it and none of the picked files are added.
                val added = withContext(Dispatchers.IO) { uris.map { readDraftFile(context, it) } }
                addDocuments(files, { files = it }, { key = it }, { error = it }, scope, revision, { queuedIntent = it }, { title }, module, records, recordId, client, context, added)
            }.onFailure { failure -> error = failure.message ?: "Не удалось прочитать файл" }
            // Runs after success or failure, since runCatching swallows the exception.
            busy = false
        }
    }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val file = cameraFile
        // The temporary file is cleared from state before the coroutine starts, and the local copy
        // is used from here on.
        cameraFile = null
        scope.launch {
            if (success && file != null) {
                runCatching {
                    val added = withContext(Dispatchers.IO) {
                        listOf(draftFileFromBytes(context, file.name, "image/jpeg", file.readBytes()))
                    }
                    addDocuments(files, { files = it }, { key = it }, { error = it }, scope, revision, { queuedIntent = it }, { title }, module, records, recordId, client, context, added)
                }.onFailure { failure -> error = failure.message ?: "Не удалось прочитать фото" }
            }
            // The cache copy is deleted whether or not the photo succeeded or was added.
            withContext(Dispatchers.IO) { file?.delete() }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(onClick = { closeDraft(scope, { busy }, { busy = it }, revision, { queuedIntent = it }, queuedIntent, { title }, files, key, module, records, recordId, client, context, onClose) { error = it } }, enabled = !busy) { Text("Назад") }
        Text("Новое дело · ${module.optString("name")}", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(title, { title = it; key = UUID.randomUUID().toString(); autosave(scope, revision, { queuedIntent = it }, { title }, files, key, module, records, recordId, client, context, { error = it }, debounce = true) }, Modifier.fillMaxWidth(), enabled = !busy, label = { Text("Название дела") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { picker.launch(arrayOf("application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "image/jpeg", "image/png", "image/tiff", "text/*", "application/json")) }, enabled = !busy) { Text("Документы") }
            Button(onClick = {
                try {
                    val folder = File(context.cacheDir, "camera"); folder.mkdirs()
                    val out = File(folder, "${UUID.randomUUID()}.jpg")
                    // busy is set before the camera opens so no second capture or pick can start;
                    // the callback resets it.
                    cameraFile = out; busy = true
                    // The FileProvider authority is the package name plus ".documents".
                    // getUriForFile throws when no provider matches, which the catch below
                    // handles.
                    camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.documents", out))
                } catch (failure: Exception) {
                    // Undoes the setup from the try block, deleting the empty file and releasing
                    // busy, so a failed launch leaves no temporary file or locked form.
                    cameraFile?.delete(); cameraFile = null; busy = false; error = failure.message ?: "Камера недоступна"
                }
            }, enabled = !busy) { Text("Сфотографировать") }
        }
        Text("Снимки сохраняются без повторного сжатия. До 30 файлов и 30 МБ. Отправка — только по команде анализа.", style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.weight(1f)) {
            itemsIndexed(files) { index, file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Integer division plus one: 2048 bytes shows as 3 КБ and 0 bytes as 1 КБ.
                    Text("${file.name} · ${file.size / 1024 + 1} КБ", Modifier.weight(1f))
                    // After the assignment, files and key read the new values, so the autosave
                    // stores the shortened list. The removed file's copy leaves the draft folder,
                    // as in RemoveFileAction.
                    TextButton(onClick = { files = files.filterIndexed { itemIndex, _ -> itemIndex != index }; key = UUID.randomUUID().toString(); error = "Черновик сохраняется…"; autosave(scope, revision, { queuedIntent = it }, { title }, files, key, module, records, recordId, client, context, { error = it }, debounce = true); scope.launch(Dispatchers.IO) { DraftFiles.delete(context, file) } }, enabled = !busy) { Text("Убрать") }
                }
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Button(onClick = {
            busy = true
            val write = persist(revision, { queuedIntent = it }, { title }, files, key, module, records, recordId, client, context, queued = true)
            scope.launch { submitForm(write, context, client, onSubmitted, records, recordId, { files }, { error = it }, { busy = it }) }
        }, enabled = !busy && title.isNotBlank() && files.isNotEmpty()) { Text("Запросить анализ") }
        TextButton(onClick = { closeDraft(scope, { busy }, { busy = it }, revision, { queuedIntent = it }, queuedIntent, { title }, files, key, module, records, recordId, client, context, onClose) { error = it } }, enabled = !busy) { Text("Сохранить черновик и выйти") }
    }
    if (askClose) AlertDialog(onDismissRequest = { askClose = false }, title = { Text("Закрыть комплект?") }, text = { Text("Все материалы исчезнут на этом устройстве.") }, confirmButton = { TextButton(onClose) { Text("Закрыть") } }, dismissButton = { TextButton({ askClose = false }) { Text("Продолжить") } })
}

/**
 * Takes a snapshot at call time, so later edits do not change this write. It returns a Deferred
 * that resolves to the saved body, or to null when a newer write superseded it.
 */
private fun persist(
    revision: AtomicLong, setQueued: (Boolean) -> Unit, title: () -> String, files: List<DraftFile>,
    key: String, module: JSONObject, records: PrivateStore, recordId: String,
    client: PlatformClient, context: Context, queued: Boolean = false, debounce: Boolean = false
): Deferred<JSONObject?> {
    // The caller's queued flag is updated at once, before the write is even attempted.
    setQueued(queued)
    val generation = revision.incrementAndGet()
    val capturedTitle = title().trim(); val capturedFiles = files.toList(); val requestKey = key
    return DraftWrites.scope.async {
        // Debounced writes wait 350 ms first. When keys are typed quickly, generation 1 wakes to
        // find revision at 2 and returns null, and only generation 2 writes.
        if (debounce) delay(350)
        // The lock serialises writes, so the generation check and saveDraft cannot interleave with
        // another write.
        DraftWrites.lock.withLock {
            // A newer write has been requested since this one; skip it.
            if (generation != revision.get()) return@async null
            val draftBody = JSONObject().put("title", capturedTitle)
                .put("module", module.getString("id"))
                .put("request_id", requestKey)
                .put("files", JSONArray().also { array -> capturedFiles.forEach { array.put(it.json()) } })
            records.saveDraft(recordId, JSONObject()
                .put("identity", client.identity)
                .put("queued", queued)
                .put("body", draftBody))
            // Delivery is scheduled only after the queued draft is stored.
            if (queued) scheduleDelivery(context)
            draftBody
        }
    }
}

/**
 * Starts a non-queued save without waiting for it; the launched coroutine only awaits the result
 * to report failures through error.
 */
fun autosave(
    scope: CoroutineScope, revision: AtomicLong, setQueued: (Boolean) -> Unit,
    title: () -> String, files: List<DraftFile>, key: String, module: JSONObject,
    records: PrivateStore, recordId: String, client: PlatformClient, context: Context,
    error: (String) -> Unit, debounce: Boolean = false
) {
    val write = persist(revision, setQueued, title, files, key, module, records, recordId, client, context, queued = false, debounce = debounce)
    scope.launch {
        try {
            write.await()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error("Не удалось сохранить черновик: ${failure.message}")
        }
    }
}

private fun closeDraft(
    scope: CoroutineScope, busy: () -> Boolean, setBusy: (Boolean) -> Unit,
    revision: AtomicLong, setQueued: (Boolean) -> Unit, queued: Boolean, title: () -> String,
    files: List<DraftFile>, key: String, module: JSONObject, records: PrivateStore,
    recordId: String, client: PlatformClient, context: Context, onClose: () -> Unit,
    error: (String) -> Unit
) {
    if (busy()) return
    setBusy(true)
    // Passes the current queued flag rather than false, keeping a queued draft queued; onClose
    // runs only after the write completes.
    val write = persist(revision, setQueued, title, files, key, module, records, recordId, client, context, queued = queued)
    scope.launch {
        try {
            write.await()
            onClose()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // On a failed save the screen stays open with the message, and finally still releases
            // busy.
            error("Не удалось сохранить черновик: ${failure.message}")
        } finally {
            setBusy(false)
        }
    }
}

fun addDocuments(
    files: List<DraftFile>, setFiles: (List<DraftFile>) -> Unit,
    setKey: (String) -> Unit,
    error: (String) -> Unit, scope: CoroutineScope, revision: AtomicLong,
    setQueued: (Boolean) -> Unit,
    title: () -> String, module: JSONObject, records: PrivateStore,
    recordId: String, client: PlatformClient, context: Context, added: List<DraftFile>
) {
    // Throws before any state is touched when a limit is broken; the picker and camera callbacks
    // catch this through runCatching.
    val merged = appendDocuments(files, added)
    val requestKey = UUID.randomUUID().toString()
    setFiles(merged); setKey(requestKey); error("")
    // Saves at once without debounce, passing merged and the new key directly because the setters'
    // values are not visible through these parameters.
    autosave(scope, revision, setQueued, title, merged, requestKey, module, records, recordId, client, context, error)
}
