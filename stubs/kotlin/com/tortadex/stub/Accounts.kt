// Stands in for the Tortadex platform server: accounts, sessions, owner device, plan and legal documents.
package com.tortadex.stub

import org.json.JSONArray
import org.json.JSONObject

fun StubServer.auth() {
    route("GET", "api/auth/status", public = true) {
        JSONObject().put("setup_required", records("users").none { it.optBoolean("owner") })
    }
    route("POST", "api/auth/login", public = true) { call ->
        if (records("users").none { it.optBoolean("owner") }) throw Fail(403, "Сервер ещё не настроен владельцем.")
        val u = findUser(call.body.optString("username").trim())
        if (u == null || hashPassword(u.getString("salt"), call.body.optString("password")) != u.getString("password"))
            throw Fail(400, "Неверный логин или пароль.")
        refusal(u)?.let { throw Fail(403, it) }
        call.signIn(u)
        JSONObject().put("user", publicUser(u))
    }
    route("GET", "api/auth/me") { call -> JSONObject().put("user", publicUser(call.user)) }
    route("POST", "api/auth/logout", public = true) { call -> call.signOut(); JSONObject() }
    route("POST", "api/auth/owner-device/refresh", public = true) { call ->
        val device = table("device_tokens").optJSONObject(sha256(call.body.optString("token").toByteArray()))
        val u = device?.let { user(it.getString("user_id")) } ?: throw Fail(401, "Устройство владельца не подключено.")
        refusal(u)?.let { throw Fail(403, it) }
        if (u.optString("role") != "admin") throw Fail(403, "Права устройства не подтверждены.")
        device.put("used", now())
        call.signIn(u)
        JSONObject().put("user", publicUser(u))
    }
    route("GET", "api/auth/plan") { call -> plan(call.user) }
}

/** The user's plan as the tariff screen reads it: owner, test access, none, or a connected tariff with its use. */
fun StubServer.plan(u: JSONObject): JSONObject {
    val p = u.optJSONObject("plan") ?: JSONObject()
    val country = p.optString("country").ifBlank { "UZ" }
    val offer = offerOf?.invoke(u, country) ?: throw Fail(503, "Тарифы недоступны.")
    val out = JSONObject().put("offer", offer)
    val mine = records("cases").filter { it.optString("owner_id") == u.getString("id") && !it.optBoolean("demo") }
    val tariffId = p.optString("tariff_id")
    when {
        u.optBoolean("owner") -> out.put("status", "owner")
        tariffId.isNotBlank() -> {
            val t = tariffOf?.invoke(tariffId, country) ?: throw Fail(404, "Тариф $tariffId не найден.")
            val start = p.optString("period_start").ifBlank { p.optString("started").ifBlank { u.optString("created") } }
            val used = mine.count { it.optString("created") >= start }
            val limit = if (t.has("cases_limit")) t.getInt("cases_limit") else null
            val over = if (limit == null) 0 else (used - limit).coerceAtLeast(0)
            out.put("status", "active").put("plan", JSONObject().put("tariff", t).put("used", used)
                .put("limit", limit ?: JSONObject.NULL).put("period_start", start)
                .put("started", p.optString("started").ifBlank { start })
                .put("paid_until", p.optString("paid_until").ifBlank { null } ?: JSONObject.NULL)
                .put("extra_price_text", t.optString("extra_price_text").ifBlank { null } ?: JSONObject.NULL)
                .put("over", over).put("over_cost_text", "${over * t.optInt("extra_price")} ${t.optString("currency", "сум")}")
                .put("note", p.optString("note")))
        }
        u.optString("access_until").isNotBlank() -> out.put("status", "test").put("access_until", u.getString("access_until")).put("cases_total", mine.size)
        else -> out.put("status", "none")
    }
    return out
}

// ---- legal documents ----

private val legalSeed = listOf(
    listOf("offer", "Публичная оферта", "## Предмет\nПлатформа предоставляет доступ к проверке документов по выбранным направлениям.\n## Порядок оплаты\n- Тариф выбирается в разделе «Тариф».\n- Доступ действует до даты окончания оплаченного периода."),
    listOf("third_party_pd", "Поручение на обработку ПД третьих лиц", "## Поручение\nПользователь поручает платформе обработку персональных данных третьих лиц, содержащихся в загруженных документах.\n- Обработка ведётся только для анализа дела.\n- Данные удаляются вместе с делом."),
    listOf("consent_pd", "Согласие на обработку ПД", "## Согласие\nПользователь даёт согласие на обработку своих персональных данных: логина, имени, сведений о входах.\n- Согласие можно отозвать в разделе «Документы и согласия».\n- Отзыв согласия закрывает доступ к платформе."),
    listOf("policy_pd", "Политика обработки ПД", "## Цели обработки\nУчётные записи, журнал действий и документы дел обрабатываются для работы платформы.\n## Хранение\n- Данные хранятся на сервере владельца платформы."),
)

