/*
 * Writes the saved object to the private store under recordId.
 */
package com.tortadex.analytics

import org.json.JSONObject

suspend fun saveAcceptedRecheck(store: PrivateStore, recordId: String, saved: JSONObject?) {
    store.save(recordId, saved!!)
}
