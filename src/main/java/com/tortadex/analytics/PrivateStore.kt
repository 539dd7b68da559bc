package com.tortadex.analytics

import android.content.Context
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The app's private JSON records on this device, one file per key in noBackupFilesDir, so sessions
 * and drafts are neither backed up nor restored onto another device. Keys are URL-encoded into file
 * names, so an identity such as "http://127.0.0.1:8000/|42" is a valid key too.
 */
class PrivateStore(context: Context) {
    private val folder = File(context.noBackupFilesDir, "records")

    private fun file(key: String) = File(folder, URLEncoder.encode(key, "UTF-8") + ".json")

    /** Null when nothing is stored under the key. */
    fun read(key: String): JSONObject? = synchronized(lock) {
        val file = file(key)
        if (file.isFile) JSONObject(file.readText()) else null
    }

    /** Written to a temporary file first and renamed, so a reader never sees half a record. */
    fun save(key: String, value: JSONObject) = synchronized(lock) {
        folder.mkdirs()
        val temporary = File(folder, file(key).name + ".tmp")
        temporary.writeText(value.toString())
        if (!temporary.renameTo(file(key))) {
            temporary.delete()
            error("Не удалось сохранить данные на устройстве")
        }
    }

    fun remove(key: String) {
        synchronized(lock) { file(key).delete() }
    }

    /** The stored draft of a form, "draft-<hash>" (see draftId). */
    fun readDraft(id: String): JSONObject? = read(id)

    /**
     * A queued draft is also kept under "queued-<id>", which DeliveryService sends; saving the draft
     * unqueued (after an edit) withdraws that copy, so an old body is never sent.
     */
    fun saveDraft(id: String, value: JSONObject) = synchronized(lock) {
        save(id, value)
        if (value.optBoolean("queued")) save("queued-$id", value) else remove("queued-$id")
    }

    /** Keys of the queued copies, for DeliveryService to read and send. */
    fun queuedDrafts(): List<String> = synchronized(lock) {
        (folder.list() ?: emptyArray()).filter { it.endsWith(".json") }
            .map { URLDecoder.decode(it.removeSuffix(".json"), "UTF-8") }
            .filter { it.startsWith("queued-") }
            .sorted()
    }

    /**
     * Called with "queued-<id>" once the server took the submission with this request_id: the queued
     * copy and the draft itself are dropped, but only while they still hold that request_id, so a
     * draft changed meanwhile stays.
     */
    fun acknowledge(key: String, requestId: String) = synchronized(lock) {
        for (stored in listOf(key, key.removePrefix("queued-"))) {
            if (read(stored)?.optJSONObject("body")?.optString("request_id") == requestId) remove(stored)
        }
    }

    /** A note with its pending request; a blank note with nothing pending removes the record. */
    fun persistDraft(id: String, note: String, pending: JSONObject?) {
        if (note.isBlank() && pending == null) remove(id)
        else save(id, JSONObject().put("note", note).put("pending", pending))
    }

    private companion object {
        val lock = Any()
    }
}
