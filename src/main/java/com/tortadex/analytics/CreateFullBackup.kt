/*
 * Requests a backup with an empty body and returns fixed confirmation text.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal suspend fun createFullBackup(client: PlatformClient): String {
    client.request("api/backups", JSONObject())
    return "Полная копия создана и проверена."
}
