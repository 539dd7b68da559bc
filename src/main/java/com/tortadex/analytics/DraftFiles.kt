package com.tortadex.analytics

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draft documents on the device: each file is copied into noBackupFilesDir/drafts under a random id
 * when it is added, and stays there until the draft is sent or the file is removed from it.
 */
internal object DraftFiles {
    private const val CHUNK = 1_048_576

    fun folder(context: Context) = File(context.noBackupFilesDir, "drafts").apply { mkdirs() }

    private fun file(context: Context, id: String) = File(folder(context), id)

    fun save(context: Context, uri: Uri): DraftFile = readDraftFile(context, uri)

    fun exists(context: Context, file: DraftFile) = file(context, file.id).isFile

    fun delete(context: Context, file: DraftFile) {
        file(context, file.id).delete()
    }

    /**
     * Brings a stored body to the current form: a file entry without size or sha256 gets them from
     * its stored file. Returns true when the body was changed, so the caller saves it.
     */
    fun migrate(context: Context, body: JSONObject): Boolean {
        var changed = false
        for (entry in (body.optJSONArray("files") ?: JSONArray()).objects()) {
            if (entry.has("size") && entry.has("sha256")) continue
            val stored = file(context, entry.getString("draft_file"))
            if (!stored.isFile) continue
            entry.put("size", stored.length()).put("sha256", fileHash(stored))
            changed = true
        }
        return changed
    }

    /**
     * Uploads every file of the draft in chunks (resuming where the server's upload stands), then
     * sends the draft itself. The server answers a repeated request_id with the same job, so a
     * second delivery of one draft creates nothing new.
     */
    suspend fun submit(context: Context, client: PlatformClient, body: JSONObject): JSONObject {
        val files = JSONArray()
        for (entry in body.getJSONArray("files").objects()) {
            val draft = DraftFile.from(entry)
            val upload = client.request(
                "api/uploads",
                JSONObject().put("name", draft.name).put("size", draft.size).put("sha256", draft.sha256),
            ) as JSONObject
            val id = upload.getString("id")
            if (!upload.optBoolean("complete")) {
                RandomAccessFile(file(context, draft.id), "r").use { input ->
                    var offset = upload.optLong("offset")
                    while (offset < draft.size) {
                        val chunk = ByteArray(minOf(CHUNK.toLong(), draft.size - offset).toInt())
                        input.seek(offset)
                        input.readFully(chunk)
                        client.postBytes("api/uploads/$id/chunk", "offset=$offset", chunk)
                        offset += chunk.size
                    }
                }
            }
            files.put(JSONObject().put("name", draft.name).put("upload_id", id).put("size", draft.size).put("sha256", draft.sha256))
        }
        return client.request(
            "api/intake",
            JSONObject().put("title", body.getString("title")).put("module", body.getString("module"))
                .put("request_id", body.getString("request_id")).put("files", files),
        ) as JSONObject
    }
}

/** Copies a picked document into the draft folder, under its display name. */
internal fun readDraftFile(context: Context, uri: Uri): DraftFile {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "document"
    val bytes = (resolver.openInputStream(uri) ?: error("Не удалось прочитать файл")).use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Nothing bigger than a whole case may be read into memory.
            require(output.size() + read <= 30_000_000) { "До 30 файлов и 30 МБ на дело." }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
    return draftFileFromBytes(context, name, resolver.getType(uri).orEmpty(), bytes)
}

/**
 * Stores the bytes unchanged as a new draft file. A name without an extension gets the one of its
 * type, since the server reads a document by its extension.
 */
internal fun draftFileFromBytes(context: Context, name: String, mime: String, bytes: ByteArray): DraftFile {
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
    val fullName = if ('.' !in name && extension != null) "$name.$extension" else name
    val id = UUID.randomUUID().toString().replace("-", "")
    val target = File(DraftFiles.folder(context), id)
    val part = File(target.path + ".part")
    part.writeBytes(bytes)
    if (!part.renameTo(target)) {
        part.delete()
        error("Не удалось сохранить файл")
    }
    val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    return DraftFile(fullName, id, bytes.size.toLong(), sha256)
}
