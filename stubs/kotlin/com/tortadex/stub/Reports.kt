// Stands in for the Tortadex platform server: dossier report versions (PDF made with pdfbox), history and comparison.
package com.tortadex.stub

import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.json.JSONObject

const val FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"
private const val PAGE = 10

/** Writes wrapped lines of text onto A4 pages of a document, adding pages as they fill. */
class PdfText(val doc: PDDocument) {
    private val font = PDType0Font.load(doc, File(FONT))
    private val known = HashMap<Char, Boolean>()
    private var cs: PDPageContentStream? = null
    private var y = 0f

    fun page() { cs?.close(); val p = PDPage(PDRectangle.A4); doc.addPage(p); cs = PDPageContentStream(doc, p); y = 790f }
    fun gap() { y -= 8f }
    fun close() { cs?.close(); cs = null }

    fun line(text: String, size: Float = 10f, indent: Float = 0f) {
        val clean = text.replace(Regex("\\s+"), " ").trim().filter { ch -> known.getOrPut(ch) { runCatching { font.encode(ch.toString()) }.isSuccess } }
        val width = 495f - indent
        var rest = clean
        do {
            var cut = rest.length
            while (cut > 1 && font.getStringWidth(rest.take(cut)) / 1000 * size > width) cut = rest.lastIndexOf(' ', cut - 1).takeIf { it > 0 } ?: (cut - 1)
            if (cs == null || y < 50) page()
            cs!!.beginText(); cs!!.setFont(font, size); cs!!.newLineAtOffset(50f + indent, y); cs!!.showText(rest.take(cut)); cs!!.endText()
            y -= size * 1.45f
            rest = rest.drop(cut).trimStart()
        } while (rest.isNotEmpty())
    }
}

fun pdfBytes(doc: PDDocument): ByteArray = ByteArrayOutputStream().also { doc.save(it) }.toByteArray()

fun StubServer.reportsOf(did: String): JSONObject = table("reports").optJSONObject(did)
    ?: JSONObject().put("versions", jarr(emptyList())).put("requests", JSONObject()).also { table("reports").put(did, it) }

fun StubServer.report(did: String, v: String): JSONObject =
    reportsOf(did).optJSONArray("versions").objs().firstOrNull { it.optInt("version").toString() == v } ?: throw Fail(404, "Версия отчёта $v не найдена.")

fun StubServer.reportFile(did: String, name: String) = File(dir("reports", did), name)

fun StubServer.reports() {
    route("GET", "api/dossiers/{id}/reports") { call -> reportList(call.user, call.param("id"), null) }
    route("GET", "api/dossiers/{id}/reports/before/{cursor}") { call ->
        reportList(call.user, call.param("id"), call.param("cursor").toIntOrNull() ?: throw Fail(400, "Курсор — целое число."))
    }
    route("POST", "api/dossiers/{id}/reports") { call ->
        val u = call.need("admin", "analyst", "expert")
        val d = readDossier(u, call.param("id"))
        val rid = call.body.optString("request_id")
        if (!rid.matches(Regex("[A-Za-z0-9_-]{8,64}"))) throw Fail(422, "Нужен request_id.")
        val all = reportsOf(d.getString("id"))
        val versions = all.getJSONArray("versions").objs()
        all.getJSONObject("requests").optJSONObject(rid)?.let { return@route it }
        val snapshot = dossierPage(d)
        val fingerprint = sha256(snapshot.toString().toByteArray())
        val latest = versions.lastOrNull()
        val answer = if (latest != null && latest.optString("fingerprint") == fingerprint) JSONObject().put("version", latest.getInt("version")).put("reused", true)
        else JSONObject().put("version", makeReport(u, d, snapshot, fingerprint, (latest?.optInt("version") ?: 0) + 1).getInt("version")).put("reused", false)
        all.getJSONObject("requests").put(rid, answer)
        answer
    }
    route("GET", "api/dossiers/{id}/reports/{v}") { call ->
        val d = readDossier(call.user, call.param("id"))
        val r = report(d.getString("id"), call.param("v"))
        JSONObject().put("version", r.getInt("version")).put("created", r.getString("created")).put("origin", r.getString("origin"))
            .put("creator_display", r.optString("creator_display")).put("pdf_sha256", r.getString("pdf_sha256")).put("pages", r.getInt("pages"))
            .put("snapshot", r.getJSONObject("snapshot"))
    }
    route("GET", "api/dossiers/{id}/reports/{v}/pdf") { call ->
        val d = readDossier(call.user, call.param("id"))
        Raw(reportFile(d.getString("id"), "v${report(d.getString("id"), call.param("v")).getInt("version")}.pdf").readBytes(), "application/pdf")
    }
    route("GET", "api/dossiers/{id}/reports/compare/{older}/{newer}") { call ->
        val d = readDossier(call.user, call.param("id"))
        compareReports(report(d.getString("id"), call.param("older")).getJSONObject("snapshot"), report(d.getString("id"), call.param("newer")).getJSONObject("snapshot"))
    }
}

