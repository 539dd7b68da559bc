/*
 * Loads a field's name, edit permission and current value from the server into Compose state
 * holders. The entry function reads loadedState once and passes it on, so the first successful
 * load fills the edited text and later loads leave it alone. On later loads the server value goes
 * to latestState instead. Every successful load moves the baseline to the server value and clears
 * the conflict flag. loadingState is true only while the request runs.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun contextEditLoad(
    client: PlatformClient,
    path: String,
    loadingState: MutableState<Boolean>,
    titleState: MutableState<String>,
    permittedState: MutableState<Boolean>,
    baselineState: MutableState<String>,
    loadedState: MutableState<Boolean>,
    valueState: MutableState<String>,
    latestState: MutableState<String>,
    conflictState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // The flag is read before the request, so a first load that fails leaves it false and the next
    // call fills the form again.
    loadContext(
        client = client,
        path = path,
        loadingState = loadingState,
        titleState = titleState,
        permittedState = permittedState,
        baselineState = baselineState,
        loadedState = loadedState,
        valueState = valueState,
        latestState = latestState,
        conflictState = conflictState,
        errorState = errorState,
        loaded = loadedState.value,
    )
}

/**
 * Reads the field from the server. The first load fills the form; once loaded, the typed text stays
 * and the server's value goes to latestState, while the baseline moves to it for the next save.
 */
private suspend fun loadContext(
    client: PlatformClient,
    path: String,
    loadingState: MutableState<Boolean>,
    titleState: MutableState<String>,
    permittedState: MutableState<Boolean>,
    baselineState: MutableState<String>,
    loadedState: MutableState<Boolean>,
    valueState: MutableState<String>,
    latestState: MutableState<String>,
    conflictState: MutableState<Boolean>,
    errorState: MutableState<String>,
    loaded: Boolean,
) {
    loadingState.value = true
    try {
        // A non-object response fails this cast, and a missing key fails the getters below. Both
        // are caught as ordinary errors, and fields assigned before the failure keep their new
        // values.
        val data = client.request(path) as JSONObject
        titleState.value = data.getString("name")
        permittedState.value = data.getBoolean("can_edit")
        baselineState.value = data.getString("value")
        // Example: a first load of "A" sets the text to "A". A reload that gets "B" while the user
        // has typed "C" keeps "C", sets latestState and baseline to "B".
        if (!loaded) valueState.value = baselineState.value else latestState.value = baselineState.value
        loadedState.value = true
        conflictState.value = false
        // A field without edit permission still loads, but shows this message.
        errorState.value = if (permittedState.value) "" else "Нет прав на редактирование этого поля."
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a load error.
        throw e
    } catch (e: Exception) {
        errorState.value = e.message ?: "Не удалось загрузить данные"
    } finally {
        // Runs on success, failure and cancellation alike.
        loadingState.value = false
    }
}
