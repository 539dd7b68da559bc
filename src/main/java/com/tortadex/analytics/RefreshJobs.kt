/*
 * Reloads the workspace for the "jobs" section through the client in clientState, whatever section
 * is currently selected.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState

internal suspend fun refreshJobs(
    clientState: MutableState<PlatformClient?>,
    signedInState: MutableState<Boolean>,
    contextIndexState: MutableState<org.json.JSONObject>,
    rowsState: MutableState<List<org.json.JSONObject>>,
    caseCountState: MutableState<Int>,
) {
    // When clientState holds null, the call returns without any request or state change.
    val active = clientState.value ?: return
    refreshWorkspace(clientState, signedInState, contextIndexState, rowsState, caseCountState, active, "jobs")
}
