// Stands in for the Tortadex platform server: reads uploaded documents and builds a case (passport, facts, findings).
package com.tortadex.stub

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject

/** One read document: pages (text per page, null = no text layer), or null pages when the format has no page count. */
class Doc(val name: String, val bytes: ByteArray, val format: String, val reader: String, val pages: List<String?>?, val text: String, val invalid: String?)

private fun utf8(bytes: ByteArray): String? = try {
    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
} catch (e: Exception) { null }

private fun starts(bytes: ByteArray, vararg magic: Int) = bytes.size >= magic.size && magic.indices.all { bytes[it].toInt() and 0xff == magic[it] }

fun readDoc(name: String, bytes: ByteArray): Doc {
    val ext = name.substringAfterLast('.', "").lowercase()
    fun bad(format: String, why: String) = Doc(name, bytes, format, "none", null, "", why)
    return when (ext) {
        "pdf" -> if (!starts(bytes, 0x25, 0x50, 0x44, 0x46)) bad("pdf", "Файл не является PDF.") else try {
            Loader.loadPDF(bytes).use { d ->
                val s = PDFTextStripper()
                val pages = (1..d.numberOfPages).map { s.startPage = it; s.endPage = it; s.getText(d).trim().ifBlank { null } }
                Doc(name, bytes, "pdf", "pdf-text", pages, pages.joinToString("\n") { it.orEmpty() }, null)
            }
        } catch (e: Exception) { bad("pdf", "PDF не читается: ${e.message}") }
        "docx" -> try {
            var body: String? = null
            ZipInputStream(ByteArrayInputStream(bytes)).use { z ->
                generateSequence { z.nextEntry }.forEach { e ->
                    val xml = String(z.readBytes())
                    if (e.name == "word/document.xml") body = xml.replace(Regex("</w:p>"), "\n").replace(Regex("<w:tab/>"), "\t").replace(Regex("<[^>]+>"), "")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
                }
            }
            val text = body ?: return bad("docx", "В архиве нет word/document.xml.")
            Doc(name, bytes, "docx", "docx-xml", null, text, null)
        } catch (e: Exception) { bad("docx", "DOCX не читается: ${e.message}") }
        "jpg", "jpeg", "png", "tif", "tiff" -> {
            val format = if (ext == "jpeg") "jpg" else if (ext == "tif") "tiff" else ext
            val ok = when (format) { "jpg" -> starts(bytes, 0xff, 0xd8, 0xff); "png" -> starts(bytes, 0x89, 0x50, 0x4e, 0x47); else -> starts(bytes, 0x49, 0x49, 0x2a, 0) || starts(bytes, 0x4d, 0x4d, 0, 0x2a) }
            if (!ok) bad(format, "Содержимое не соответствует формату $format.") else {
                val n = if (format != "tiff") 1 else runCatching {
                    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { s -> ImageIO.getImageReaders(s).next().let { it.input = s; it.getNumImages(true) } }
                }.getOrDefault(1)
                Doc(name, bytes, format, "image", List(n) { null }, "", null)
            }
        }
        else -> {
            val text = utf8(bytes) ?: return bad(ext.ifBlank { "text" }, "Текст не в кодировке UTF-8.")
            if (ext == "json" && runCatching { if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text) }.isFailure)
                return bad("json", "Некорректный JSON.")
            Doc(name, bytes, ext.ifBlank { "text" }, "text", listOf(text), text, null)
        }
    }
}

