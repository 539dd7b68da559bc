/*
 * Posts the payload to "api/" plus kind, stores the returned record in createdState, then passes
 * kind and the record to onCreated. A failed request sets errorState and returns before anything
 * is stored. A failure in onCreated gets its own message because the record already exists.
 * Cancellation is rethrown and savingState is reset in every case.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun contextCreateSubmit(
    client: PlatformClient,
    kind: String?,
    payload: JSONObject,
    onCreated: suspend (String, JSONObject) -> Unit,
    createdState: MutableState<JSONObject>,
    errorState: MutableState<String>,
    savingState: MutableState<Boolean>
) {
    try {
        val record = try {
            // A response that is not a JSONObject throws ClassCastException, which the handler
            // below reports like a failed request.
            client.request("api/" + kind, payload) as JSONObject
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            errorState.value = cause.message ?: "Не удалось создать запись. Введённые данные сохранены в форме."
            // The enclosing finally still runs on this return, so savingState is cleared.
            return
        }
        createdState.value = record
        // The record already exists here; a failure only affects opening it.
        try {
            onCreated(kind!!, record)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            errorState.value = "Запись создана. Не удалось открыть её: " + (cause.message ?: "проверьте связь")
        }
    } finally {
        savingState.value = false
    }
}
