// Stands in for the Tortadex platform server: "AI" runs for a case and a dossier, computed by rules from their own data (no model).
package com.tortadex.stub

import org.json.JSONObject

private val kinds = linkedMapOf("auto" to "Разбор дела", "claim" to "Проект претензии", "questions" to "Вопросы эксперту")
private const val DISCLAIMER = "Разбор составлен правилами сервера по данным дела, без языковой модели. Выводы проверяет специалист по источникам."

private val active = setOf("queued", "running")

fun StubServer.ai() {
    fun runs(id: String) = table("ai_runs").optJSONObject(id) ?: JSONObject().also { table("ai_runs").put(id, it) }
    route("GET", "api/cases/{id}/ai") { call ->
        val r = runs(readCase(call.user, call.param("id")).getString("id"))
        JSONObject().put("enabled", true).put("can_run", call.role != "viewer")
            .put("kinds", jarr(kinds.map { (k, title) -> JSONObject().put("kind", k).put("title", title).put("run", r.optJSONObject(k) ?: JSONObject.NULL) }))
    }
    route("GET", "api/dossiers/{id}/ai") { call ->
        val run = runs(readDossier(call.user, call.param("id")).getString("id")).optJSONObject("dossier")
        JSONObject().put("enabled", true).put("can_run", call.role != "viewer").put("run", run ?: JSONObject.NULL).put("result", run?.optJSONObject("result") ?: JSONObject.NULL)
    }
    for (path in listOf("api/cases/{id}/ai", "api/cases/{id}/ai/{kind}", "api/dossiers/{id}/ai")) route("POST", path) { call ->
        val u = call.need("admin", "analyst", "expert")
        val id = if (path.startsWith("api/cases")) readCase(u, call.param("id")).getString("id") else readDossier(u, call.param("id")).getString("id")
        val kind = if (path.startsWith("api/dossiers")) "dossier" else if (path.endsWith("{kind}")) call.param("kind") else "auto"
        if (kind != "dossier" && kind !in kinds) throw Fail(404, "Неизвестный вид разбора: $kind")
        runs(id).optJSONObject(kind)?.takeIf { it.optString("status") in active } ?: runs(id).put(kind, JSONObject().put("status", "queued")
            .put("progress", "в очереди с ⟦t:${now()}⟧").put("error", "").put("started", now())).getJSONObject(kind).also { advance(id, kind) }
    }
    // Runs left active by a stopped server go on after a restart.
    for (id in table("ai_runs").keys().asSequence().toList()) (kinds.keys + "dossier").filter { table("ai_runs").getJSONObject(id).optJSONObject(it)?.optString("status") in active }.forEach { advance(id, it) }
}

/** Moves a run from queued to running, then computes its result from the case or dossier and marks it done (or failed). */
private fun StubServer.advance(id: String, kind: String) {
    fun run() = table("ai_runs").optJSONObject(id)?.optJSONObject(kind)
    later(800) { run()?.put("status", "running")?.put("progress", if (kind == "dossier") "сводит дела досье" else "сверяет факты и замечания дела") }
    later(2500) {
        val r = run()?.takeIf { it.optString("status") == "running" } ?: return@later
        try {
            val result = when (kind) { "dossier" -> dossierAi(record("dossiers", id)); "auto" -> autoAi(record("cases", id)); "claim" -> claimAi(record("cases", id)); else -> questionsAi(record("cases", id)) }
            r.put("status", "done").put("progress", "готово").put("finished", now()).put("result", result)
        } catch (e: Exception) {
            r.put("status", "failed").put("error", e.message ?: e.toString()).put("finished", now())
        }
    }
}

private fun sourceOf(f: JSONObject) = f.optJSONArray("source_locations").objs().firstOrNull() ?: JSONObject()
private fun quoteOf(f: JSONObject) = f.optString("quote").ifBlank { sourceOf(f).optString("quote") }
private fun undecided(f: JSONObject) = f.optString("review") !in decided
private fun title(c: JSONObject) = c.optString("title").ifBlank { c.optString("name") }

