/*
 * Returns whatever the private store holds under the given record id.
 */
package com.tortadex.analytics

import org.json.JSONObject

suspend fun caseRecheckLoad(store: PrivateStore, recordId: String): JSONObject? {
    return store.read(recordId)
}
