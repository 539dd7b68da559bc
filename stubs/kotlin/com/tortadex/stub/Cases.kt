// Stands in for the Tortadex platform server: cases, finding review and the context of companies, projects, dossiers.
package com.tortadex.stub

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }

/** Read access as the grants define it (canRead in Admin.kt): admin, owner, a grant on the record or a parent. */
fun StubServer.direct(u: JSONObject, kind: String, rec: JSONObject): Boolean = canRead(u, kind, rec.getString("id"))

/** Visible directly or as the parent of something visible (so the way to it can be shown). */
fun StubServer.canSee(u: JSONObject, kind: String, rec: JSONObject): Boolean = direct(u, kind, rec) || when (kind) {
    "companies" -> records("projects").any { it.optString("company_id") == rec.getString("id") && canSee(u, "projects", it) }
    "projects" -> records("dossiers").any { it.optString("project_id") == rec.getString("id") && direct(u, "dossiers", it) }
    else -> false
}

fun StubServer.canEdit(u: JSONObject, kind: String, rec: JSONObject): Boolean = when (u.optString("role")) {
    "admin" -> true
    "analyst" -> kind != "companies" && direct(u, kind, rec)
    else -> false
}

fun StubServer.canSeeCase(u: JSONObject, c: JSONObject): Boolean = canRead(u, "cases", c.getString("id"))

fun StubServer.visibleCase(id: String, u: JSONObject): JSONObject =
    table("cases").optJSONObject(id)?.takeIf { canSeeCase(u, it) } ?: throw Fail(404, "Дело не найдено.")

/** The case as sent to the app: stored case plus its linked dossiers (contexts). */
fun StubServer.caseView(c: JSONObject, u: JSONObject? = null): JSONObject = JSONObject(c.toString()).apply {
    val contexts = JSONArray()
    records("dossiers").filter { c.getString("id") in ids(it.optJSONArray("case_ids")) && (u == null || canSee(u, "dossiers", it)) }.forEach { d ->
        val p = table("projects").optJSONObject(d.optString("project_id"))
        contexts.put(JSONObject().put("id", d.getString("id")).put("name", d.optString("name")).put("project_name", p?.optString("name").orEmpty())
            .put("company_name", p?.let { table("companies").optJSONObject(it.optString("company_id")) }?.optString("name").orEmpty()))
    }
    put("contexts", contexts)
    put("owner_display", user(c.optString("owner_id"))?.let { displayName(it) }.orEmpty())
}

private val types = mapOf("pdf" to "application/pdf", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "tif" to "image/tiff",
    "tiff" to "image/tiff", "txt" to "text/plain; charset=utf-8", "md" to "text/plain; charset=utf-8", "csv" to "text/csv; charset=utf-8", "json" to "application/json")

