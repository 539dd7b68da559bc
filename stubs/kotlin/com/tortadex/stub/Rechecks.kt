// Stands in for the Tortadex platform server: recheck of a case, comparison with its predecessor and the comparison review.
package com.tortadex.stub

import java.io.File
import org.json.JSONObject

fun StubServer.rechecks() {
    route("POST", "api/jobs/recheck/{caseId}") { call ->
        val u = call.need("admin", "analyst", "expert")
        val c = readCase(u, call.param("caseId"))
        val rid = call.body.optString("request_id")
        if (!rid.matches(Regex("[A-Za-z0-9_-]{8,64}"))) throw Fail(422, "Нужен request_id.")
        val id = c.getString("id")
        val files = c.optJSONObject("result")?.optJSONArray("sources").objs().map { s ->
            val f = File(File(File(data, "cases"), id), s.optString("name"))
            if (!f.isFile) throw Fail(422, "Источник «${s.optString("name")}» отсутствует в хранилище.")
            JSONObject().put("name", s.optString("name")).put("path", "cases/$id/${s.optString("name")}").put("size", f.length()).put("sha256", sha256(f.readBytes()))
        }
        if (files.isEmpty()) throw Fail(422, "У дела нет документов для повторного анализа.")
        jobView(queueJob(u, "recheck", "Повторный анализ: " + c.optString("title").removePrefix("Повторный анализ: "), c.optString("module"), jarr(files), rid, id), u)
    }
    route("GET", "api/cases/{id}/comparison") { call -> val (before, after) = pair(call); comparison(call.user, before, after) }
    route("POST", "api/cases/{id}/comparison/review") { call ->
        val u = call.need("admin", "expert")
        val (before, after) = pair(call)
        val b = call.body
        val log = table("comparison_reviews").optJSONArray(after.getString("id")) ?: jarr(emptyList()).also { table("comparison_reviews").put(after.getString("id"), it) }
        if (log.objs().any { it.optString("request_id") == b.optString("request_id") }) return@route comparison(u, before, after).put("replayed", true)
        if (!b.optString("request_id").matches(Regex("[A-Za-z0-9_-]{8,64}"))) throw Fail(422, "Нужен request_id.")
        val cmp = comparison(u, before, after)
        if (b.optString("comparison_token") != cmp.getString("comparison_token")) throw Fail(409, "Сравнение изменилось. Обновите экран и повторите.")
        if (cmp.getJSONObject("after").optBoolean("requires_recheck")) throw Fail(409, "Источники нового анализа обновлены. Сначала повторите анализ.")
        val note = b.optString("note").trim()
        if (note.length !in 3..2000) throw Fail(422, "Обоснование: от 3 до 2000 символов.")
        val row = cmp.getJSONArray("decisions").objs().firstOrNull { it.getJSONObject("before").optString("id") == b.optString("previous_finding_id") }
            ?: throw Fail(404, "Прежнее решение не найдено.")
        val old = row.getJSONObject("before").optString("review")
        val mode = b.optString("mode"); val status = b.optString("status")
        if (mode !in setOf("confirm", "change") || status !in setOf("confirmed", "dismissed", "open")) throw Fail(422, "Неизвестный режим или статус.")
        if (mode == "confirm" && (old !in decided || status != old)) throw Fail(422, "Подтвердить можно только прежнее решение без изменений.")
        val candidates = row.getJSONArray("after").objs().map { it.optString("id") }
        val target = if (b.isNull("target_finding_id")) null else b.optString("target_finding_id")
        if (if (target == null) candidates.isNotEmpty() else target !in candidates) throw Fail(422, "Выберите замечание нового анализа.")
        val at = now()
        log.put(JSONObject().put("request_id", b.getString("request_id")).put("mode", mode).put("status", status).put("note", note)
            .put("actor_display", displayName(u)).put("at", at).put("target_finding_id", target ?: JSONObject.NULL).put("previous_finding_id", b.optString("previous_finding_id")))
        after.getJSONObject("result").optJSONArray("findings").objs().firstOrNull { it.optString("id") == target }?.let { f ->
            val history = f.optJSONArray("review_history") ?: jarr(emptyList()).also { f.put("review_history", it) }
            history.put(JSONObject().put("kind", "decision").put("status", status).put("note", note).put("actor_display", displayName(u)).put("at", at)
                .put("request_id", b.getString("request_id")).put("source", "comparison"))
            f.put("review", status).put("review_note", note).put("review_revision", f.optInt("review_revision") + 1)
        }
        comparison(u, before, after)
    }
}

