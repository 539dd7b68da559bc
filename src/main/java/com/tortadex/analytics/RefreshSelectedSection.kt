/*
 * Reloads the workspace for whichever section sectionState currently names, through the client
 * held in clientState.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState

internal suspend fun refreshSelectedSection(
    clientState: MutableState<PlatformClient?>,
    sectionState: MutableState<String>,
    signedInState: MutableState<Boolean>,
    contextIndexState: MutableState<org.json.JSONObject>,
    rowsState: MutableState<List<org.json.JSONObject>>,
    caseCountState: MutableState<Int>,
) {
    // When clientState holds null, for example before loginAndRefresh has set it, nothing is
    // fetched and no state changes.
    val active = clientState.value ?: return
    refreshWorkspace(clientState, signedInState, contextIndexState, rowsState, caseCountState, active, sectionState.value)
}
