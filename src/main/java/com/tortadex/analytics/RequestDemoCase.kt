/*
 * Asks the server for a demo case of the credit module, then counts it and opens it as a new page.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

internal suspend fun requestDemoCase(pages: SnapshotStateList<NativePage>, clientState: MutableState<PlatformClient?>, signedInState: MutableState<Boolean>, caseCountState: MutableState<Int>) {
    val client = clientState.value ?: return
    val demo = client.request("api/demo", JSONObject().put("module", "credit")) as JSONObject

    // Counter and page change only if the same client is still set and the user is still signed in
    // after the request; otherwise the case is discarded.
    if (clientState.value === client && signedInState.value) {
        caseCountState.value = caseCountState.value + 1
        pages.add(NativePage("case", demo))
    }
}
