// Stands in for the Tortadex platform server: approval of report versions and the approved export with its approval sheet.
package com.tortadex.stub

import org.apache.pdfbox.Loader
import org.json.JSONObject

private val moves = mapOf(
    "submit" to (setOf("draft", "changes_requested") to "pending"),
    "agree" to (setOf("pending") to "agreed"),
    "approve" to (setOf("pending", "agreed") to "approved"),
    "return" to (setOf("pending", "agreed") to "changes_requested"),
)
private val sheetLabels = mapOf("submit" to "отправлено на согласование", "agree" to "согласовано", "approve" to "утверждено",
    "return" to "возвращено на доработку", "comment" to "комментарий")
private val actors = mapOf("submit" to setOf("admin", "analyst"), "agree" to setOf("admin", "expert"), "approve" to setOf("admin", "expert"),
    "return" to setOf("admin", "expert"), "comment" to setOf("admin", "analyst", "expert"))

fun StubServer.approvals() {
    route("GET", "api/dossiers/{id}/reports/{v}/approval") { call ->
        val d = readDossier(call.user, call.param("id"))
        approvalView(call.user, d, report(d.getString("id"), call.param("v")))
    }
    route("POST", "api/dossiers/{id}/reports/{v}/approval") { call ->
        val u = call.user
        val d = readDossier(u, call.param("id"))
        val r = report(d.getString("id"), call.param("v"))
        val a = r.getJSONObject("approval")
        val b = call.body
        val rid = b.optString("request_id")
        if (!rid.matches(Regex("[A-Za-z0-9_-]{8,64}"))) throw Fail(422, "Нужен request_id.")
        if (a.getJSONObject("requests").has(rid)) return@route approvalView(u, d, r)
        if (b.optInt("revision", -1) != a.getInt("revision")) throw Fail(409, "Согласование уже изменили. Обновите экран и повторите.")
        val action = b.optString("action")
        val comment = b.optString("comment").trim()
        if (comment.length !in 3..2000) throw Fail(422, "Комментарий: от 3 до 2000 символов.")
        if (action !in actions(u, d, r)) throw Fail(409, "Действие «$action» сейчас недоступно для вашей роли или статуса.")
        val to = moves[action]?.second ?: a.getString("status")
        a.getJSONArray("events").put(JSONObject().put("action", action).put("to_status", to).put("comment", comment)
            .put("actor_display", displayName(u)).put("actor_id", u.getString("id")).put("actor_role", u.optString("role")).put("created", now()))
        a.put("status", to).put("revision", a.getInt("revision") + 1)
        a.getJSONObject("requests").put(rid, true)
        if (action == "approve") a.put("approved_by", displayName(u)).put("approved_at", now()).put("approved_role", u.optString("role"))
        val v = r.getInt("version")
        val submitter = a.getJSONArray("events").objs().lastOrNull { it.optString("action") == "submit" }?.let { user(it.optString("actor_id")) }
        val title = mapOf("submit" to "Отчёт на согласование", "agree" to "Отчёт согласован", "approve" to "Отчёт утверждён", "return" to "Отчёт возвращён на доработку")[action]
        if (action == "submit") records("users").filter { it.optString("role") in setOf("admin", "expert") && it.getString("id") != u.getString("id") && refusal(it) == null && canRead(it, "dossiers", d.getString("id")) }
            .forEach { notifyUser(it, "request", title!!, d, v, u, comment) }
        else if (title != null && submitter != null && submitter.getString("id") != u.getString("id")) notifyUser(submitter, "info", title, d, v, u, comment)
        if (action == "approve" || action == "return") resolveRequests(d.getString("id"), v)
        approvalView(u, d, r)
    }
    route("GET", "api/dossiers/{id}/reports/{v}/approved-export") { call ->
        val d = readDossier(call.user, call.param("id"))
        val e = approvedExport(d, report(d.getString("id"), call.param("v")))
        JSONObject().put("report_pages", e.getInt("report_pages")).put("approval_revision", e.getInt("approval_revision")).put("pdf_sha256", e.getString("pdf_sha256"))
    }
    route("GET", "api/dossiers/{id}/reports/{v}/approved-exports/{rev}/pdf") { call ->
        val d = readDossier(call.user, call.param("id"))
        val r = report(d.getString("id"), call.param("v"))
        val e = r.optJSONObject("exports")?.optJSONObject(call.param("rev")) ?: approvedExport(d, r).takeIf { it.getInt("approval_revision").toString() == call.param("rev") }
            ?: throw Fail(404, "Утверждённой выгрузки с ревизией ${call.param("rev")} нет.")
        Raw(reportFile(d.getString("id"), e.getString("file")).readBytes(), "application/pdf")
    }
}

