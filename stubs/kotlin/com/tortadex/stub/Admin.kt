// Stands in for the Tortadex platform server: user administration and access grants (admin only).
package com.tortadex.stub

import org.json.JSONObject

val grantScopes = listOf("companies", "projects", "dossiers", "cases")

/**
 * Whether a user may read a company, project, dossier or case: admins always; others when they created it,
 * hold a grant on it, or may read its parent (project -> company, dossier -> project, case -> a dossier holding it or the case it rechecked).
 */
fun StubServer.canRead(u: JSONObject, scope: String, id: String): Boolean {
    if (u.optString("role") == "admin") return true
    val r = table(scope).optJSONObject(id) ?: return false
    if (r.optString("owner_id") == u.optString("id")) return true
    if (u.optJSONArray("grants").objs().any { it.optString("scope") == scope && it.optString("resource_id") == id }) return true
    return when (scope) {
        "projects" -> canRead(u, "companies", r.optString("company_id"))
        "dossiers" -> canRead(u, "projects", r.optString("project_id"))
        "cases" -> records("dossiers").any { d -> id in d.optJSONArray("case_ids").strs() && canRead(u, "dossiers", d.getString("id")) } ||
            r.optJSONObject("result")?.optString("previous_case_id").orEmpty().let { it.isNotBlank() && canRead(u, "cases", it) }
        else -> false
    }
}

fun StubServer.admin() {
    route("GET", "api/admin/users") { call ->
        call.need("admin")
        JSONObject().put("users", jarr(records("users").map { publicUser(it) })).put("scopes", jarr(grantScopes))
    }
    route("POST", "api/admin/users") { call ->
        call.need("admin")
        val b = call.body
        if (b.optString("role") == "owner") throw Fail(422, "Владелец платформы один.")
        val u = createUser(b.optString("login").trim(), b.optString("password"), b.optString("role"),
            b.optString("name").trim().ifBlank { b.optString("login").trim() }, b.optString("access_until").ifBlank { null }?.let(::checkedDate))
        JSONObject().put("user", publicUser(u))
    }
    route("POST", "api/admin/users/{id}") { call ->
        val me = call.need("admin")
        val u = user(call.param("id")) ?: throw Fail(404, "Пользователь не найден.")
        val b = call.body
        if (b.optInt("revision", -1) != u.optInt("revision")) throw Fail(409, "Учётную запись уже изменили. Обновите список и повторите.")
        val role = b.optString("role")
        if (role !in setOf("admin", "analyst", "expert", "viewer")) throw Fail(422, "Неизвестная роль: $role")
        val active = b.optBoolean("active", true)
        if ((u.optBoolean("owner") || u.getString("id") == me.getString("id")) && (role != "admin" || !active || b.has("access_until")))
            throw Fail(409, "Нельзя ограничить собственную учётную запись или учётную запись владельца.")
        val until = if (b.has("access_until") && !b.isNull("access_until")) checkedDate(b.getString("access_until")) else null
        val narrowed = role != u.optString("role") || !active
        u.put("role", role).put("active", active).put("revision", u.optInt("revision") + 1)
        if (until != null) u.put("access_until", until) else u.remove("access_until")
        if (narrowed) endSessions(u.getString("id"))
        JSONObject().put("user", publicUser(u))
    }
    route("POST", "api/admin/users/{id}/plan") { call ->
        call.need("admin")
        val u = user(call.param("id")) ?: throw Fail(404, "Пользователь не найден.")
        val country = call.body.optString("country").ifBlank { "UZ" }
        val tariff = if (call.body.isNull("tariff_id")) null else call.body.optString("tariff_id")
        val plan = JSONObject().put("country", country)
        if (tariff != null) {
            val t = tariffOf?.invoke(tariff, country) ?: throw Fail(404, "Тариф $tariff не найден для страны $country.")
            if (!t.optBoolean("available", true)) throw Fail(422, "Тариф «${t.optString("name")}» пока недоступен.")
            plan.put("tariff_id", tariff).put("started", now()).put("period_start", now()).put("note", "Назначен администратором")
        }
        u.put("plan", plan).put("revision", u.optInt("revision") + 1)
        JSONObject().put("user", publicUser(u))
    }
    route("POST", "api/admin/grants") { call ->
        call.need("admin")
        val b = call.body
        val u = user(b.optString("user_id")) ?: throw Fail(404, "Пользователь не найден.")
        val scope = b.optString("scope")
        if (scope !in grantScopes) throw Fail(422, "Неизвестная область доступа: $scope")
        val id = b.optString("resource_id")
        val grants = u.optJSONArray("grants").objs().filterNot { it.optString("scope") == scope && it.optString("resource_id") == id }
        if (b.optBoolean("allowed", true)) {
            val r = table(scope).optJSONObject(id) ?: throw Fail(404, "Запись для доступа не найдена.")
            u.put("grants", jarr(grants + JSONObject().put("scope", scope).put("resource_id", id).put("name", r.optString("title", r.optString("name"))).put("granted", now())))
        } else u.put("grants", jarr(grants))
        u.put("revision", u.optInt("revision") + 1)
        JSONObject().put("user", publicUser(u))
    }
}

/** An access date as the platform stores it; 422 when it is not a date. */
fun StubServer.checkedDate(value: String): String = try { normalizeTime(value) } catch (e: Exception) { throw Fail(422, "Дата доступа: ГГГГ-ММ-ДД.") }
