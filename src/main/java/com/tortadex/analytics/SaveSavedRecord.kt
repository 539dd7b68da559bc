/*
 * Writes the record to the same derived key that readSavedRecord builds from target, key and the
 * sheet flag.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal fun saveSavedRecord(store: PrivateStore, target: Int, key: String, saved: JSONObject, withSheet: Boolean) { store.save((if (target > 0) "$key-v$target" else key) + if (withSheet) "-approved" else "", saved) }
