/*
 * Turns a per-item content-type lambda into one that takes an index, by passing it items[index].
 */
package com.tortadex.analytics

class WorkspaceItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws IndexOutOfBoundsException.
        return contentType(items[index])
    }

}
