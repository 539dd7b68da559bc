/*
 * Invoking sends a demo request for the row's module through Workspace.runRequest, handing it the
 * shared busy, error and session state plus a block. A returned response becomes a new "case"
 * page, and the case counter is incremented.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class RunCaseRequest(
    private val row: JSONObject,
    private val pages: SnapshotStateList<NativePage>,
    private val client: MutableState<PlatformClient?>,
    private val signedIn: MutableState<Boolean>,
    private val caseCount: MutableState<Int>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val legalPending: MutableState<Boolean>,
    private val ownerMode: MutableState<Boolean>,
    private val needsActivation: MutableState<Boolean>,
    private val intake: MutableState<JSONObject?>,
    private val rows: MutableState<List<JSONObject>>,
    private val password: MutableState<String>
) : () -> Unit {
    override fun invoke() = Workspace.runRequest(scope, busy, error, pages, legalPending, ownerMode, needsActivation, intake, signedIn, client, rows, password) {
        // Exits the block without a request when no client is set; active is captured so the
        // identity check after the call can compare against it.
        val active = client.value ?: return@runRequest
        // The cast throws a ClassCastException if request returns anything other than a
        // JSONObject.
        val response = active.request("api/demo", JSONObject().put("module", row.getString("id"))) as JSONObject
        // Drop the result if the client was replaced or the user signed out while the request ran
        if (client.value === active && signedIn.value) {
            caseCount.value = caseCount.value + 1
            pages.add(NativePage("case", response))
        }
    }
}
