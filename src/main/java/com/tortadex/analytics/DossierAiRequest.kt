package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun dossierAiRequest(
    client: PlatformClient,
    dossierId: String,
    reload: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    try {
        client.request("api/dossiers/$dossierId/ai", JSONObject())
        // Bumped only after a successful request, so failures trigger no reload; they show a notice.
        reload.value = reload.value + 1
    } catch (ce: CancellationException) {
        throw ce
    } catch (error: Exception) {
        notice(error.message ?: "ИИ не запущен")
    } finally {
        // Cleared on success, failure or cancellation.
        busy.value = false
    }
}
