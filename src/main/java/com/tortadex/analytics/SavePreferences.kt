/*
 * Sends the chosen country and zone, applies the zone the server echoes back, and reports the
 * outcome through the caller's states.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun savePreferences(client: PlatformClient, zones: List<JSONObject>, country: MutableState<String>, zone: MutableState<String>, message: MutableState<String>, reload: MutableState<Int>, saveError: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val body = JSONObject().put("country", country.value).put("timezone", zone.value).put("language", "ru")
        val saved = client.request("api/auth/preferences", body) as JSONObject
        // If the response has no preferences object, UserZone.zone is set to null; an unparseable
        // zone id throws into the error branch.
        UserZone.zone = saved.optJSONObject("preferences")?.optString("timezone")?.let(ZoneId::of)
        // first throws when the saved zone id is missing from zones, which ends up as a save
        // error.
        val selected = zones.first { it.optString("id") == zone.value }
        message.value = "Сохранено. Время показывается по поясу: ${selected.optString("name")}."
        // Bumped by one so readers of this state see a changed value.
        reload.value = reload.value + 1
    } catch (c: CancellationException) {
        // cancellation is passed on, not reported as a save error
        throw c
    } catch (error: Exception) {
        saveError.value = error.message ?: "Не удалось сохранить"
    } finally {
        // busy is cleared on success, on error and on cancellation.
        busy.value = false
    }
}
