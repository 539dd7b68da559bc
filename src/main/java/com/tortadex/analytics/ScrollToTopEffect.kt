/*
 * Jumps the list to its first item without animation, suspending until done.
 */
package com.tortadex.analytics

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
