/*
 * Provides an edit screen for one text field of a dossier, company or project, plus JSON helpers
 * that rename a context inside a copied object. The form loads the field and its edit permission
 * from one path and keeps the loaded text as a baseline. On save it sends the typed text with that
 * baseline as "expected". A 409 failure locks saving until the server value is reloaded and shown
 * for comparison. After a successful save the onSaved callback refreshes the caller, and it can be
 * retried from the open-card button.
 */
package com.tortadex.analytics

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Picks the field the form edits for each section kind. Any other kind throws
 * IllegalStateException through error, so ContextEditForm fails before it builds a request path.
 */
fun contextField(kind: String) = when (kind) {
    "dossiers" -> "name"
    "companies" -> "registration"
    "projects" -> "description"
    else -> error("Неизвестный раздел")
}
/**
 * Unlike contextField, an unknown kind does not throw here and falls back to the dossier label.
 */
fun contextEditLabel(kind: String) = when (kind) {
    "companies" -> "Реквизиты компании"
    "projects" -> "Описание проекта"
    else -> "Название досье"
}
/**
 * True only when the kind's array holds an entry with this id whose can_edit is true. A missing
 * array, a missing entry or an absent flag all give false, and with duplicate ids the first match
 * decides.
 */
fun contextCanEdit(index: JSONObject, kind: String, id: String): Boolean =
    index.optJSONArray(kind)?.objects()?.firstOrNull { it.optString("id") == id }?.optBoolean("can_edit") == true
