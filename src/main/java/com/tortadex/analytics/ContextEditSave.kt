/*
 * Sends the edited text with an expected value and, on success, takes the server's returned value
 * as both baseline and form text, then calls onSaved. If onSaved fails, the save still counts, and
 * only a card-refresh message is shown. A failed save leaves the form text untouched, and sets the
 * conflict flag only for HTTP 409. This function never sets savingState to true; it only clears it
 * at the end.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun contextEditSave(
    client: PlatformClient,
    path: String,
    submitted: String,
    expected: String,
    onSaved: suspend (String, String, String) -> Unit,
    kind: String?,
    id: String?,
    baselineState: MutableState<String>,
    valueState: MutableState<String>,
    savedState: MutableState<Boolean>,
    errorState: MutableState<String>,
    conflictState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
) {
    try {
        val payload =
            JSONObject()
                .put("value", submitted)
                .put("expected", expected)
        val response = client.request(path, payload)
        response as JSONObject
        // The stored value comes from the response, not from submitted, so any server-side change
        // is what the form shows.
        baselineState.value = response.getString("value")
        valueState.value = baselineState.value
        savedState.value = true
        try {
            // A null kind or id throws here and is reported by the catch below, with savedState
            // already true.
            onSaved(kind!!, id!!, baselineState.value)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val detail = error.message ?: "проверьте связь"
            errorState.value = "Изменения сохранены. Не удалось обновить карточку: $detail"
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // A 409 RequestFailure marks a conflict, and any other error resets the flag to false.
        val conflict =
            error is RequestFailure &&
                error.status == HttpURLConnection.HTTP_CONFLICT
        conflictState.value = conflict
        errorState.value =
            error.message
                ?: "Не удалось сохранить изменения. Ваш текст остался в форме."
    } finally {
        savingState.value = false
    }
}
