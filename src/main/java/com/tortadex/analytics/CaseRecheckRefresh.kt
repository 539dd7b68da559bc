/*
 * Runs refreshJob on the pending and job states and reports any non-cancellation failure as a
 * message in errorState.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun caseRecheckRefresh(
    client: PlatformClient,
    pending: MutableState<JSONObject?>,
    job: MutableState<JSONObject?>,
    errorState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    try {
        refreshJob(client, pending, job)
    } catch (cause: CancellationException) {
        // Cancellation propagates instead of being shown as an error.
        throw cause
    } catch (cause: Exception) {
        // The fallback text is used only when the exception has no message.
        errorState.value = cause.message ?: "Не удалось обновить задачу"
    } finally {
        // Runs on every exit, including cancellation, so the busy flag is always cleared.
        busyState.value = false
    }
}
