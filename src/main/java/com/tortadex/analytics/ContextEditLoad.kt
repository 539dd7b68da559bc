package com.tortadex.analytics

import androidx.compose.runtime.MutableState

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
    // loaded is read from loadedState once, before loadContext runs, so it reflects the state at
    // call time; the other states are passed through unchanged.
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
