/*
 * When the effect is disposed, it copies the current page number, the sources array and the
 * approved-export flag into the page's data. This keeps them after the composable leaves the
 * screen.
 */
package com.tortadex.analytics

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.json.JSONArray

class PageDisposeEffect(
    private val page: NativePage,
    private val number: MutableState<Int>,
    private val sources: MutableState<JSONArray>,
    private val withSheet: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        page.data.put("_reportPage", number.value).put("_reportSources", sources.value).put(
            "_approvedExportMode", withSheet.value,
        )
    }
}
