/*
 * Fetches the catalog and pushes a page for its "credit" entry onto the page stack.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray

internal suspend fun addCreditModule(pages: SnapshotStateList<NativePage>, clientState: MutableState<PlatformClient?>, signedInState: MutableState<Boolean>) {
    val client = clientState.value ?: return
    // Throws with a message when no entry has that id; the cast also throws if the response is not
    // an array.
    val module = (client.request("api/catalog") as JSONArray).objects().firstOrNull { it.optString("id") == "credit" } ?: error("Направление «Кредитное досье МСБ» недоступно")

    // Drops the result if the client was replaced or the user signed out while the request was
    // suspended.
    if (clientState.value === client && signedInState.value) pages.add(NativePage("module", module))
}
