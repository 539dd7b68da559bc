/*
 * Forwards the settings body unchanged and returns fixed confirmation text after the request
 * completes.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal suspend fun saveBackupSettings(client: PlatformClient, body: JSONObject) = client.request("api/backups/settings", body).let { "Расписание сохранено." }
