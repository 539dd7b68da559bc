/*
 * Callable that appends a "module" page wrapping its row to the shared page list.
 */
package com.tortadex.analytics

import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject

class AddModulePage(private val pages: SnapshotStateList<NativePage>, private val row: JSONObject) : () -> Unit { override fun invoke() { pages.add(NativePage("module", row)) } }
