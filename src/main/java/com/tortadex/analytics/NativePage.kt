package com.tortadex.analytics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

/**
 * A native page of a given [kind] backed by its page-data JSON.
 * [data] is observable state, so replacing it recomposes the page; [selectedTab]
 * and [scrollOffset] are plain fields kept across such replacements.
 */
class NativePage(val kind: String, initialData: JSONObject) {
    var data: JSONObject by mutableStateOf(initialData)
    /**
     * Changing these does not trigger recomposition.
     */
    var selectedTab: Int = 0
    var scrollOffset: Int = 0
    /**
     * Unlike the fields above, changes to this map are observed, and entries persist when data is
     * replaced.
     */
    val qualityExpanded: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()
}
