package com.tortadex.analytics

import android.content.Context

import org.json.JSONObject

/** Loads the saved draft, persists its body if it had to be migrated, and keeps only the files that still exist. */
internal suspend fun restoreDraft(records: PrivateStore, recordId: String, context: Context): Pair<JSONObject, List<DraftFile>>? {
    val saved = records.readDraft(recordId) ?: return null
    val body = saved.getJSONObject("body")
    // put replaces "body" inside saved itself, so the whole record is written back, and only when
    // migrate reports a change.
    if (DraftFiles.migrate(context, body)) records.saveDraft(recordId, saved.put("body", body))
    // Files missing on disk are dropped from the returned list only; the stored body still lists
    // them.
    return saved to body.getJSONArray("files").let { array -> (0 until array.length()).map { index -> DraftFile.from(array.getJSONObject(index)) }.filter { DraftFiles.exists(context, it) } }
}