fun StubServer.cases() {
    route("GET", "api/cases") { call ->
        val u = call.user
        JSONArray().apply {
            records("cases").filter { canSeeCase(u, it) }.reversed().forEach { c ->
                val r = c.getJSONObject("result")
                val findings = r.getJSONArray("findings")
                put(JSONObject().put("id", c.getString("id")).put("title", c.optString("title")).put("module", c.optString("module"))
                    .put("demo", c.optBoolean("demo")).put("created", c.optString("created")).put("freshness", c.optJSONObject("freshness"))
                    .put("findings_count", findings.length()).put("sources_count", r.getJSONArray("sources").length())
                    .put("open_findings", (0 until findings.length()).count { findings.getJSONObject(it).optString("review", "open") == "open" }))
            }
        }
    }
    route("GET", "api/cases/{id}") { call -> caseView(visibleCase(call.param("id"), call.user), call.user) }
    fun source(call: Call): File {
        val c = visibleCase(call.param("id"), call.user)
        val sources = c.getJSONObject("result").getJSONArray("sources")
        if ((0 until sources.length()).none { sources.getJSONObject(it).optString("name") == call.param("name") }) throw Fail(404, "Источник не найден.")
        return File(dir("cases", c.getString("id")), call.param("name")).takeIf { it.isFile } ?: throw Fail(404, "Файл источника отсутствует в хранилище.")
    }
    route("GET", "api/cases/{id}/sources/{name}") { call ->
        source(call).let { Raw(it.readBytes(), types[it.name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream") }
    }
    for (high in listOf("", "/high")) route("GET", "api/cases/{id}/sources/{name}/pages/{n}$high") { call ->
        Raw(pageImage(source(call), call.param("n").toIntOrNull() ?: throw Fail(404, "Нет страницы."), high.isNotEmpty()), "image/png")
    }
    route("POST", "api/cases/{id}/review") { call ->
        val u = call.user
        if (call.role == "viewer") throw Fail(403, "Решения по замечаниям принимают эксперт, аналитик или администратор.")
        val c = visibleCase(call.param("id"), u)
        val b = call.body
        val findings = c.getJSONObject("result").getJSONArray("findings")
        val all = (0 until findings.length()).map { findings.getJSONObject(it) }
        val requestId = b.optString("request_id")
        if (requestId.isBlank()) throw Fail(422, "Нужен request_id.")
        if (all.any { f -> f.optJSONArray("review_history")?.let { h -> (0 until h.length()).any { h.getJSONObject(it).optString("request_id") == requestId } } == true })
            return@route caseView(c, u)
        val f = all.firstOrNull { it.optString("id") == b.optString("finding_id") } ?: throw Fail(404, "Замечание не найдено.")
        val note = b.optString("note").trim()
        if (note.length !in 3..2000) throw Fail(422, "Обоснование: от 3 до 2000 символов.")
        val status = b.optString("status")
        if (status !in setOf("open", "confirmed", "dismissed")) throw Fail(422, "Неизвестное решение: $status")
        if (b.optInt("revision", -1) != f.optInt("review_revision", 0))
            throw Fail(409, "Замечание уже изменено другим пользователем. Обновите дело и повторите.")
        val commentOnly = b.optBoolean("comment_only")
        if (!commentOnly && status == "confirmed" && c.optJSONObject("freshness")?.optBoolean("requires_recheck") == true)
            throw Fail(409, "Подтверждение доступно после повторной проверки дела.")
        val history = f.optJSONArray("review_history") ?: JSONArray().also { f.put("review_history", it) }
        history.put(JSONObject().put("kind", if (commentOnly) "comment" else "decision").put("status", if (commentOnly) f.optString("review", "open") else status)
            .put("note", note).put("actor_display", displayName(u)).put("actor_id", u.getString("id")).put("actor_role", u.optString("role"))
            .put("at", now()).put("request_id", requestId))
        if (!commentOnly) f.put("review", status).put("review_note", note)
        f.put("review_revision", f.optInt("review_revision", 0) + 1)
        caseView(c, u)
    }
}

private val fields = mapOf("companies" to ("registration" to 100), "projects" to ("description" to 2000), "dossiers" to ("name" to 180))

fun StubServer.entry(kind: String, rec: JSONObject, u: JSONObject): JSONObject = JSONObject().put("id", rec.getString("id")).put("name", rec.optString("name")).apply {
    when (kind) {
        "companies" -> put("registration", rec.optString("registration"))
        "projects" -> put("company_id", rec.optString("company_id")).put("description", rec.optString("description"))
        else -> put("project_id", rec.optString("project_id")).put("company_id", table("projects").optJSONObject(rec.optString("project_id"))?.optString("company_id").orEmpty())
            .put("cases", ids(rec.optJSONArray("case_ids")).size)
    }
    put("created", rec.optString("created")).put("can_edit", canEdit(u, kind, rec))
}

private fun StubServer.create(kind: String, call: Call): JSONObject {
    val u = if (kind == "companies") call.need("admin") else call.need("admin", "analyst")
    val b = call.body
    val name = b.optString("name").trim()
    if (name.isEmpty() || name.length > 180) throw Fail(422, "Название: от 1 до 180 символов.")
    val rec = JSONObject().put("name", name).put("owner_id", u.getString("id")).put("created", now()).put("revision", 0)
    fun parent(k: String, key: String) = table(k).optJSONObject(b.optString(key))?.takeIf { canSee(u, k, it) } ?: throw Fail(422, "Выберите существующую запись верхнего уровня.")
    when (kind) {
        "companies" -> rec.put("registration", b.optString("registration").trim().also { if (it.length > 100) throw Fail(422, "Реквизиты: до 100 символов.") })
        "projects" -> rec.put("company_id", parent("companies", "company_id").getString("id"))
            .put("description", b.optString("description").trim().also { if (it.length > 2000) throw Fail(422, "Описание: до 2000 символов.") })
        else -> rec.put("project_id", parent("projects", "project_id").getString("id")).put("case_ids", JSONArray())
    }
    val id = newId(mapOf("companies" to "co", "projects" to "pr", "dossiers" to "do").getValue(kind))
    table(kind).put(id, rec.put("id", id))
    return entry(kind, rec, u)
}

fun StubServer.context() {
    route("GET", "api/context") { call ->
        val u = call.user
        JSONObject().apply { fields.keys.forEach { k -> put(k, JSONArray().apply { records(k).filter { canSee(u, k, it) }.forEach { put(entry(k, it, u)) } }) } }
    }
    route("POST", "api/context/create") { call ->
        create(if (call.body.has("project_id")) "dossiers" else if (call.body.has("company_id")) "projects" else "companies", call)
    }
    for ((kind, spec) in fields) {
        val (field, limit) = spec
        route("POST", "api/$kind") { call -> create(kind, call) }
        route("GET", "api/$kind/{id}/$field") { call ->
            val rec = table(kind).optJSONObject(call.param("id"))?.takeIf { canSee(call.user, kind, it) } ?: throw Fail(404, "Запись не найдена.")
            JSONObject().put("name", rec.optString("name")).put("can_edit", canEdit(call.user, kind, rec)).put("value", rec.optString(field))
        }
        route("POST", "api/$kind/{id}/$field") { call ->
            val rec = table(kind).optJSONObject(call.param("id"))?.takeIf { canSee(call.user, kind, it) } ?: throw Fail(404, "Запись не найдена.")
            if (!canEdit(call.user, kind, rec)) throw Fail(403, "Нет прав на редактирование этого поля.")
            if (!call.body.has("expected")) throw Fail(422, "Нужно прежнее значение (expected).")
            if (call.body.optString("expected") != rec.optString(field)) throw Fail(409, "Значение уже изменил другой пользователь. Сравните с текущим.")
            val value = call.body.optString("value").let { if (field == "name") it.trim() else it }
            if (value.length > limit || field == "name" && value.isEmpty()) throw Fail(422, "Допустимо до $limit символов" + if (field == "name") ", название не может быть пустым." else ".")
            rec.put(field, value).put("revision", rec.optInt("revision") + 1).put("updated", now())
            JSONObject().put("value", value)
        }
    }
    route("POST", "api/dossiers/{id}/cases") { call ->
        val u = call.need("admin", "analyst")
        val d = table("dossiers").optJSONObject(call.param("id"))?.takeIf { direct(u, "dossiers", it) } ?: throw Fail(404, "Досье не найдено.")
        val c = visibleCase(call.body.optString("case_id"), u)
        val list = d.optJSONArray("case_ids") ?: JSONArray().also { d.put("case_ids", it) }
        if (c.getString("id") !in ids(list)) list.put(c.getString("id"))
        JSONObject().put("dossier_id", d.getString("id")).put("case_id", c.getString("id")).put("cases", list.length())
    }
}
