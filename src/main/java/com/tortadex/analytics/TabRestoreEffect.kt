/*
 * When disposed, copies the current tabState index into page.selectedTab, so the page keeps the
 * last chosen tab.
 */
package com.tortadex.analytics

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TabRestoreEffect(
    private val page: NativePage,
    private val tabState: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        page.selectedTab = tabState.value
    }
}