@Composable
fun ContextEditForm(page: NativePage, client: PlatformClient, onClose: () -> Unit, onSaved: suspend (String, String, String) -> Unit) {
    val kind = page.data.getString("kind")
    val id = page.data.getString("id")
    val field = contextField(kind)
    // For example kind "projects" and id "7" give "api/projects/7/description", and both loading
    // and saving use this path.
    val path = "api/$kind/$id/$field"
    // Input is cut to this length as it is typed, so a 200-character paste into a dossier name
    // keeps only 180 characters.
    val limit = when (kind) {
        "companies" -> 100
        "projects" -> 2000
        else -> 180
    }
    val scope = rememberCoroutineScope()
    var value by remember(page) { mutableStateOf("") }
    // The last value the server confirmed. It drives the unsaved-change checks and is sent as
    // "expected" on save.
    var baseline by remember(page) { mutableStateOf("") }
    var title by remember(page) { mutableStateOf(page.data.optString("name")) }
    var loaded by remember(page) { mutableStateOf(false) }
    var allowed by remember(page) { mutableStateOf(false) }
    var loading by remember(page) { mutableStateOf(true) }
    var saving by remember(page) { mutableStateOf(false) }
    var done by remember(page) { mutableStateOf(false) }
    var error by remember(page) { mutableStateOf("") }
    var conflict by remember(page) { mutableStateOf(false) }
    // Set only by a compare reload of a form that is already loaded, and shown beside the user's
    // text.
    var server by remember(page) { mutableStateOf<String?>(null) }
    var discard by remember(page) { mutableStateOf(false) }
    // Closing does nothing while a save runs. It leaves at once when saved, never loaded or
    // unchanged, and otherwise asks for confirmation.
    fun close() {
        if (!saving) if (done || !loaded || value == baseline) onClose() else discard = true
    }
    // With compare set, an already loaded form keeps the typed text and shows the server value beside it.
    suspend fun load(compare: Boolean = false) {
        loading = true
        try {
            // A non-object response or a missing key throws, and the catch below reports it as a
            // load error, leaving the previous state in place.
            val data = client.request(path) as JSONObject
            title = data.getString("name")
            allowed = data.getBoolean("can_edit")
            baseline = data.getString("value")
            // Only the first load fills the field. Later loads refresh just the baseline, so the
            // next save is checked against the newer server value while the typed text stays.
            if (!loaded) value = baseline else if (compare) server = baseline
            loaded = true
            // Clearing conflict re-enables saving, now against the reloaded baseline.
            conflict = false
            error = if (allowed) "" else "Нет прав на редактирование этого поля."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не удалось загрузить данные"
        } finally {
            loading = false
        }
    }
    // Reruns only the onSaved callback with the saved baseline, because the server write already
    // succeeded; the saving flag blocks double taps.
    fun openCard() {
        if (saving) return
        saving = true
        scope.launch {
            try {
                onSaved(kind, id, baseline)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = "Изменения сохранены. Не удалось обновить карточку: ${e.message ?: "проверьте связь"}"
            } finally {
                saving = false
            }
        }
    }
    BackHandler { close() }
    ForegroundWork(page) {
        // Loading stops after the first success, so later runs of this block cannot overwrite the
        // user's edits.
        if (!loaded) load()
    }
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TextButton({ close() }, enabled = !saving) { Text("Назад") }
        Text(contextEditLabel(kind), style = MaterialTheme.typography.headlineSmall)
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (done) {
            Text("Изменения сохранены.")
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            Button({ openCard() }, enabled = !saving) { Text("Открыть карточку") }
        } else {
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (loaded) {
                OutlinedTextField(
                    value,
                    { value = it.take(limit) },
                    Modifier.fillMaxWidth(),
                    enabled = allowed && !saving && !loading,
                    label = { Text(contextEditLabel(kind)) },
                    supportingText = { Text("${value.length} / $limit") },
                    minLines = if (kind == "projects") 4 else 1,
                    singleLine = kind == "dossiers"
                )
                if (kind != "dossiers") Text("Поле можно оставить пустым.", style = MaterialTheme.typography.bodySmall)
                server?.let {
                    Note("Сейчас на сервере", it.ifBlank { "Не указано" })
                    Text("Ваш текст оставлен в поле. Сравните его с актуальным значением перед сохранением.")
                }
            }
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // Shown before the first successful load or after a 409. The compare flag only affects
            // a form that has already loaded.
            if (!loaded || conflict) {
                OutlinedButton({
                    scope.launch { load(compare = true) }
                }, enabled = !loading && !saving) { Text(if (conflict) "Загрузить актуальные данные" else "Повторить загрузку") }
            }
            // Save is enabled only when the field is loaded, permitted and changed, nothing is
            // running, no conflict is pending, and a dossier name is not blank. On failure the
            // message is shown, and a RequestFailure with status 409 sets conflict.
            Button({
                if (!saving && !loading && !done) {
                    // Captures the text and baseline at tap time so the request carries what the
                    // user saw, even if state changes before the coroutine runs.
                    val submitted = value
                    val base = baseline
                    saving = true
                    error = ""
                    scope.launch {
                        runCatching {
                            (client.request(
                                path,
                                JSONObject()
                                    .put("value", submitted)
                                    .put("expected", base)
                            ) as JSONObject).getString("value")
                        }.onSuccess {
                            // The server's returned value replaces both baseline and field
                            // content, because it may differ from the submitted text.
                            baseline = it
                            value = it
                            conflict = false
                            done = true
                            // The save counts as done even if this callback fails; its error
                            // appears next to the open-card retry. runCatching also catches
                            // cancellation, so it is rethrown explicitly after clearing saving.
                            runCatching { onSaved(kind, id, it) }.onFailure { e ->
                                if (e is CancellationException) {
                                    saving = false; throw e
                                }
                                error = "Изменения сохранены. Не удалось обновить карточку: ${e.message ?: "проверьте связь"}"
                            }
                            saving = false
                        }.onFailure { e ->
                            error = e.message
                                ?: "Не удалось сохранить"; conflict = (e as? RequestFailure)?.status == 409; saving = false
                        }
                    }
                }
            }, enabled = loaded && allowed && !loading && !saving && !conflict && value != baseline && (kind != "dossiers" || value.isNotBlank())) { Text("Сохранить") }
        }
        if (saving) LinearProgressIndicator(Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))
    }
    // Confirming calls onClose directly and skips the checks in close, which throws away the typed
    // text.
    if (discard) AlertDialog(
        { discard = false },
        confirmButton = { TextButton({
            discard = false
            onClose()
        }) { Text("Выйти") } },
        dismissButton = { TextButton({ discard = false }) { Text("Остаться") } },
        title = { Text("Изменения не сохранены") },
        text = { Text("Внесённый текст не будет сохранён.") }
    )
}

/**
 * Shallow copy: nested objects and arrays remain shared with the source.
 */
@Throws(JSONException::class)
fun copyContextObject(source: JSONObject): JSONObject = JSONObject().apply {
    source.keys().forEach { key -> put(key, source.get(key)) }
}

@Throws(JSONException::class)
fun renameCaseContext(source: JSONObject, id: String, name: String): JSONObject? {
    val contexts = source.optJSONArray("contexts") ?: return null
    if (contexts.objects().none { it.optString("id") == id }) return null
    val updated = JSONArray()
    for (index in 0 until contexts.length()) {
        var item = contexts.getJSONObject(index)
        if (item.optString("id") == id) item = copyContextObject(item).put("name", name)
        updated.put(item)
    }
    return copyContextObject(source).put("contexts", updated)
}
