/*
 * Sends a user's role, active flag, revision and access expiry to that user's admin endpoint.
 */
package com.tortadex.analytics

import org.json.JSONObject

suspend fun updateUserAccess(client: PlatformClient, u: JSONObject, role: String, active: Boolean, until: Any?) {
    // A missing revision is sent as 0, and a null until leaves out access_until, since org.json
    // put removes null values.
    val body = JSONObject()
        .put("role", role)
        .put("active", active)
        .put("revision", u.optInt("revision"))
        .put("access_until", until)
    client.request("api/admin/users/${u.getString("id")}", body)
}