/** One page of a PDF or image source as PNG (110 dpi, or 200 dpi when high). */
fun pageImage(file: File, page: Int, high: Boolean): ByteArray {
    val image = if (file.name.lowercase().endsWith(".pdf")) Loader.loadPDF(file).use { d ->
        if (page !in 1..d.numberOfPages) throw Fail(404, "Нет страницы $page.")
        PDFRenderer(d).renderImageWithDPI(page - 1, if (high) 200f else 110f)
    } else ImageIO.createImageInputStream(file).use { s ->
        val reader = ImageIO.getImageReaders(s).asSequence().firstOrNull() ?: throw Fail(415, "Изображение не читается.")
        reader.input = s
        if (page !in 1..reader.getNumImages(true)) throw Fail(404, "Нет страницы $page.")
        reader.read(page - 1)
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** The ingestion passport of one document, as DocumentQualityCard reads it. */
fun StubServer.passport(d: Doc, duplicateOf: String?): JSONObject {
    val o = JSONObject().put("name", d.name).put("format", d.format).put("reader", d.reader).put("ocr", false)
        .put("extraction_version", "stub-1").put("text_sha256", sha256(d.text.toByteArray()))
    val results = JSONArray()
    d.pages?.forEachIndexed { i, t -> if (t != null) results.put(JSONObject().put("page", i + 1).put("method", "native").put("quality", "text")) }
    if (d.pages != null) o.put("pages", d.pages.size).put("page_results", results)
    return o.put("recorded", results.length()).put("missing", (d.pages?.size ?: 0) - results.length())
        .put("duplicate_of", duplicateOf ?: JSONObject.NULL).put("invalid", d.invalid ?: JSONObject.NULL)
}

private val labelled = Regex("""^\s*"?([A-Za-zА-Яа-яЁё][^:"]{1,58}?)"?\s*:\s*"?(.{1,200}?)"?,?\s*$""")
private val innAnywhere = Regex("""(?iu)(?<![\p{L}\d])(ИНН|INN|ОГРН|БИН)\s*:?\s*(\d{10}|\d{12}|\d{13})(?!\d)""")
private val dateValue = Regex("""^(\d{2})\.(\d{2})\.(\d{4})(\s*г\.?)?$|^(\d{4})-(\d{2})-(\d{2})$""")
private val idLabel = Regex("(?iu)инн|inn|огрн|бин")
private val ownLabel = Regex("(?iu)номер|дата|№")
private val numberValue = Regex("""^([-+]?\d[\d \u00a0]*(?:[.,]\d+)?)\s*([^\d]{0,12})$""")

/** Facts read from the text: "label: value" lines (numbers and dates typed), and ids such as ИНН anywhere. */
fun facts(d: Doc): List<JSONObject> {
    val out = mutableListOf<JSONObject>()
    var line = 0
    val pages = d.pages ?: listOf(d.text)
    pages.forEachIndexed { p, pageText ->
        (pageText ?: "").lines().forEach { raw ->
            line++
            val text = raw.trim()
            if (text.isEmpty() || text.startsWith("#") || out.size >= 200) return@forEach
            val ref = JSONObject().put("file", d.name).put("line", line).put("quote", text.take(300))
            if (d.pages != null && d.format !in setOf("txt", "md", "csv", "json", "text")) ref.put("page", p + 1)
            val m = labelled.find(text)
            val pairs = if (m != null) listOf(m.groupValues[1].trim() to m.groupValues[2].trim())
                else innAnywhere.findAll(text).map { it.groupValues[1].uppercase() to it.groupValues[2] }.toList()
            pairs.forEach { (label, value) ->
                val f = JSONObject().put("id", "fact-${out.size + 1}").put("label", label).put("subject", d.name).put("value_text", value)
                    .put("quote", text.take(300)).put("source_locations", JSONArray().put(ref))
                dateValue.find(value)?.let { g ->
                    f.put("value_date", if (g.groupValues[1].isNotEmpty()) "${g.groupValues[3]}-${g.groupValues[2]}-${g.groupValues[1]}" else value)
                } ?: numberValue.find(value)?.takeIf { !idLabel.containsMatchIn(label) && !ownLabel.containsMatchIn(label) }?.let { g ->
                    g.groupValues[1].replace(" ", "").replace("\u00a0", "").replace(',', '.').toDoubleOrNull()?.let { f.put("value_num", it) }
                }
                out += f
            }
        }
    }
    return out
}

private fun finding(n: Int, rule: String, severity: String, title: String, explanation: String, action: String, sources: JSONArray) =
    JSONObject().put("id", "f$n").put("rule_id", rule).put("severity", severity).put("title", title).put("explanation", explanation)
        .put("action", action).put("origin", "rules").put("review", "open").put("review_revision", 0).put("review_history", JSONArray()).put("sources", sources)

private fun norm(f: JSONObject): String = when {
    f.has("value_num") -> f.getDouble("value_num").toBigDecimal().stripTrailingZeros().toPlainString()
    else -> f.getString("value_text").lowercase().replace(Regex("[«»\"']"), "").replace(Regex("\\s+"), " ").trim()
}

/** Checks over the documents: unreadable files, duplicates, pages without text, missing document kinds, values that differ. */
fun StubServer.checks(m: Module, docs: List<Doc>, facts: List<JSONObject>): List<JSONObject> {
    val out = mutableListOf<JSONObject>()
    fun add(rule: String, sev: String, title: String, why: String, action: String, refs: List<JSONObject>) =
        out.add(finding(out.size + 1, rule, sev, title, why, action, JSONArray().apply { refs.take(20).forEach { put(it) } }))
    docs.filter { it.invalid != null }.forEach {
        add("file_unreadable", "critical", "Файл не прочитан: ${it.name}", it.invalid!!, "Загрузите исправный файл.", listOf(JSONObject().put("file", it.name)))
    }
    docs.groupBy { sha256(it.bytes) }.values.filter { it.size > 1 }.forEach { same ->
        add("duplicate_file", "warning", "Повторяющийся файл", "Одинаковое содержимое: ${same.joinToString { it.name }}.", "Удалите копию или замените нужным документом.",
            same.map { JSONObject().put("file", it.name) })
    }
    docs.filter { d -> d.pages?.any { it == null } == true }.forEach { d ->
        val empty = d.pages!!.indices.filter { d.pages[it] == null }.map { it + 1 }
        add("no_text", "warning", "Текст не извлечён: ${d.name}", "Страницы без текстового слоя: ${empty.take(20).joinToString()}. Их содержание не проверено.",
            "Сверьте страницы вручную или загрузите документ с текстовым слоем.", empty.map { JSONObject().put("file", d.name).put("page", it) })
    }
    m.kinds.forEach { (kind, words) ->
        val found = docs.any { d -> words.any { w -> d.name.lowercase().contains(w) || d.text.take(3000).lowercase().contains(w) } }
        if (!found) add("missing_document", "warning", "Нет документа: $kind", "Для направления «${m.name}» нужен документ «$kind»; в комплекте он не найден ни по имени файла, ни по тексту.",
            "Добавьте документ «$kind» и повторите анализ.", emptyList())
    }
    facts.filter { !it.has("value_date") && !ownLabel.containsMatchIn(it.getString("label")) }.groupBy { it.getString("label").lowercase() }.values.forEach { group ->
        val byValue = group.groupBy { norm(it) }
        val files = group.map { it.getString("subject") }.toSet()
        if (byValue.size > 1 && files.size > 1) {
            val label = group.first().getString("label")
            val numeric = group.any { it.has("value_num") } || idLabel.containsMatchIn(label)
            add("value_mismatch", if (numeric) "critical" else "warning", "Расхождение: $label",
                "Значение «$label» различается в документах: " + byValue.values.joinToString("; ") { v -> "${v.first().getString("value_text")} (${v.map { it.getString("subject") }.distinct().joinToString()})" } + ".",
                "Уточните верное значение и исправьте документ.", group.map { it.getJSONArray("source_locations").getJSONObject(0) })
        }
    }
    if (facts.isEmpty()) add("no_facts", "info", "Сведения не извлечены", "В тексте документов не найдено строк вида «показатель: значение» и реквизитов.", "Проверьте, что документы содержат текст.", emptyList())
    return out
}

/** Stores the files as the case's sources, analyses them and saves the case. */
fun StubServer.buildCase(owner: JSONObject, title: String, module: String, demo: Boolean, files: List<Pair<String, ByteArray>>, previous: String?): JSONObject {
    val m = module(module)
    val id = newId("case")
    val folder = dir("cases", id)
    files.forEach { (name, bytes) -> File(folder, name).writeBytes(bytes) }
    val docs = files.map { (name, bytes) -> readDoc(name, bytes) }
    val seen = HashMap<String, String>()
    val sources = JSONArray(); val ingestion = JSONArray(); val allFacts = mutableListOf<JSONObject>()
    docs.forEach { d ->
        val sha = sha256(d.bytes)
        sources.put(JSONObject().put("name", d.name).put("bytes", d.bytes.size).put("sha256", sha).put("format", d.format))
        ingestion.put(passport(d, seen[sha]))
        seen.putIfAbsent(sha, d.name)
        facts(d).forEach { allFacts += it.put("id", "fact-${allFacts.size + 1}") }
    }
    val limitations = JSONArray()
    if (docs.any { d -> d.pages?.any { it == null } == true }) limitations.put("Распознавание изображений на этом сервере не выполняется: страницы без текстового слоя не проверены.")
    if (docs.any { it.pages == null && it.invalid == null }) limitations.put("Для части форматов число страниц не установлено; ссылки даны по строкам текста.")
    val result = JSONObject().put("findings", JSONArray().apply { checks(m, docs, allFacts).forEach { put(it) } })
        .put("facts", JSONArray().apply { allFacts.forEach { put(it) } }).put("sources", sources).put("ingestion", ingestion).put("limitations", limitations)
    if (previous != null) result.put("previous_case_id", previous)
    val case = JSONObject().put("id", id).put("title", title).put("module", m.id).put("demo", demo).put("created", now())
        .put("owner_id", owner.getString("id")).put("freshness", JSONObject().put("requires_recheck", false)).put("result", result)
    table("cases").put(id, case)
    return case
}
