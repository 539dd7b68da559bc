/*
 * Reloads the job named by the page's "id" and swaps the fresh data into that page's slot.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun loadJobPage(clientState: MutableState<PlatformClient?>, page: NativePage, pages: SnapshotStateList<NativePage>) {
    val client = clientState.value ?: return
    val job = client.request("api/jobs/${page.data.getString("id")}") as JSONObject

    // Replaces only while the same page instance is still on top, so leaving the page during the
    // request discards the result.
    if (pages.lastOrNull() === page) pages[pages.lastIndex] = NativePage("job", job)
}
