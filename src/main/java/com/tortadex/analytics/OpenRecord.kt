/*
 * Refreshes the workspace under the "context" section, then resolves the record and replaces the
 * calling page with one for it. Dossiers are fetched from the server; other kinds are matched by
 * id in the refreshed context index.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun openRecord(pages: SnapshotStateList<NativePage>, page: NativePage, clientState: MutableState<PlatformClient?>, signedInState: MutableState<Boolean>, contextIndexState: MutableState<JSONObject>, rowsState: MutableState<List<JSONObject>>, caseCountState: MutableState<Int>, sectionState: MutableState<String>, kind: String, record: JSONObject) {
    // Throws when no client is set, where the other loaders just return.
    val client = clientState.value ?: error("Сеанс завершён")
    val section = "context"

    refreshWorkspace(clientState, signedInState, contextIndexState, rowsState, caseCountState, client, section)
    sectionState.value = section
    // Example: if kind "x" has no array in the index, or no element with the record's id, the
    // passed record itself is opened.
    val opened = if (kind == "dossiers") client.request("api/dossiers/${record.getString("id")}") as JSONObject else contextIndexState.value.optJSONArray(kind)?.objects()?.firstOrNull { it.optString("id") == record.getString("id") } ?: record

    // Swaps only if the calling page is still on top; the kind "dossiers" becomes page kind
    // "dossier" and other kinds keep their name.
    if (pages.lastOrNull() === page) {
        pages.removeAt(pages.lastIndex)
        pages.add(NativePage(if (kind == "dossiers") "dossier" else kind, opened))
    }
}