private fun StubServer.reportList(u: JSONObject, did: String, before: Int?): JSONObject {
    readDossier(u, did)
    val older = reportsOf(did).getJSONArray("versions").objs().reversed().filter { before == null || it.getInt("version") < before }
    val page = older.take(PAGE)
    return JSONObject().put("items", jarr(page.map { r ->
        val a = r.getJSONObject("approval")
        JSONObject().put("version", r.getInt("version")).put("created", r.getString("created")).put("creator_display", r.optString("creator_display"))
            .put("origin", r.getString("origin")).put("pdf_sha256", r.getString("pdf_sha256"))
            .put("approval", JSONObject().put("status", a.getString("status")).put("approved_by", a.optString("approved_by")).put("approved_at", a.opt("approved_at")))
    })).put("next_before", if (older.size > PAGE) page.last().getInt("version") else JSONObject.NULL)
}

/** Freezes the dossier page as a new version and renders its PDF. */
private fun StubServer.makeReport(u: JSONObject, d: JSONObject, snapshot: JSONObject, fingerprint: String, version: Int): JSONObject {
    val created = now()
    val bytes = PDDocument().use { doc -> PdfText(doc).also { writeReport(it, snapshot, version, created, displayName(u)) }.close(); pdfBytes(doc) }
    reportFile(d.getString("id"), "v$version.pdf").writeBytes(bytes)
    val r = JSONObject().put("version", version).put("created", created).put("creator_id", u.getString("id")).put("creator_display", displayName(u))
        .put("origin", "snapshot").put("fingerprint", fingerprint).put("pdf_sha256", sha256(bytes)).put("pages", Loader.loadPDF(bytes).use { it.numberOfPages })
        .put("snapshot", snapshot)
        .put("approval", JSONObject().put("status", "draft").put("revision", 0).put("approved_by", "").put("approved_at", JSONObject.NULL)
            .put("approved_role", "").put("events", jarr(emptyList())).put("requests", JSONObject()))
    reportsOf(d.getString("id")).getJSONArray("versions").put(r)
    return r
}

private fun writeReport(t: PdfText, s: JSONObject, version: Int, created: String, creator: String) {
    val cases = s.optJSONArray("cases").objs()
    val uses = s.optJSONArray("sources").objs().flatMap { it.optJSONArray("uses").objs() }
    t.line("Отчёт по досье «${s.getJSONObject("dossier").optString("name")}»", 16f)
    t.line("Версия $version · сформирован $created · $creator", 9f)
    t.line("Компания: ${s.optJSONObject("company")?.optString("name").orEmpty()} · Проект: ${s.optJSONObject("project")?.optString("name").orEmpty()}")
    t.line(s.optString("limitation"), 9f); t.gap()
    t.line("Что проверить", 13f)
    t.line("Дел: ${cases.size} · с обновлёнными источниками: ${cases.count { it.optJSONObject("freshness")?.optBoolean("requires_recheck") == true }}")
    t.line("Замечаний без решения: ${cases.sumOf { c -> c.optJSONArray("findings").objs().count { it.optString("review") !in decided } }} · фактов без проверки: ${cases.sumOf { (it.optInt("facts_count") - it.optInt("reviewed_facts")).coerceAtLeast(0) }}")
    t.line("Использований источников с нарушенной целостностью: ${uses.count { it.optString("integrity") in setOf("missing", "changed") }}")
    for (c in cases) {
        t.gap(); t.line("Дело: ${c.optString("title")} · ${c.optString("created").take(10)}", 12f)
        if (c.optJSONObject("freshness")?.optBoolean("requires_recheck") == true) t.line("Источники обновлены — требуется повторная проверка.", 9f, 10f)
        uses.filter { it.optString("case_id") == c.optString("id") }.forEach { t.line("Источник: ${it.optString("name")} · sha256 ${it.optString("sha256").take(16)} · ${it.optString("integrity")}", 8f, 10f) }
        for (f in c.optJSONArray("findings").objs()) {
            t.line("• ${f.optString("title")} — ${reviewLabel(f.optString("review"))} (${f.optString("severity").ifBlank { "info" }})", 10f, 10f)
            f.optString("explanation", f.optString("description")).takeIf { it.isNotBlank() }?.let { t.line("Обоснование: $it", 9f, 20f) }
            f.optString("review_note").takeIf { it.isNotBlank() }?.let { t.line("Решение: $it", 9f, 20f) }
            f.optJSONArray("sources").objs().take(5).forEach { t.line("Источник: ${loc(it)} ${it.optString("quote").take(200)}", 8f, 20f) }
            f.optJSONArray("review_history").objs().forEach { h -> t.line("${h.optString("at").take(16).replace('T', ' ')} · ${h.optString("actor_display")} · ${if (h.optString("kind") == "comment") "комментарий" else reviewLabel(h.optString("status"))}: ${h.optString("note")}", 8f, 20f) }
        }
    }
}

