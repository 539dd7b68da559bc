/*
 * Commits a rename from the topmost edit page. It first patches cached pages locally: the parent
 * page and, for dossiers, every cached case and dossier page. It then reloads context data from
 * the server and pops the edit page.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun workspaceRenameCommit(
    pages: SnapshotStateList<NativePage>,
    page: NativePage,
    clientState: MutableState<PlatformClient?>,
    sectionState: MutableState<String>,
    signedInState: MutableState<Boolean>,
    contextIndexState: MutableState<JSONObject>,
    rowsState: MutableState<List<JSONObject>>,
    caseCountState: MutableState<Int>,
    kind: String,
    id: String,
    value: String,
) {
    // A page that is no longer on top returns without changing anything.
    if (pages.lastOrNull() !== page) return
    val parent = pages.getOrNull(pages.lastIndex - 1)
    // The kind "dossiers" maps to "dossier" pages, whose id is nested under "dossier".
    val parentMatches = parent != null && parent.kind == (if (kind == "dossiers") "dossier" else kind) &&
        (if (kind == "dossiers") parent.data.optJSONObject("dossier")?.optString("id") else parent.data.optString("id")) == id
    if (parentMatches && parent != null) {
        // Replaces the data with a changed copy rather than editing it in place.
        val next = copyContextObject(parent.data)
        if (kind == "dossiers") {
            next.put("dossier", copyContextObject(next.getJSONObject("dossier")).put("name", value))
        } else {
            next.put(contextField(kind), value)
        }
        parent.data = next
    }
    if (kind == "dossiers") {
        for (cached in pages) {
            if (cached.kind == "case") renameCaseContext(cached.data, id, value)?.let { cached.data = it }
            if (cached.kind == "dossier" && cached.data.optJSONObject("dossier")?.optString("id") == id) {
                cached.data = copyContextObject(cached.data).put(
                    "dossier",
                    copyContextObject(cached.data.getJSONObject("dossier")).put("name", value),
                )
            }
        }
    }
    // Throws if the session ended during the local updates.
    val client = clientState.value ?: error("Сеанс завершён")
    // In the context section a full refresh runs; otherwise only the context index reloads.
    if (sectionState.value == "context") {
        refreshWorkspace(clientState, signedInState, contextIndexState, rowsState, caseCountState, client, "context")
    } else {
        contextIndexState.value = client.request("api/context") as JSONObject
    }
    if (kind == "dossiers" && parentMatches && parent != null) {
        // Replaces the locally patched parent with the server's dossier.
        parent.data = client.request("api/dossiers/$id") as JSONObject
    }
    // Pops only if no page was pushed during the requests.
    if (pages.lastOrNull() === page) pages.removeAt(pages.lastIndex)
}
