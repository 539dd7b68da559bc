// Stands in for the Tortadex platform server: the report-approval inbox and the pending list the app polls.
package com.tortadex.stub

import org.json.JSONObject

private const val PAGE = 20

fun StubServer.notifications() {
    route("GET", "api/notifications") { call -> inbox(call.user, null) }
    route("GET", "api/notifications/before/{cursor}") { call ->
        inbox(call.user, call.param("cursor").toIntOrNull() ?: throw Fail(400, "Курсор — целое число."))
    }
    route("GET", "api/notifications/pending") { call ->
        JSONObject().put("items", jarr(mine(call.user).filter { it.optBoolean("unread") && it.isNull("resolved_at") }.map { n ->
            JSONObject().put("id", n.getString("id")).put("title", n.getString("title")).put("dossier_name", n.getString("dossier_name"))
                .put("version", n.getInt("version")).put("dossier_id", n.getString("dossier_id"))
        }))
    }
    route("POST", "api/notifications/{id}/read") { call ->
        val n = table("notifications").optJSONObject(call.param("id"))?.takeIf { it.optString("user_id") == call.user.getString("id") }
            ?: throw Fail(404, "Уведомление не найдено.")
        itemView(n.put("unread", false))
    }
}

private fun StubServer.mine(u: JSONObject) = records("notifications").filter { it.optString("user_id") == u.getString("id") }.sortedByDescending { it.getInt("seq") }

private fun itemView(n: JSONObject) = JSONObject(n.toString()).apply { remove("user_id"); remove("seq") }

private fun StubServer.inbox(u: JSONObject, before: Int?): JSONObject {
    val all = mine(u)
    val older = all.filter { before == null || it.getInt("seq") < before }
    val page = older.take(PAGE)
    return JSONObject().put("items", jarr(page.map(::itemView)))
        .put("next_before", if (older.size > PAGE) page.last().getInt("seq") else JSONObject.NULL)
        .put("unread_count", all.count { it.optBoolean("unread") })
}

/** Sends one notification about a report version to a user. */
fun StubServer.notifyUser(to: JSONObject, kind: String, title: String, d: JSONObject, version: Int, actor: JSONObject, comment: String) {
    val id = newId("n")
    table("notifications").put(id, JSONObject().put("id", id).put("seq", id.substringAfter("-").toInt()).put("user_id", to.getString("id"))
        .put("kind", kind).put("title", title).put("dossier_id", d.getString("id")).put("dossier_name", d.optString("name"))
        .put("version", version).put("created", now()).put("resolved_at", JSONObject.NULL).put("unread", true)
        .put("actor_display", displayName(actor)).put("comment", comment))
}

/** Closes the open approval requests of a report version once it has been decided. */
fun StubServer.resolveRequests(dossierId: String, version: Int) = records("notifications")
    .filter { it.optString("kind") == "request" && it.optString("dossier_id") == dossierId && it.optInt("version") == version && it.isNull("resolved_at") }
    .forEach { it.put("resolved_at", now()) }
