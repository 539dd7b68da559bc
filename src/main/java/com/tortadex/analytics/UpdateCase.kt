/*
 * Refetches a case from the platform and, on success, clears the pending change, persists the
 * draft and hands the fresh case to onSaved.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

private suspend fun updateCase(
    client: PlatformClient,
    case: JSONObject,
    onSaved: (JSONObject) -> Unit,
    pending: MutableState<JSONObject?>,
    store: PrivateStore,
    draftId: String,
    note: MutableState<String>,
    error: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // A response that is not a JSONObject throws here and becomes error text.
        val updated = client.request("api/cases/${case.getString("id")}") as JSONObject
        // Cleared before persisting, so the saved draft keeps the note but no pending value.
        pending.value = null
        store.persistDraft(draftId, note.value, pending.value)
        onSaved(updated)
        error.value = ""
        message.value = "Дело обновлено. Проверьте изменения перед сохранением."
    } catch (cancelled: CancellationException) {
        // Rethrown so cancellation still propagates.
        throw cancelled
    } catch (ex: Exception) {
        error.value = ex.message ?: "Не удалось обновить дело"
    } finally {
        // busy is only cleared here, never set, so the caller raises it before calling.
        busy.value = false
    }
}