/** Current legal documents (table legal_docs, seeded on first start); the hash is the sha256 of the text. */
fun StubServer.legalDocs(): List<JSONObject> {
    val t = table("legal_docs")
    if (t.length() == 0) legalSeed.forEach { (key, title, text) ->
        t.put(key, JSONObject().put("key", key).put("title", title).put("version", "1.0").put("date", now().take(10))
            .put("text", "# $title\n$text").put("hash", sha256("# $title\n$text".toByteArray())))
    }
    return records("legal_docs")
}

fun StubServer.legalExempt(u: JSONObject) = u.optString("role") == "admin"

private fun StubServer.inForce(u: JSONObject) =
    records("legal_accepts").filter { it.optString("user_id") == u.getString("id") && it.isNull("withdrawn") }

/** Documents the user still has to accept (the current hash of each document, withdrawn acceptances don't count). */
fun StubServer.legalPending(u: JSONObject): List<JSONObject> {
    if (legalExempt(u)) return emptyList()
    val accepted = inForce(u).map { it.optString("doc_key") + "|" + it.optString("hash") }.toSet()
    return legalDocs().filter { it.getString("key") + "|" + it.getString("hash") !in accepted }
}

private fun StubServer.accept(u: JSONObject, doc: JSONObject) {
    val active = inForce(u)
    if (active.any { it.optString("doc_key") == doc.getString("key") && it.optString("hash") == doc.getString("hash") }) return
    val id = newId("la")
    table("legal_accepts").put(id, JSONObject().put("id", id).put("user_id", u.getString("id")).put("doc_key", doc.getString("key"))
        .put("title", doc.getString("title")).put("doc_version", doc.getString("version")).put("hash", doc.getString("hash"))
        .put("accepted", now()).put("withdrawn", JSONObject.NULL))
}

private fun StubServer.withdraw(call: Call): JSONObject {
    val u = call.user
    val consent = inForce(u).filter { it.optString("doc_key") == "consent_pd" }
    if (consent.isEmpty()) throw Fail(409, "Действующего согласия нет.")
    consent.forEach { it.put("withdrawn", now()) }
    call.signOut()
    endSessions(u.getString("id"))
    return JSONObject().put("withdrawn", true)
}

fun StubServer.legal() {
    legalDocs()
    route("GET", "api/legal/status") { call ->
        val u = call.user
        val docs = JSONArray()
        legalDocs().forEach { d -> docs.put(JSONObject().put("key", d.getString("key")).put("title", d.getString("title"))
            .put("version", d.getString("version")).put("date", d.getString("date")).put("hash", d.getString("hash"))) }
        val pending = JSONArray()
        legalPending(u).forEach { pending.put(it.getString("key")) }
        val history = JSONArray()
        records("legal_accepts").filter { it.optString("user_id") == u.getString("id") }.forEach { history.put(it) }
        JSONObject().put("required", docs).put("pending", pending).put("history", history).put("exempt", legalExempt(u))
    }
    route("GET", "api/legal/docs/{key}") { call ->
        JSONObject().put("text", legalDocs().firstOrNull { it.getString("key") == call.param("key") }?.getString("text")
            ?: throw Fail(404, "Документ не найден."))
    }
    route("POST", "api/legal/accept") { call ->
        val u = call.user
        val docs = legalDocs().associateBy { it.getString("key") }
        val keys = call.body.optJSONArray("doc_keys")
        val chosen = if (keys != null) (0 until keys.length()).map { docs[keys.optString(it)] ?: throw Fail(422, "Неизвестный документ: ${keys.optString(it)}") }
        else {
            if (!call.body.optBoolean("agree")) throw Fail(400, "Нужно согласие с документами.")
            val list = call.body.optJSONArray("documents") ?: JSONArray()
            (0 until list.length()).map { i ->
                val item = list.getJSONObject(i)
                val doc = docs[item.optString("key")] ?: throw Fail(409, "Документы изменились. Прочитайте новые редакции.")
                if (doc.getString("hash") != item.optString("hash")) throw Fail(409, "Документ «${doc.getString("title")}» изменился. Прочитайте новую редакцию.")
                doc
            }
        }
        if (chosen.isEmpty()) throw Fail(400, "Не выбраны документы.")
        chosen.forEach { accept(u, it) }
        JSONObject().put("pending", legalPending(u).size)
    }
    route("POST", "api/legal/consent-withdraw") { call -> withdraw(call) }
    route("POST", "api/legal/withdraw") { call ->
        if (call.body.optString("key") != "consent_pd") throw Fail(400, "Отозвать можно только согласие на обработку ПД.")
        withdraw(call)
    }
}
