/*
 * Asks for automatic AI on a case with an empty JSON body; only success increments reload,
 * failures are silently dropped, and busy always resets.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun autoAiRequest(
    client: PlatformClient,
    cid: String,
    reload: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    try {
        client.request("api/cases/$cid/ai/auto", JSONObject())
        reload.value = reload.value + 1
    } catch (ce: CancellationException) {
        // Rethrown so cancellation still stops the coroutine.
        throw ce
    } catch (_: Exception) {
    } finally {
        busy.value = false
    }
}
