package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Approved saves never write the bare key, leaving the unapproved copy there.
 */
internal fun saveRecordVariants(store: PrivateStore, key: String, number: Int, record: JSONObject, withSheet: MutableState<Boolean>) { store.save("$key-v$number" + if (withSheet.value) "-approved" else "", record); if (!withSheet.value) store.save(key, record) }