/** Whether the version still shows the dossier as it is now. */
private fun StubServer.isCurrent(d: JSONObject, r: JSONObject) =
    reportsOf(d.getString("id")).getJSONArray("versions").objs().last().getInt("version") == r.getInt("version") &&
        sha256(dossierPage(d).toString().toByteArray()) == r.optString("fingerprint")

private fun StubServer.stale(d: JSONObject) = dossierPage(d).optJSONArray("cases").objs().any { it.optJSONObject("freshness")?.optBoolean("requires_recheck") == true }

private fun StubServer.actions(u: JSONObject, d: JSONObject, r: JSONObject): List<String> {
    val status = r.getJSONObject("approval").getString("status")
    val fresh = isCurrent(d, r) && !stale(d)
    return actors.keys.filter { act ->
        u.optString("role") in actors[act]!! && (act == "comment" || status in moves[act]!!.first && (act == "return" || fresh))
    }
}

private fun StubServer.approvalView(u: JSONObject, d: JSONObject, r: JSONObject): JSONObject {
    val a = r.getJSONObject("approval")
    return JSONObject().put("dossier_id", d.getString("id")).put("dossier_name", d.optString("name")).put("version", r.getInt("version"))
        .put("status", a.getString("status")).put("revision", a.getInt("revision")).put("approved_by", a.optString("approved_by"))
        .put("approved_at", a.opt("approved_at")).put("approved_role", a.optString("approved_role"))
        .put("is_current", isCurrent(d, r)).put("requires_recheck", stale(d)).put("can_actions", jarr(actions(u, d, r)))
        .put("events", jarr(a.getJSONArray("events").objs().map { JSONObject(it.toString()).apply { remove("actor_id") } }))
}

/** The approved version's PDF with an approval sheet page appended; made once per approval revision. */
private fun StubServer.approvedExport(d: JSONObject, r: JSONObject): JSONObject {
    val a = r.getJSONObject("approval")
    if (a.getString("status") != "approved") throw Fail(409, "Версия ещё не утверждена.")
    val rev = a.getInt("revision")
    val exports = r.optJSONObject("exports") ?: JSONObject().also { r.put("exports", it) }
    exports.optJSONObject(rev.toString())?.let { return it }
    val v = r.getInt("version")
    val bytes = Loader.loadPDF(reportFile(d.getString("id"), "v$v.pdf")).use { doc ->
        val t = PdfText(doc)
        t.page(); t.line("Лист согласования", 16f)
        t.line("Досье «${r.getJSONObject("snapshot").getJSONObject("dossier").optString("name")}» · версия отчёта $v · ревизия согласования $rev")
        t.line("SHA-256 отчёта: ${r.getString("pdf_sha256")}", 8f)
        t.line("Утверждено: ${a.optString("approved_by")} · ${a.optString("approved_at")} · ${if (a.optString("approved_role") == "admin") "Администратор" else "Эксперт"}")
        t.gap()
        a.getJSONArray("events").objs().forEach { e -> t.line("${e.optString("created")} · ${e.optString("actor_display")} · ${sheetLabels[e.optString("action")]}: ${e.optString("comment")}", 9f) }
        t.close(); pdfBytes(doc)
    }
    val file = "v$v-a$rev.pdf"
    reportFile(d.getString("id"), file).writeBytes(bytes)
    val e = JSONObject().put("report_pages", r.getInt("pages")).put("approval_revision", rev).put("pdf_sha256", sha256(bytes)).put("file", file)
    exports.put(rev.toString(), e)
    save()
    return e
}
