package com.tortadex.analytics

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Viewing cache in cacheDir: report PDFs per identity and record, and the source pages the viewer
 * downloads (sourcePageFolder). Clearing it keeps drafts and records, which live elsewhere.
 */
class PdfCache(context: Context) {
    private val root = File(context.cacheDir, "preview")
    private val reports = File(root, "reports")

    // A record names one exact PDF: its version, variant and hash under the signed-in identity.
    private fun file(identity: String, record: JSONObject) = File(
        reports,
        cacheId(
            "$identity|${record.optInt("version")}|${record.optBoolean("with_sheet")}|" +
                "${record.optInt("export_revision")}|${record.optString("sha256")}"
        ) + ".pdf",
    )

    /** Copies the downloaded file in; the temporary file itself is left to the caller. */
    fun save(identity: String, temporary: File, record: JSONObject) {
        reports.mkdirs()
        val target = file(identity, record)
        val part = File(reports, target.name + ".part")
        temporary.copyTo(part, overwrite = true)
        if (!part.renameTo(target)) {
            part.delete()
            error("Не удалось сохранить отчёт")
        }
    }

    /** The stored PDF for this record, or null when it was never saved or the cache was cleared. */
    fun open(identity: String, record: JSONObject): File? =
        file(identity, record).takeIf { it.isFile && it.length() > 0 }

    /** Bytes taken by reports and source pages. */
    fun stats(): Long = root.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    fun clear() {
        root.deleteRecursively()
    }
}

/** Where the source viewer keeps downloaded sources and pages; cleared with PdfCache. */
internal fun sourcePageFolder(context: Context) = File(context.cacheDir, "preview/sources").apply { mkdirs() }
