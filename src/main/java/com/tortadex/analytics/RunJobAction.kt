/*
 * Posts an action for the page's job, then empties the page stack, switches to the jobs section
 * and refreshes the workspace with the client read at the start.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun runJobAction(clientState: MutableState<PlatformClient?>, page: NativePage, action: String, pages: SnapshotStateList<NativePage>, sectionState: MutableState<String>, signedInState: MutableState<Boolean>, contextIndexState: MutableState<JSONObject>, rowsState: MutableState<List<JSONObject>>, caseCountState: MutableState<Int>) {
    val client = clientState.value ?: return
    val section = "jobs"

    // The response is ignored; if this request throws, the stack and section stay as they were.
    client.request("api/jobs/${page.data.getString("id")}/$action", JSONObject())
    // Clearing the whole stack leaves the user at the section root instead of the job page.
    pages.clear()
    sectionState.value = section
    // The stack and section are already reset here, so they stay changed even if the refresh
    // throws.
    refreshWorkspace(clientState, signedInState, contextIndexState, rowsState, caseCountState, client, section)
}