/** Facts with a quote from a known source are kept; those without are rejected, and conflicting values become AI findings. */
private fun autoAi(c: JSONObject): JSONObject {
    val r = c.getJSONObject("result")
    val names = r.optJSONArray("sources").objs().map { it.optString("name") }.toSet()
    val facts = r.optJSONArray("facts").objs()
    val good = facts.filter { quoteOf(it).isNotBlank() && sourceOf(it).optString("file") in names }
    val own = r.optJSONArray("findings").objs()
    // Dates differ between documents by nature; conflicts the rules already report are not repeated.
    val covered = own.filter { it.optString("origin") != "ai" }.flatMap { it.optJSONArray("sources").objs() }.map(::loc).toSet()
    val groups = facts.filter { it.optString("value_date").let { d -> d.isBlank() || d == "null" } }.groupBy { it.optString("label").trim().lowercase() }
        .filter { (k, v) -> k.isNotBlank() && v.map(::factValue).distinct().size > 1 && !v.all { loc(sourceOf(it)) in covered } }
    val confirmed = groups.filter { (_, v) -> v.all { it in good } }
    val kept = own.filter { it.optString("origin") != "ai" || !undecided(it) || it.optJSONArray("review_history").objs().isNotEmpty() }
    val fresh = confirmed.map { (label, v) ->
        JSONObject().put("id", "ai-" + Integer.toHexString(label.hashCode())).put("title", "Расхождение: «${v[0].optString("label")}»")
            .put("explanation", "В документах разные значения: " + v.joinToString("; ") { "${factValue(it)} (${sourceOf(it).optString("file")})" } + ".")
            .put("action", "Сверьте значение с первичными документами.").put("severity", "warning").put("origin", "ai").put("review", "open")
            .put("review_revision", 0).put("review_history", jarr(emptyList()))
            .put("sources", jarr(v.map { JSONObject(sourceOf(it).toString()).put("quote", quoteOf(it)) }))
    }.filter { f -> kept.none { it.optString("id") == f.getString("id") } }
    r.put("findings", jarr(kept + fresh))
    val rules = own.filter { it.optString("origin") != "ai" }
    val risky = (rules + fresh).filter { it.optString("severity") in setOf("critical", "warning") && undecided(it) }.sortedBy { if (it.optString("severity") == "critical") 0 else 1 }
    val weak = r.optJSONArray("ingestion").objs().flatMap { d -> d.optJSONArray("page_results").objs().filter { it.optString("quality") != "text" }.map { "Проверить распознавание: ${d.optString("name")}, стр. ${it.optInt("page")}" } }
    val stale = c.optJSONObject("freshness")?.optBoolean("requires_recheck") == true
    r.put("ai", JSONObject()
        .put("summary", JSONObject()
            .put("summary", "«${title(c)}»: документов ${names.size}, замечаний правил ${rules.size} (без решения ${rules.count(::undecided)}), фактов с цитатой ${good.size} из ${facts.size}." +
                (if (fresh.isNotEmpty()) " Найдено расхождений значений: ${fresh.size}." else "") + (if (stale) " Источники обновлены — нужен повторный анализ." else ""))
            .put("risks", jarr(risky.take(5).map { f -> JSONObject().put("text", f.optString("title")).put("files", jarr(f.optJSONArray("sources").objs().map { it.optString("file") }.distinct())) }))
            .put("first_checks", jarr((risky.map { "Проверить замечание: ${it.optString("title")}" } + weak + facts.filter { it !in good }.map { "Найти подтверждение факта «${it.optString("label")}»" }).take(5))))
        .put("facts", jarr(good.map { f ->
            val s = sourceOf(f)
            JSONObject().put("label", f.optString("label")).put("value", factValue(f)).put("date", f.optString("value_date").takeIf { it != "null" }.orEmpty())
                .put("amount", if (f.has("value_num") && !f.isNull("value_num")) f.optDouble("value_num") else JSONObject.NULL)
                .put("quote", quoteOf(f)).put("file", s.optString("file"))
                .apply { if (s.has("line")) put("line", s.optInt("line")); if (s.has("page")) put("page", s.optInt("page")) }
        }))
        .put("rejected", JSONObject().put("facts", facts.size - good.size).put("contradictions", groups.size - confirmed.size))
        .put("disclaimer", DISCLAIMER))
    return JSONObject().put("note", "Результат записан в дело")
}

private fun StubServer.claimAi(c: JSONObject): JSONObject {
    val findings = c.optJSONObject("result")?.optJSONArray("findings").objs()
    val confirmed = findings.filter { it.optString("review") == "confirmed" }
    val basis = confirmed.ifEmpty { findings.filter { undecided(it) && it.optString("severity") in setOf("critical", "warning") } }
    if (basis.isEmpty()) return JSONObject().put("title", "").put("text", "").put("note", "Замечаний для претензии нет: подтвердите замечания дела и повторите.")
    val text = "ПРЕТЕНЗИЯ\nпо делу «${title(c)}»\nДата составления: ⟦t:${now()}⟧\n\n" +
        "По результатам проверки документов выявлено следующее:\n" +
        basis.mapIndexed { i, f -> "${i + 1}. ${f.optString("title")}. ${f.optString("explanation", f.optString("description"))}" +
            f.optJSONArray("sources").objs().take(2).joinToString("") { s -> " Основание: ${s.optString("file")}${if (s.has("page")) ", стр. " + s.optInt("page") else if (s.has("line")) ", строка " + s.optInt("line") else ""}" + (s.optString("quote").takeIf { it.isNotBlank() }?.let { q -> " — «$q»" } ?: "") + "." } +
            (f.optString("review_note").takeIf { it.isNotBlank() }?.let { " Вывод эксперта: $it" } ?: "") }.joinToString("\n") +
        "\n\nПросим устранить указанные нарушения и сообщить о принятых мерах в течение 10 рабочих дней."
    return JSONObject().put("title", "Претензия по делу «${title(c)}»").put("text", text)
        .put("note", if (confirmed.isNotEmpty()) "Основано на подтверждённых замечаниях: ${confirmed.size}. Проверьте текст перед отправкой."
            else "Подтверждённых замечаний нет: проект собран из ${basis.size} замечаний без решения — сначала проверьте их.")
}

