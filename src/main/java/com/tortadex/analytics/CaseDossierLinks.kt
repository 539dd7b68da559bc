/*
 * Shows which dossiers a case is linked to and, when linking is allowed, lets the user attach the
 * case to another dossier. The add button fetches the context, keeps only dossiers not yet linked,
 * labels each with its project name and opens a dialog. Confirming sends the case id to the chosen
 * dossier, re-reads the case and passes it to onSaved. The options, selected, dialog, busy and
 * error states are shared by both coroutines and the dialog, and busy disables the controls while
 * a request runs.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CaseDossierLinks(case: JSONObject, client: PlatformClient, canLink: Boolean, onSaved: (JSONObject) -> Unit, onContext: (JSONObject) -> Unit) {
    // Derived from case on every recomposition, so after onSaved supplies a refreshed case both
    // the list and the exclusion filter follow it; a missing contexts array gives an empty list.
    val linked = (case.optJSONArray("contexts") ?: JSONArray()).objects()
    var options by remember { mutableStateOf(emptyList<JSONObject>()) }; var selected by remember { mutableStateOf<JSONObject?>(null) }
    var dialog by remember { mutableStateOf(false) }; var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Text("Связанные досье", style = MaterialTheme.typography.titleMedium)
    if (linked.isEmpty()) Text("Дело пока не связано с досье. Решения и комментарии сохраняются в деле.")
    linked.forEach { dossier ->
        OutlinedButton(onClick = { onContext(JSONObject(dossier.toString()).put("_type", "dossiers")) }) {
            Text("${dossier.optString("name")} · ${dossier.optString("project_name")}")
        }
    }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    // The loading coroutine rethrows cancellation instead of showing it as an error, and its
    // finally block clears busy whether the load succeeds or fails.
    if (canLink) OutlinedButton(onClick = { busy = true; error = ""; scope.launch {
        try {
            val context = client.request("api/context") as JSONObject
            // Keyed by id so each dossier's project_id resolves with one lookup; with duplicate
            // ids the last project wins, and a project without an id makes getString throw into
            // the catch below.
            val projects = (context.optJSONArray("projects") ?: JSONArray()).objects().associateBy { it.getString("id") }
            // Offer only dossiers the case is not linked to yet, tagged with their project name
            options = (context.optJSONArray("dossiers") ?: JSONArray()).objects()
                .filter { dossier -> linked.none { it.getString("id") == dossier.getString("id") } }
                .map { dossier -> JSONObject(dossier.toString()).put("project_name", projects[dossier.optString("project_id")]?.optString("name").orEmpty()) }
            // The selection is cleared each time the dialog opens, so a dossier picked earlier,
            // which may be linked by now, cannot be confirmed.
            selected = null; dialog = true
        } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "Не удалось загрузить досье" } finally { busy = false }
    } }, enabled = !busy) { Text(if (busy) "Сохраняем…" else "Добавить дело в досье") }
    // Tapping outside does nothing while a request runs, so the dialog cannot close in the middle
    // of a save.
    if (dialog) AlertDialog(
        onDismissRequest = { if (!busy) dialog = false },
        confirmButton = { TextButton(onClick = {
            val dossier = selected ?: return@TextButton
            busy = true; error = ""
            scope.launch { try {
                // The link is written first and the case is read again afterwards. The dialog
                // closes only if both requests succeed; otherwise the error appears inside it and
                // the choice stays selected.
                client.request("api/dossiers/${dossier.getString("id")}/cases", JSONObject().put("case_id", case.getString("id")))
                onSaved(client.request("api/cases/${case.getString("id")}") as JSONObject); dialog = false
            } catch (e: kotlinx.coroutines.CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "Не удалось сохранить связь с досье" } finally { busy = false } }
        }, enabled = selected != null && !busy) { Text("Добавить") } },
        dismissButton = { TextButton(onClick = { dialog = false }, enabled = !busy) { Text("Отмена") } },
        title = { Text("Досье") },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Все решения, комментарии и источники дела станут доступны в выбранном досье.")
                if (options.isEmpty()) Text("Нет доступных досье для добавления. Создайте досье в разделе «Досье» или проверьте текущие связи.")
                options.forEach { dossier ->
                    OutlinedButton(onClick = { selected = dossier }, enabled = !busy) {
                        Text((if (selected?.optString("id") == dossier.optString("id")) "✓ " else "") + "${dossier.optString("name")} · ${dossier.optString("project_name")}")
                    }
                }
                // Repeated inside the dialog because the dialog covers the error text shown above
                // the add button.
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
