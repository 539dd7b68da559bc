package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Read failures return null, the same as a record that doesn't exist.
 */
internal fun readSavedRecord(store: PrivateStore, target: Int, key: String, withSheet: MutableState<Boolean>): JSONObject? = runCatching { store.read((if (target > 0) "$key-v$target" else key) + if (withSheet.value) "-approved" else "") }.getOrNull()
