/*
 * Turns a per-item key lambda into one that takes an index over items.
 */
package com.tortadex.analytics

class WorkspaceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
