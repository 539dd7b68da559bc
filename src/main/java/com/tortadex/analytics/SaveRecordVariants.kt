/*
 * Saves the record under key-v<number>, adding -approved with the sheet; without the sheet, it
 * also saves under the plain key.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal fun saveRecordVariants(store: PrivateStore, key: String, number: Int, record: JSONObject, withSheet: Boolean) { store.save("$key-v$number" + if (withSheet) "-approved" else "", record); if (!withSheet) store.save(key, record) }
