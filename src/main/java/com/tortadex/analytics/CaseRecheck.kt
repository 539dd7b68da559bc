/*
 * Shows the re-analysis panel for one case and keeps its request across restarts by storing it
 * locally under a per-account, per-case key. On entry, ForegroundWork loads any stored request
 * and, if it already has a job_id, fetches that job's status. sendRecheck stores the request with
 * its request_id before calling the server, then stores it again with the returned job_id. The
 * composable and both helpers share the pending, job, busy, confirm and error states, and the
 * job_id held in pending decides which buttons are shown.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Ключ локальной записи повтора для пары аккаунт + дело.
fun recheckRecordId(identity: String, caseId: String): String {
    // The "|" separator joins the two values before they go to cacheId, so the same case opened
    // under two accounts gets two separate records.
    return "recheck-" + cacheId("$identity|$caseId")
}

@Composable
fun CaseRecheck(
    case: JSONObject,
    client: PlatformClient,
    canSubmit: Boolean,
    onCase: (String) -> Unit,
    onJob: (JSONObject) -> Unit,
    onCompare: () -> Unit
) {
    // A non-blank previous_case_id marks this case as the result of an earlier recheck, so the
    // navigation buttons appear even for users who cannot submit.
    val previous = case.optJSONObject("result")?.optString("previous_case_id").orEmpty()
    if (previous.isNotBlank()) {
        OutlinedButton(onClick = { onCase(previous) }) { Text("Исходное дело") }
        OutlinedButton(onClick = onCompare) { Text("Сравнить результаты") }
    }
    // Users without submit rights get only those buttons; no record is loaded and no card is
    // drawn.
    if (!canSubmit) return
    val context = LocalContext.current
    val store = remember { PrivateStore(context) }
    val scope = rememberCoroutineScope()
    val id = case.getString("id")
    val recordId = recheckRecordId(client.identity, id)
    // Keying each state on id resets the panel when another case is shown in the same place.
    val pending = remember(id) { mutableStateOf<JSONObject?>(null) }
    val job = remember(id) { mutableStateOf<JSONObject?>(null) }
    // Starting as true keeps every action disabled until the stored request has been read.
    val busy = remember(id) { mutableStateOf(true) }
    val confirm = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf("") }
    // Восстанавливаем сохранённый запрос и подтягиваем статус его задачи.
    ForegroundWork(id) {
        busy.value = true
        try {
            pending.value = withContext(Dispatchers.IO) { caseRecheckLoad(store, recordId) }
            refreshJob(client, pending, job)
        } catch (cancel: CancellationException) {
            // Rethrowing lets the load stop when the panel leaves the screen, instead of showing
            // the cancellation as an error.
            throw cancel
        } catch (failure: Exception) {
            error.value = failure.message ?: "Не удалось обновить задачу"
        } finally {
            busy.value = false
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Повторный анализ", style = MaterialTheme.typography.titleMedium)
            Text(
                "Новый результат сохранится отдельным делом. Прежние результаты, решения и отчёты " +
                    "останутся доступны. Решения эксперта в новое дело автоматически не переносятся.",
            )
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            val jobJson = job.value
            val jobId = pending.value?.optString("job_id").orEmpty()
            // With no job_id, either nothing was ever sent, so the confirm dialog opens first, or
            // a request was saved but its acceptance was not, so the same request is sent again
            // without asking.
            if (jobId.isBlank()) {
                Button(onClick = {
                    if (pending.value == null) confirm.value = true else sendRecheck(scope, busy, error, confirm, pending, client, id, store, recordId, job, false)
                }, enabled = !busy.value) { Text(if (pending.value == null) "Повторить анализ" else "Повторить отправку запроса") }
            } else {
                if (jobJson != null) {
                    Text("Задача: ${jobStatus(jobJson.optString("status"))}")
                    OutlinedButton(onClick = { onJob(jobJson) }, enabled = !busy.value) { Text("Открыть задачу") }
                    val caseId = jobJson.optJSONObject("result")?.optString("case_id").orEmpty()
                    if (caseId.isNotBlank()) Button(onClick = { onCase(caseId) }, enabled = !busy.value) { Text("Открыть новое дело") }
                    // The three terminal statuses are the only cases that offer a new recheck, and
                    // it goes through the confirm dialog.
                    if (jobJson.optString("status") in setOf("succeeded", "failed", "cancelled")) {
                        TextButton(onClick = { confirm.value = true }, enabled = !busy.value) { Text("Начать новый повтор") }
                    }
                } else OutlinedButton(onClick = { sendRecheck(scope, busy, error, confirm, pending, client, id, store, recordId, job, false) }, enabled = !busy.value) { Text("Повторить загрузку статуса") }
                // busy and error are set before the coroutine starts, so the buttons are disabled
                // straight away.
                TextButton(onClick = { busy.value = true; error.value = ""; scope.launch { caseRecheckRefresh(client, pending, job, error, busy) } }, enabled = !busy.value) { Text("Продолжить проверку статуса") }
            }
        }
    }
    if (confirm.value) {
        // fresh=true makes sendRecheck ignore the pending request and create a new request_id.
        AlertDialog(onDismissRequest = { confirm.value = false }, confirmButton = {
            TextButton(onClick = { sendRecheck(scope, busy, error, confirm, pending, client, id, store, recordId, job, true) }, enabled = !busy.value) { Text("Создать новый запрос") }
        }, dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("Отмена") } }, title = { Text("Подтвердить новый повтор") },
            text = { Text("Сервер закрыл текущий повтор. Новый запрос создаст ещё одно отдельное дело.") })
    }
}

/**
 * When no job_id is stored this does nothing and leaves job unchanged. The response is cast
 * directly to JSONObject.
 */
suspend fun refreshJob(client: PlatformClient, pending: MutableState<JSONObject?>, job: MutableState<JSONObject?>) {
    val jid = pending.value?.optString("job_id").orEmpty()
    if (jid.isNotBlank()) job.value = client.request("api/jobs/$jid") as JSONObject
}

private fun sendRecheck(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>, confirm: MutableState<Boolean>, pending: MutableState<JSONObject?>, client: PlatformClient, id: String, store: PrivateStore, recordId: String, job: MutableState<JSONObject?>, fresh: Boolean) {
    // Blocks a second send while one is already running, for example after a double tap.
    if (busy.value) return
    busy.value = true; error.value = ""; confirm.value = false
    // With fresh=false and pending {"request_id":"a"}, the copy keeps "a". With fresh=true, or
    // when nothing is pending, a new UUID is used. Copying through toString keeps later puts off
    // the object held in state.
    val request = if (!fresh && pending.value != null) JSONObject(pending.value.toString()) else JSONObject().put("request_id", UUID.randomUUID().toString())
    scope.launch {
        try {
            // Saving before the network call means that if the call fails or the app stops, the
            // next attempt sends the same request_id.
            withContext(Dispatchers.IO) { saveRecheckRequest(store, recordId, request) }
            pending.value = request
            val accepted = client.request("api/jobs/recheck/$id", JSONObject().put("request_id", request.getString("request_id"))) as JSONObject
            // Once the job_id is stored, the panel switches to the status branch on the next
            // recomposition.
            val saved = JSONObject(request.toString()).put("job_id", accepted.getString("id"))
            withContext(Dispatchers.IO) { saveAcceptedRecheck(store, recordId, saved) }
            pending.value = saved; job.value = accepted
        }
        catch (cancel: CancellationException) { throw cancel }
        catch (failure: Exception) { error.value = "${failure.message ?: "Отправка не завершена"}. Повторная отправка использует тот же запрос." } finally { busy.value = false }
    }
}
