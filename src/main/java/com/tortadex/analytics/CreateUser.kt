/*
 * Sends the body to the users endpoint; the response is dropped and Unit returned.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal suspend fun createUser(client: PlatformClient, body: JSONObject) = Unit.also { client.request("api/admin/users", body) }
