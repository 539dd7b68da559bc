/*
 * Holds one row together with the workspace's shared state references so that a click can open
 * that case later. Invoking it passes every held reference to Workspace.openCase, along with the
 * row's id.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class OpenCaseAction(
    private val row: JSONObject,
    private val pages: SnapshotStateList<NativePage>,
    private val client: MutableState<PlatformClient?>,
    private val signedIn: MutableState<Boolean>,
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
    /**
     * getString throws a JSONException when the row has no "id" key, and the lookup runs on each
     * invocation, not at construction.
     */
    override fun invoke() = Workspace.openCase(
        pages, client, signedIn, scope, busy, error, legalPending, ownerMode,
        needsActivation, intake, rows, password, row.getString("id")
    )
}
