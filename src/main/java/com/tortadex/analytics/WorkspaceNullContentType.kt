/*
 * A content-type lambda that ignores its argument and returns null for any item.
 */
package com.tortadex.analytics

object WorkspaceNullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }

}
