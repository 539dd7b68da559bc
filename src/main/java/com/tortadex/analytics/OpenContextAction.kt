/*
 * Holds one row plus the shared workspace state and, when invoked, forwards all of it to
 * Workspace.openContext. It also carries a contextIndex state, which the case action does not.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class OpenContextAction(
    private val row: JSONObject,
    private val pages: SnapshotStateList<NativePage>,
    private val client: MutableState<PlatformClient?>,
    private val contextIndex: MutableState<JSONObject>,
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
     * The whole row object is passed instead of its id, so no key is read here and a row without
     * an id doesn't throw at this point.
     */
    override fun invoke() = Workspace.openContext(
        pages, client, contextIndex, signedIn, scope, busy, error, legalPending,
        ownerMode, needsActivation, intake, rows, password, row
    )
}
