/*
 * Sends the body to the grants endpoint and returns Unit, ignoring the response.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal suspend fun createGrant(client: PlatformClient, body: JSONObject) = Unit.also { client.request("api/admin/grants", body) }
