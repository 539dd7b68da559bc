/*
 * Sends a request that sets allowed to false on one user's grant for a given scope and resource.
 */
package com.tortadex.analytics

import org.json.JSONObject

suspend fun revokeGrant(client: PlatformClient, u: JSONObject, g: JSONObject) {
    val body = JSONObject()
        .put("user_id", u.getString("id"))
        .put("scope", g.getString("scope"))
        .put("resource_id", g.getString("resource_id"))
        .put("allowed", false)
    client.request("api/admin/grants", body)
}
