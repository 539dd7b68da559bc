/*
 * Refreshes the workspace for the given key through refreshWorkspace, only while a platform client
 * exists.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun workspaceKeyRefresh(
    clientState: MutableState<PlatformClient?>,
    key: String,
    signedInState: MutableState<Boolean>,
    contextIndexState: MutableState<JSONObject>,
    rowsState: MutableState<List<JSONObject>>,
    caseCountState: MutableState<Int>,
) {
    // Without a client nothing runs and no state changes.
    clientState.value?.let { client ->
        refreshWorkspace(clientState, signedInState, contextIndexState, rowsState, caseCountState, client, key)
    }
}
