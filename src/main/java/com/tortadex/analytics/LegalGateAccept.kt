/*
 * Sends the key and hash of each shown document with agree set to true, then calls onAccepted once
 * the request returns. Cancellation is rethrown; other failures set the error message, and a 409
 * status also clears the agreement and status and increments attempt.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun acceptDocuments(
    client: PlatformClient,
    onAccepted: () -> Unit,
    docs: List<JSONObject>,
    error: MutableState<String?>,
    agree: MutableState<Boolean>,
    status: MutableState<JSONObject?>,
    attempt: MutableState<Int>,
    busy: MutableState<Boolean>
) {
    try {
        val shown = JSONArray()
        // getString throws if a document lacks key or hash, so that failure reaches the error
        // branch before any request is sent.
        docs.forEach { doc ->
            shown.put(JSONObject().put("key", doc.getString("key")).put("hash", doc.getString("hash")))
        }
        client.request("api/legal/accept", JSONObject().put("agree", true).put("documents", shown))
        onAccepted()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Не получилось"
        // A conflict means the documents changed: reset the consent and reload them
        if (e is RequestFailure && e.status == 409) {
            agree.value = false
            status.value = null
            attempt.value = attempt.value + 1
        }
    } finally {
        busy.value = false
    }
}
