/*
 * Posts a withdrawal of the consent_pd key and calls onWithdrawn only if the request does not
 * throw; other failures go to the error state.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun withdrawConsent(
    client: PlatformClient,
    onWithdrawn: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        client.request("api/legal/withdraw", JSONObject().put("key", "consent_pd"))
        onWithdrawn()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Не получилось"
    } finally {
        // Runs on every exit path, including cancellation, so busy never stays set.
        busy.value = false
    }
}
