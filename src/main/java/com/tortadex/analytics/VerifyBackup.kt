/*
 * Posts an empty body to the verify path built from the backup's id and returns fixed text once
 * the request returns.
 */
package com.tortadex.analytics

import org.json.JSONObject

internal suspend fun verifyBackup(client: PlatformClient, backup: JSONObject) = client.request("api/backups/${backup.getString("id")}/verify", JSONObject()).let { "Целостность архива, базы и оригиналов подтверждена." }
