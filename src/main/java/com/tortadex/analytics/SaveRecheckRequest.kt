/*
 * Writes the request object to the private store under recordId.
 */
package com.tortadex.analytics

import org.json.JSONObject

suspend fun saveRecheckRequest(store: PrivateStore, recordId: String, request: JSONObject?) {
    store.save(recordId, request!!)
}