private fun questionsAi(c: JSONObject): JSONObject {
    val r = c.optJSONObject("result") ?: JSONObject()
    val q = mutableListOf<Pair<String, String>>()
    if (c.optJSONObject("freshness")?.optBoolean("requires_recheck") == true) q += "Какие документы обновились после анализа?" to "Источники дела изменились; выводы нужно перепроверить."
    r.optJSONArray("findings").objs().filter(::undecided).take(6).forEach { q += "Подтверждается ли замечание «${it.optString("title")}»?" to it.optString("explanation", it.optString("description")) }
    r.optJSONArray("facts").objs().filter { quoteOf(it).isBlank() }.take(3).forEach { q += "Из какого документа значение «${it.optString("label")}»: ${factValue(it)}?" to "Факт не подтверждён цитатой." }
    if (q.isEmpty()) q += "Полон ли комплект документов по делу?" to "Все замечания решены; проверьте, не упущены ли документы."
    return JSONObject().put("questions", jarr(q.map { JSONObject().put("question", it.first).put("why", it.second) }))
}

/** Cross-case summary of a dossier: conflicting facts and repeated findings between cases, open risks and what to check first. */
private fun StubServer.dossierAi(d: JSONObject): JSONObject {
    val page = dossierPage(d)
    val cases = dossierCases(d)
    val all = cases.flatMap { c -> c.optJSONObject("result")?.optJSONArray("findings").objs().map { c to it } }
    val used = all.take(50)
    val cross = mutableListOf<JSONObject>()
    // A fact (dates aside) whose set of values differs from one case to another.
    cases.flatMap { c -> c.optJSONObject("result")?.optJSONArray("facts").objs().filter { it.optString("value_date").let { d -> d.isBlank() || d == "null" } }.map { c to it } }
        .groupBy { it.second.optString("label").trim().lowercase() }.filter { it.key.isNotBlank() }
        .values.map { v -> v[0].second.optString("label") to v.groupBy({ it.first }, { factValue(it.second) }).mapValues { it.value.toSortedSet() } }
        .filter { (_, byCase) -> byCase.size > 1 && byCase.values.distinct().size > 1 }
        .forEach { (label, byCase) -> cross += JSONObject().put("title", "Расхождение между делами: «$label»")
            .put("explanation", byCase.entries.joinToString("; ") { "${title(it.key)}: ${it.value.joinToString(", ")}" })
            .put("refs", jarr(byCase.keys.map { JSONObject().put("case_id", it.getString("id")).put("case_title", title(it)) })) }
    used.groupBy { key(it.second) }.filter { (_, v) -> v.map { it.first }.distinct().size > 1 }
        .forEach { (_, v) -> cross += JSONObject().put("title", "Повторяется в делах: ${v[0].second.optString("title")}")
            .put("explanation", "Одно и то же замечание найдено в делах: ${v.map { it.first.getString("id") }.distinct().size}.")
            .put("refs", jarr(v.map { JSONObject().put("case_id", it.first.getString("id")).put("case_title", title(it.first)).put("finding_id", it.second.optString("id")) })) }
    val rows = page.optJSONArray("cases").objs()
    val stale = rows.filter { it.optJSONObject("freshness")?.optBoolean("requires_recheck") == true }
    val broken = page.optJSONArray("sources").objs().flatMap { it.optJSONArray("uses").objs() }.filter { it.optString("integrity") in setOf("missing", "changed") }
    val openOnes = used.filter { undecided(it.second) }
    return JSONObject().put("note", "Сводка составлена ⟦t:${now()}⟧ по данным досье.")
        .put("summary", "Досье «${d.optString("name")}»: дел ${cases.size}, замечаний ${all.size}, без решения ${all.count { undecided(it.second) }}, документов ${page.optJSONArray("documents")?.length() ?: 0}." +
            (if (cross.isNotEmpty()) " Связей и расхождений между делами: ${cross.size}." else ""))
        .put("cross_case", jarr(cross))
        .put("risks", jarr((openOnes.filter { it.second.optString("severity") == "critical" }.map { "${title(it.first)}: ${it.second.optString("title")}" } +
            stale.map { "Дело «${it.optString("title")}»: источники обновлены" } + broken.map { "Источник ${it.optString("name")}: целостность ${it.optString("integrity")}" }).map { JSONObject().put("text", it) }))
        .put("first_checks", jarr((stale.map { "Повторить анализ дела «${it.optString("title")}»" } + openOnes.map { "Решить замечание «${it.second.optString("title")}» (${title(it.first)})" }).take(6)))
        .put("cases", cases.size).put("findings", used.size).put("open", openOnes.size).put("truncated", all.size > used.size).put("disclaimer", DISCLAIMER)
}
