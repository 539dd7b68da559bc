/*
 * Reads a record from a derived key, so target 3 with the sheet reads key-v3-approved; any failure
 * gives null.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal fun readSavedRecord(store: PrivateStore, target: Int, key: String, withSheet: Boolean): JSONObject? = runCatching { store.read((if (target > 0) "$key-v$target" else key) + if (withSheet) "-approved" else "") }.getOrNull()