private fun StubServer.pair(call: Call): Pair<JSONObject, JSONObject> {
    val after = readCase(call.user, call.param("id"))
    val prev = after.optJSONObject("result")?.optString("previous_case_id").orEmpty()
    if (prev.isBlank()) throw Fail(404, "У дела нет прежнего анализа для сравнения.")
    return readCase(call.user, prev) to after
}

/** Findings pair up by rule and by what they are about, which the title names ("Расхождение: <label>", "Нет документа: <kind>"). */
fun key(f: JSONObject) = f.optString("rule_id") + "|" + f.optString("title").trim().lowercase()
private val fields = listOf("title", "explanation", "severity", "rule_id", "sources", "norms", "action")
private fun field(f: JSONObject, name: String) = if (name == "sources") f.optJSONArray("sources").objs().map { loc(it) + it.optString("quote") }.toString() else f.opt(name)?.toString().orEmpty()
private fun <K, T> sides(b: Map<K, T>, a: Map<K, T>) = (b.keys + a.keys).map { Triple(it, b[it], a[it]) }
private fun kindOf(b: Any?, a: Any?, changed: Boolean) = when { b == null -> "added"; a == null -> "removed"; changed -> "changed"; else -> "unchanged" }

/** Comparison of a case with the case it rechecked; the token changes whenever any part of it changes. */
fun StubServer.comparison(u: JSONObject, before: JSONObject, after: JSONObject): JSONObject {
    fun head(c: JSONObject) = JSONObject().put("id", c.getString("id")).put("title", c.optString("title")).put("created", c.optString("created"))
        .put("requires_recheck", caseView(c, u).optJSONObject("freshness")?.optBoolean("requires_recheck") == true)
    val rb = before.optJSONObject("result") ?: JSONObject(); val ra = after.optJSONObject("result") ?: JSONObject()
    val findings = sides(rb.optJSONArray("findings").objs().groupBy(::key), ra.optJSONArray("findings").objs().groupBy(::key)).map { (_, b, a) ->
        val changed = if (b?.size == 1 && a?.size == 1) fields.filter { field(b[0], it) != field(a[0], it) } else emptyList()
        val kind = if (b != null && a != null && (b.size > 1 || a.size > 1)) "ambiguous" else kindOf(b, a, changed.isNotEmpty())
        JSONObject().put("kind", kind).put("changed_fields", jarr(changed)).put("before", jarr(b.orEmpty())).put("after", jarr(a.orEmpty()))
    }
    val sb = rb.optJSONArray("sources").objs().associateBy { it.optString("name") }; val sa = ra.optJSONArray("sources").objs().associateBy { it.optString("name") }
    val changedSources = mutableSetOf<String>()
    val sources = sides(sb, sa).map { (name, b, a) ->
        val disk = listOf(after, before).map { File(File(File(data, "cases"), it.getString("id")), name) }.firstOrNull { it.isFile }?.let { sha256(it.readBytes()) }
        val shas = listOfNotNull(b?.optString("sha256"), a?.optString("sha256"), disk).filter { it.isNotEmpty() }.distinct()
        fun side(s: JSONObject?) = jarr(listOfNotNull(s).map { JSONObject().put("sha256", it.optString("sha256"))
            .put("versions", jarr(listOf(JSONObject().put("used_version", shas.indexOf(it.optString("sha256")) + 1).put("current_version", disk?.let { d -> shas.indexOf(d) + 1 } ?: JSONObject.NULL)))) })
        val kind = kindOf(b, a, b?.optString("sha256") != a?.optString("sha256"))
        if (kind != "unchanged") changedSources += name
        JSONObject().put("kind", kind).put("name", name).put("before", side(b)).put("after", side(a))
    }
    fun pages(d: JSONObject?) = d?.optJSONArray("page_results").objs().groupBy { it.optInt("page") }
    fun issues(d: JSONObject?) = jarr(d?.optJSONArray("page_results").objs().filter { it.optString("quality") != "text" }.map { "стр. ${it.optInt("page")}: ${it.optString("quality")}" })
    val quality = sides(rb.optJSONArray("ingestion").objs().associateBy { it.optString("name") }, ra.optJSONArray("ingestion").objs().associateBy { it.optString("name") }).map { (name, b, a) ->
        val meta = if (b != null && a != null) listOf("text_sha256", "format", "pages", "extraction_version", "reader", "ocr").filter { b.opt(it)?.toString() != a.opt(it)?.toString() } else emptyList()
        val pb = pages(b).orEmpty(); val pa = pages(a).orEmpty()
        val changes = sides(pb, pa).filter { (_, x, y) -> x?.toString() != y?.toString() }.sortedBy { it.first }
            .map { (p, x, y) -> JSONObject().put("page", p).put("before", jarr(x.orEmpty())).put("after", jarr(y.orEmpty())) }
        JSONObject().put("kind", kindOf(b, a, meta.isNotEmpty() || changes.isNotEmpty())).put("name", name).put("metadata_changed", jarr(meta))
            .put("before", jarr(listOfNotNull(b))).put("after", jarr(listOfNotNull(a))).put("issues_before", issues(b)).put("issues_after", issues(a)).put("page_changes", jarr(changes))
    }
    val log = table("comparison_reviews").optJSONArray(after.getString("id")).objs()
    val decisions = rb.optJSONArray("findings").objs().filter { it.optString("review") in decided || it.optString("review_note").isNotBlank() || it.optJSONArray("review_history").objs().isNotEmpty() }.map { f ->
        val row = findings.first { r -> r.getJSONArray("before").objs().any { it.optString("id") == f.optString("id") } }
        val kind = row.getString("kind")
        val reasons = listOfNotNull(
            when (kind) { "changed" -> "Изменены поля: " + row.getJSONArray("changed_fields").strs().joinToString(", "); "removed" -> "Замечания нет в новом анализе"
                "ambiguous" -> "В новом анализе несколько похожих замечаний"; else -> "Замечание совпадает: подтвердите, что решение применимо" }) +
            f.optJSONArray("sources").objs().map { it.optString("file") }.distinct().filter { it in changedSources }.map { "Источник «$it» изменился" }
        val last = f.optJSONArray("review_history").objs().lastOrNull { it.optString("kind") != "comment" }
        JSONObject().put("action", if (kind == "unchanged" && reasons.size == 1) "confirm" else "reconsider")
            .put("before", JSONObject().put("id", f.optString("id")).put("title", f.optString("title")).put("review", f.optString("review").ifBlank { "open" }).put("review_note", f.optString("review_note"))
                .apply { last?.let { put("last_decision", JSONObject().put("actor_display", it.optString("actor_display")).put("at", it.optString("at"))) } })
            .put("reasons", jarr(reasons))
            .put("after", jarr(row.getJSONArray("after").objs().map { JSONObject().put("id", it.optString("id")).put("title", it.optString("title")).put("review", it.optString("review").ifBlank { "open" }) }))
            .put("review_history", jarr(log.filter { it.optString("previous_finding_id") == f.optString("id") }))
    }
    val out = JSONObject().put("before", head(before)).put("after", head(after))
        .put("summary", JSONObject().apply { listOf("added", "removed", "changed", "unchanged", "ambiguous").forEach { k -> put(k, findings.count { it.getString("kind") == k }) } })
        .put("limitation", "Сравниваются два анализа одного дела. Прежнее дело не меняется; решения эксперта в новый анализ переносятся только пересмотром.")
        .put("findings", jarr(findings)).put("sources", jarr(sources)).put("quality", jarr(quality)).put("decisions", jarr(decisions))
    return out.put("comparison_token", sha256(out.toString().toByteArray()).take(32)).put("can_review", u.optString("role") in setOf("admin", "expert"))
}