fun reviewLabel(s: String) = when (s) { "confirmed" -> "подтверждено"; "dismissed" -> "отклонено"; else -> "на проверке" }

/** Differences between two frozen report snapshots. */
private fun compareReports(old: JSONObject, new: JSONObject): JSONObject {
    fun findings(s: JSONObject) = s.optJSONArray("cases").objs().flatMap { c -> c.optJSONArray("findings").objs().map { Triple(c.optString("id") + "|" + it.optString("id"), c, it) } }.associateBy { it.first }
    fun entry(h: JSONObject) = JSONObject().put("status", h.optString("status")).put("note", h.optString("note")).put("actor_display", h.optString("actor_display")).put("at", h.optString("at"))
    val oldFindings = findings(old); val newFindings = findings(new)
    var changed = 0; var decisions = 0; var added = 0; var removed = 0
    val changes = (oldFindings.keys + newFindings.keys).mapNotNull { key ->
        val f0 = oldFindings[key]?.third; val f1 = newFindings[key]?.third
        val h0 = f0?.optJSONArray("review_history").objs().map { it.toString() }.toSet()
        val h1 = f1?.optJSONArray("review_history").objs()
        val hNew = h1.filter { it.toString() !in h0 }
        val hGone = f0?.optJSONArray("review_history").objs().filter { h -> h1.none { it.toString() == h.toString() } }
        val comments = hNew.filter { it.optString("kind") == "comment" }; val gone = hGone.filter { it.optString("kind") == "comment" }
        val dec = hNew.filter { it.optString("kind") != "comment" }
        val same = f0 != null && f1 != null && f0.optString("review") == f1.optString("review") && f0.optString("review_note") == f1.optString("review_note")
        if (same && hNew.isEmpty() && hGone.isEmpty()) return@mapNotNull null
        changed++; decisions += dec.size; added += comments.size; removed += gone.size
        val c = (newFindings[key] ?: oldFindings[key])!!.second
        JSONObject().put("case_title", c.optString("title")).put("title", (f1 ?: f0)!!.optString("title"))
            .apply { f0?.let { put("before", JSONObject().put("status", it.optString("review").ifBlank { "open" }).put("note", it.optString("review_note"))) } }
            .apply { f1?.let { put("after", JSONObject().put("status", it.optString("review").ifBlank { "open" }).put("note", it.optString("review_note"))) } }
            .put("comments_added", jarr(comments.map(::entry))).put("comments_removed", jarr(gone.map(::entry))).put("decisions_added", jarr(dec.map(::entry)))
    }
    val c0 = old.optJSONArray("cases").objs().associateBy { it.optString("id") }; val c1 = new.optJSONArray("cases").objs().associateBy { it.optString("id") }
    fun state(s: JSONObject, id: String) = s.optJSONArray("sources").objs().flatMap { it.optJSONArray("uses").objs() }.filter { it.optString("case_id") == id }.map { it.optString("name") + it.optString("integrity") + it.optString("sha256") }.sorted().toString() +
        s.optJSONArray("cases").objs().first { it.optString("id") == id }.optJSONObject("freshness")?.optBoolean("requires_recheck")
    val caseChanges = (c0.keys + c1.keys).mapNotNull { id ->
        val kind = when {
            id !in c0 -> "added"; id !in c1 -> "removed"
            c0[id]!!.optInt("comparison_reviews") != c1[id]!!.optInt("comparison_reviews") -> "comparison_reviews_changed"
            state(old, id) != state(new, id) -> "sources"; else -> null
        } ?: return@mapNotNull null
        JSONObject().put("kind", kind).put("title", (c1[id] ?: c0[id])!!.optString("title"))
    }
    val d0 = old.optJSONArray("documents").objs().associate { it.optString("name") to it.optInt("current_version") }
    val d1 = new.optJSONArray("documents").objs().associate { it.optString("name") to it.optInt("current_version") }
    val docs = (d0.keys + d1.keys).filter { d0[it] != d1[it] }.map { JSONObject().put("name", it).put("before", d0[it].toString()).put("after", d1[it].toString()) }
    val meta = listOf("Досье" to listOf("dossier", "name"), "Компания" to listOf("company", "name"), "Проект" to listOf("project", "name"), "Описание проекта" to listOf("project", "description"))
        .map { (label, p) -> Triple(label, old.optJSONObject(p[0])?.optString(p[1]).orEmpty(), new.optJSONObject(p[0])?.optString(p[1]).orEmpty()) }
        .filter { it.second != it.third }.map { JSONObject().put("field", it.first).put("before", it.second).put("after", it.third) }
    return JSONObject().put("summary", JSONObject().put("findings_changed", changed).put("decisions_added", decisions).put("comments_added", added).put("comments_removed", removed))
        .put("changes", jarr(changes)).put("case_changes", jarr(caseChanges)).put("document_changes", jarr(docs)).put("metadata_changes", jarr(meta))
}
