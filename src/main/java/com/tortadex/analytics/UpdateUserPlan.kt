/*
 * Sends a user's tariff and country to that user's plan endpoint.
 */
package com.tortadex.analytics

import org.json.JSONObject

suspend fun updateUserPlan(client: PlatformClient, u: JSONObject, tariff: String?, country: String) {
    // A null tariff is still sent, as an explicit JSON null through JSONObject.NULL.
    val body = JSONObject()
        .put("tariff_id", tariff ?: JSONObject.NULL)
        .put("country", country)
    client.request("api/admin/users/${u.getString("id")}/plan", body)
}
