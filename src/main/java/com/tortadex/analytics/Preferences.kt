/*
 * Loads the user's saved country and time zone, along with the lists of countries and zones to
 * pick from, and lets the user change and save them. The load effect reruns whenever reload
 * changes. Saving is handed to savePreferences together with the states it may update. A
 * successful load also puts the saved zone into UserZone.zone, which loadUserZone sets once at
 * session start.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Country and time zone of the signed-in user (api/auth/preferences); times are shown in the saved zone. */
@Composable
fun PreferencesScreen(client: PlatformClient) {
    val scope = rememberCoroutineScope()
    val zones = remember { mutableStateOf(listOf<JSONObject>()) }
    val countries = remember { mutableStateOf(listOf<JSONObject>()) }
    val country = remember { mutableStateOf("") }
    val zone = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val saveError = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    // Starts true so Save stays disabled until the first load ends. The finally block clears it on
    // success, failure and cancellation alike.
    val busy = remember { mutableStateOf(true) }

    LaunchedEffect(reload.value) {
        try {
            val p = client.request("api/auth/preferences") as JSONObject
            zones.value = (p.optJSONArray("zones") ?: JSONArray()).objects()
            countries.value = (p.optJSONArray("countries") ?: JSONArray()).objects()
            val saved = p.getJSONObject("preferences")
            country.value = saved.optString("country")
            zone.value = saved.optString("timezone")
            // ZoneId.of throws on an empty or unknown id, and the catch shows that as an error.
            // Country and zone are already filled in by then, but UserZone.zone keeps its previous
            // value.
            UserZone.zone = ZoneId.of(zone.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            saveError.value = e.message ?: "Не удалось загрузить настройки"
        } finally {
            busy.value = false
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeading("Настройки", "Страна и часовой пояс: время в приложении показывается по этому поясу.")
        Text("Страна", style = MaterialTheme.typography.titleMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when its code matches. Picking one sets the country and replaces
            // the zone with that country's zone.
            for (c in countries.value) FilterChipZ(c.optString("name"), c.optString("code") == country.value) {
                country.value = c.optString("code")
                zone.value = c.optString("zone")
            }
        }
        // Trimming runs on every change, so a space typed at the end is removed at once and a
        // space cannot be typed inside a value.
        OutlinedTextField(zone.value, { zone.value = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Часовой пояс") }, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Suggestions appear only for a non-blank entry. A zone matches when its id and name,
            // joined by a space, contain the entry ignoring case. The exact current id is left
            // out, and at most six are shown.
            zones.value.filter { zone.value.isNotBlank() && (it.optString("id") + " " + it.optString("name")).contains(zone.value, ignoreCase = true) && it.optString("id") != zone.value }
                .take(6).forEach { z -> FilterChipZ(z.optString("name"), false) { zone.value = z.optString("id") } }
        }
        // Busy is set and both notices are cleared before the launch, so the button disables at
        // once and old text does not linger.
        Button(onClick = {
            busy.value = true
            message.value = ""
            saveError.value = ""
            scope.launch { savePreferences(client, zones.value, country, zone, message, reload, saveError, busy) }
        }, enabled = !busy.value && country.value.isNotBlank() && zone.value.isNotBlank()) { Text("Сохранить") }
        if (message.value.isNotBlank()) NoticeZ(message.value)
        if (saveError.value.isNotBlank()) NoticeZ(saveError.value, warn = true)
    }
}

/** Sets the saved time zone when a session starts: null when none is saved or the read fails, so the device zone is used. */
internal suspend fun loadUserZone(client: PlatformClient) {
    UserZone.zone = try {
        // Any failure, such as a missing preferences object or an unknown zone id, leaves null.
        // Cancellation is rethrown.
        ZoneId.of((client.request("api/auth/preferences") as JSONObject).getJSONObject("preferences").getString("timezone"))
    } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
}
