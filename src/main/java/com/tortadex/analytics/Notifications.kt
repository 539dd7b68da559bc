/*
 * Schedules a persisted periodic background job and renders a paged inbox of notifications fetched
 * through the client. The composable keeps the list, the paging cursor, and the busy and error
 * flags in remembered state. The local load function fills that state from a JSON response: first
 * on entry, again whenever the refresh counter changes, and with a cursor to append older pages.
 * Android notification permission is rechecked after each load and after the permission dialog
 * returns.
 */
package com.tortadex.analytics

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * NotificationDelivery.ensure is called before the job is handed to JobScheduler. The job runs
 * every 900,000 ms (15 minutes) when any network is available and is persisted across reboots.
 * Scheduling again with the same job id replaces the earlier job instead of adding a second one.
 */
fun scheduleNotifications(context: Context) {
    NotificationDelivery.ensure(context)
    context.getSystemService(JobScheduler::class.java).schedule(
        JobInfo.Builder(2702, ComponentName(context, NotificationJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(900_000).setPersisted(true).build())
}

@Composable
fun NotificationInbox(client: PlatformClient, onOpen: (String) -> Unit, onCount: (Int) -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf(emptyList<JSONObject>()) }
    // Cursor for the next older page. Null means the server reported no further page, which hides
    // the load-more button.
    var next by remember { mutableStateOf<Int?>(null) }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Counter keyed by the LaunchedEffect, so each increment restarts it and reloads the first
    // page.
    var retry by remember { mutableStateOf(0) }
    var permitted by remember { mutableStateOf(NotificationDelivery.enabled(context)) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Rechecks delivery status after the dialog closes, whatever the answer. It then starts a
        // poll whose failures are swallowed by runCatching.
        permitted = NotificationDelivery.enabled(context); scope.launch { runCatching { NotificationDelivery.poll(context, client) } }
    }
    // Without a cursor the loaded page replaces the list; with one it is appended. Cancellation is
    // rethrown so a leaving composition stops the load. Other errors become the shown message,
    // with a fixed fallback text when the message is null. Busy is cleared in every case.
    suspend fun load(before: Int? = null) { busy = true; error = ""
        try {
            // For example, a cursor of 40 requests api/notifications/before/40.
            val response = client.request("api/notifications" + if (before== null) "" else "/before/$before") as JSONObject
            val loaded = (response.optJSONArray("items") ?: JSONArray()).objects()
            // distinctBy keeps the first item for each id, so an entry already shown that
            // reappears on the next page is not listed twice.
            items = if (before == null) loaded else (items + loaded).distinctBy { it.getString("id") }
            next = if (response.isNull("next_before")) null else response.getInt("next_before")
            // Reports the server's unread count to the caller after every successful load.
            onCount(response.getInt("unread_count")); permitted = NotificationDelivery.enabled(context)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "Не удалось загрузить уведомления" } finally { busy = false }
    }
    LaunchedEffect(retry) { load() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Уведомления", style = MaterialTheme.typography.titleLarge)
        if (!permitted) {
            Text("Уведомления сохраняются здесь. Разрешите уведомления Android, чтобы видеть их вне приложения.")
            // On API 33 and above, when POST_NOTIFICATIONS is not granted, the runtime prompt is
            // shown. Otherwise the app's notification settings screen is opened for this package.
            OutlinedButton({ if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) permission.launch(Manifest.permission.POST_NOTIFICATIONS) else context.startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.packageName)) }) { Text("Разрешить уведомления Android") }
        }
        TextButton({ retry++ }, enabled = !busy) { Text("Обновить") }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth()); if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The empty-state text waits until loading ends, so it does not appear during the
            // first fetch.
            if (items.isEmpty() && !busy) Text("Уведомлений пока нет.")
            items.forEach { item -> Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(item.getString("title"), style = MaterialTheme.typography.titleMedium); Text("${item.getString("dossier_name")} · версия ${item.getInt("version")}")
                // A resolved request takes precedence over the unread flag. A missing unread field
                // counts as read.
                Text(reviewTime(item.getString("created"))); Text(if (!item.isNull("resolved_at")) "Запрос уже обработан" else if (item.optBoolean("unread")) "Новое" else "Прочитано")
                Text(item.getString("actor_display")); Text(item.getString("comment")); OutlinedButton({ onOpen(item.getString("id")) }, enabled = !busy) { Text("Открыть запрос") }
            }} }
            // Passes the current cursor to load. The button is disabled while a load runs, so two
            // pages are not requested at once from it.
            if (next != null) TextButton({ scope.launch { load(next) } }, enabled = !busy) { Text("Загрузить ещё") }
        }
    }
}
