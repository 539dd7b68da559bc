// Stands in for the Tortadex platform server: the dossier page (cases, documents, source integrity) and its checks.
package com.tortadex.stub

import java.io.File
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }
fun jarr(items: Iterable<Any?>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }
val decided = setOf("confirmed", "dismissed")

fun StubServer.dossiers() {
    route("GET", "api/dossiers/{id}") { call -> dossierPage(readDossier(call.user, call.param("id"))) }
}

fun StubServer.readDossier(u: JSONObject, id: String): JSONObject =
    record("dossiers", id).also { if (!canRead(u, "dossiers", id)) throw Fail(403, "Нет доступа к этому досье.") }

fun StubServer.readCase(u: JSONObject, id: String): JSONObject =
    record("cases", id).also { if (!canRead(u, "cases", id)) throw Fail(403, "Нет доступа к этому делу.") }

fun StubServer.dossierCases(d: JSONObject): List<JSONObject> = d.optJSONArray("case_ids").strs().mapNotNull { table("cases").optJSONObject(it) }

/** Where a finding or fact points: file and line (or page). */
fun loc(s: JSONObject) = s.optString("file") + ":" + s.optString("line", s.optString("page"))

/** A fact's value as text (value_text, value, text, then the number or date). */
fun factValue(f: JSONObject): String = listOf("value_text", "value", "text").map { f.optString(it) }.firstOrNull { it.isNotBlank() && it != "null" }
    ?: if (f.has("value_num") && !f.isNull("value_num")) BigDecimal(f.optDouble("value_num").toString()).stripTrailingZeros().toPlainString() else f.optString("value_date").takeIf { it != "null" }.orEmpty()

/** Integrity of one case source: the stored file compared with the checksum the analysis used. */
fun StubServer.integrity(caseId: String, s: JSONObject): String {
    val file = File(File(File(data, "cases"), caseId), s.optString("name"))
    val sha = s.optString("sha256")
    return when { !file.isFile -> "missing"; sha.isEmpty() -> "unknown"; sha256(file.readBytes()) == sha -> "valid"; else -> "changed" }
}

/** The dossier page, computed from the dossier, its project and company, its cases and their files. */
fun StubServer.dossierPage(d: JSONObject): JSONObject {
    val project = table("projects").optJSONObject(d.optString("project_id")) ?: JSONObject()
    val company = table("companies").optJSONObject(project.optString("company_id")) ?: JSONObject()
    val raw = dossierCases(d)
    val rows = raw.map { c ->
        val view = caseView(c, null)
        val r = c.optJSONObject("result") ?: JSONObject()
        val findings = r.optJSONArray("findings").objs()
        val facts = r.optJSONArray("facts").objs()
        val checked = findings.filter { it.optString("review") in decided }.flatMap { it.optJSONArray("sources").objs() }.map(::loc).toSet()
        JSONObject().put("id", c.getString("id")).put("title", view.optString("title")).put("module", c.optString("module"))
            .put("demo", c.optBoolean("demo")).put("created", c.optString("created"))
            .put("freshness", view.optJSONObject("freshness") ?: JSONObject().put("requires_recheck", false))
            .put("findings", r.optJSONArray("findings") ?: JSONArray()).put("facts_count", facts.size)
            .put("reviewed_facts", facts.count { f -> f.optJSONArray("source_locations").objs().any { loc(it) in checked } })
            .put("sources", r.optJSONArray("sources") ?: JSONArray()).put("ingestion", r.optJSONArray("ingestion") ?: JSONArray())
            .put("comparison_reviews", table("comparison_reviews").optJSONArray(c.getString("id"))?.length() ?: 0)
    }
    val uses = LinkedHashMap<String, MutableList<JSONObject>>()
    val versions = LinkedHashMap<String, MutableList<String>>()
    for (c in raw.sortedBy { it.optString("created") }) for (s in c.optJSONObject("result")?.optJSONArray("sources").objs()) {
        val name = s.optString("name"); val sha = s.optString("sha256")
        uses.getOrPut(name) { mutableListOf() } += JSONObject().put("case_id", c.getString("id")).put("name", name)
            .put("sha256", sha).put("integrity", integrity(c.getString("id"), s))
        versions.getOrPut(name) { mutableListOf() }.let { if (sha.isNotEmpty() && sha !in it) it += sha }
    }
    val documents = versions.map { (name, shas) -> JSONObject().put("name", name).put("current_version", shas.size.coerceAtLeast(1)).put("cases", uses[name]?.size ?: 0) }
    val sources = uses.map { (name, list) -> JSONObject().put("name", name).put("uses", jarr(list)) }
    val limitation = if (rows.isEmpty()) "В досье пока нет дел: проверять нечего." else
        "Досье объединяет дел: ${rows.size}, документов: ${documents.size}. Выводы относятся только к документам этих дел; материалы вне досье не учтены."
    // Parsed afresh so the page (and a report snapshot made from it) shares no arrays with the stored cases.
    return JSONObject(JSONObject()
        .put("dossier", JSONObject().put("id", d.getString("id")).put("name", d.optString("name")).put("project_id", d.optString("project_id")).put("created", d.optString("created")))
        .put("company", JSONObject().put("id", company.optString("id")).put("name", company.optString("name")).put("registration", company.optString("registration")))
        .put("project", JSONObject().put("id", project.optString("id")).put("name", project.optString("name")).put("description", project.optString("description")))
        .put("limitation", limitation).put("cases", jarr(rows)).put("documents", jarr(documents)).put("sources", jarr(sources)).toString())
}
