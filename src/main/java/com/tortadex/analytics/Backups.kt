/*
 * Shows the backup list, alerts and schedule from one api/backups response, and sends each button
 * press through a shared AdminAction. Every action sets busy, shows its returned text or error,
 * and then bumps reload, which reruns the load so the screen shows the new state. The schedule
 * fields live only in local state until the save button sends them.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** Full backups of the platform, their verification, alerts and schedule (api/backups). */
@Composable
fun BackupsScreen(client: PlatformClient) {
    val action = rememberAdminAction()
    var backups by remember { mutableStateOf(listOf<JSONObject>()) }
    var alerts by remember { mutableStateOf(listOf<JSONObject>()) }
    var enabled by remember { mutableStateOf(true) }
    var hours by remember { mutableStateOf("") }
    var keep by remember { mutableStateOf("") }

    // Keyed on action.reload, this runs on first display and again after every action, successful
    // or not, since run increments reload in its finally block. Cancellation is rethrown so that
    // leaving the screen is not shown as an error.
    LaunchedEffect(action.reload) {
        try {
            // A response that is not a JSON object throws ClassCastException here, and the general
            // catch turns it into the error notice.
            val b = client.request("api/backups") as JSONObject
            backups = (b.optJSONArray("backups") ?: JSONArray()).objects()
            alerts = (b.optJSONArray("alerts") ?: JSONArray()).objects()
            // getJSONObject throws when settings is missing. By then backups and alerts are
            // already updated, while the schedule fields keep their earlier values.
            val s = b.getJSONObject("settings")
            enabled = s.optBoolean("enabled")
            // optInt gives 0 for a missing value, so the field then shows "0".
            hours = s.optInt("interval_hours").toString()
            keep = s.optInt("keep").toString()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { action.error = e.message ?: "Не удалось загрузить копии" }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeading("Резервные копии", "Полная копия базы и оригиналов документов, её проверка и расписание.")
        action.Result()
        Button(onClick = { action.run { createFullBackup(client) } }, enabled = !action.busy) { Text("Создать полную копию") }
        for (a in alerts) {
            NoticeZ(reviewTime(a.optString("created")) + " · " + a.optString("text"), warn = !a.optBoolean("read"))
            if (!a.optBoolean("read")) TextButton(onClick = { action.run { markAlertRead(client, a) } }, enabled = !action.busy) { Text("Прочитано") }
        }
        Text("Копии", style = MaterialTheme.typography.titleMedium)
        for (b in backups) {
            // Size is shown in mebibytes: 5242880 bytes gives 5242880 / 1048576 = 5.0.
            // String.format uses the default locale, so the decimal separator may be a comma. Any
            // status other than "verified" is printed with the error field.
            Text(
                reviewTime(b.optString("created")) + " · " + b.optString("by") + " · " + "%.1f".format(b.optLong("size") / 1_048_576.0) + " МБ · " +
                    "файлов: " + b.optInt("originals") + " · " + (if (b.optString("status") == "verified") "проверена " + reviewTime(b.optString("verified_at")) else "ошибка: " + b.optString("error")),
            )
            TextButton(onClick = { action.run { verifyBackup(client, b) } }, enabled = !action.busy) { Text("Проверить " + b.optString("id")) }
        }
        Text("Расписание", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(enabled, { enabled = it })
            Text("Копировать по расписанию")
        }
        // Non-digits are dropped as they are typed, so "12h" becomes "12". The 1–720 range in the
        // label is not checked here.
        OutlinedTextField(hours, { hours = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Интервал, часов (1–720)") }, singleLine = true)
        OutlinedTextField(keep, { keep = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Хранить копий (1–100)") }, singleLine = true)
        // An empty field, or digits too long for an Int, gives null from toIntOrNull and is sent
        // as 0. For example, "99999999999" is sent as 0.
        Button(onClick = {
            val body = JSONObject().put("enabled", enabled).put("interval_hours", hours.toIntOrNull() ?: 0).put("keep", keep.toIntOrNull() ?: 0)
            action.run { saveBackupSettings(client, body) }
        }, enabled = !action.busy) { Text("Сохранить расписание") }
    }
}
