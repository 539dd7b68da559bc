/*
 * Builds the read path from the alert's id and posts an empty body; getString throws when the id
 * is absent.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal suspend fun markAlertRead(client: PlatformClient, alert: JSONObject) = client.request("api/backups/alerts/${alert.getString("id")}/read", JSONObject()).let { "Уведомление отмечено прочитанным." }
