/*
 * Sends an empty JSON object to the case AI endpoint named by the "kind" value in k; success bumps
 * reload, and busy always resets.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun aiActionRequest(
    client: PlatformClient,
    cid: String,
    k: JSONObject,
    reload: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    try {
        // A missing "kind" key throws inside the try, so it is dropped like a failed request.
        client.request("api/cases/$cid/ai/${k.getString("kind")}", JSONObject())
        reload.value = reload.value + 1
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {
        // Request failures are ignored; the busy flag is cleared below.
    } finally {
        busy.value = false
    }
}
