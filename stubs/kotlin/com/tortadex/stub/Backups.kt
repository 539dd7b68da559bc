// Stands in for the Tortadex platform server: full backups (zip of its own state and files), verification, alerts and schedule.
package com.tortadex.stub

import java.io.File
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject

fun StubServer.backups() {
    route("GET", "api/backups") { call ->
        call.need("admin")
        JSONObject().put("backups", jarr(records("backups").reversed())).put("alerts", jarr(records("backup_alerts").reversed())).put("settings", backupSettings())
    }
    route("POST", "api/backups") { call ->
        val u = call.need("admin")
        val b = makeBackup(displayName(u))
        if (b.getString("status") != "verified") throw Fail(500, "Копия создана, но проверка не пройдена: ${b.optString("error")}")
        JSONObject().put("backup", b)
    }
    route("POST", "api/backups/{id}/verify") { call ->
        call.need("admin")
        val b = record("backups", call.param("id"))
        verifyBackup(b)
        if (b.getString("status") != "verified") { save(); throw Fail(409, "Проверка не пройдена: ${b.optString("error")}") }
        JSONObject().put("backup", b)
    }
    route("POST", "api/backups/alerts/{id}/read") { call ->
        call.need("admin")
        JSONObject().put("alert", record("backup_alerts", call.param("id")).put("read", true).put("read_at", now()))
    }
    route("POST", "api/backups/settings") { call ->
        call.need("admin")
        val b = call.body
        val hours = b.optInt("interval_hours", backupSettings().optInt("interval_hours"))
        val keep = b.optInt("keep", backupSettings().optInt("keep"))
        if (hours !in 1..720 || keep !in 1..100) throw Fail(422, "Интервал: 1–720 часов, хранить: 1–100 копий.")
        val s = JSONObject().put("enabled", b.optBoolean("enabled", true)).put("interval_hours", hours).put("keep", keep).put("updated", now())
        state.put("backup_settings", s)
        JSONObject().put("settings", s)
    }
    worker.scheduleAtFixedRate({ try { synchronized(lock) { checkSchedule(); save() } } catch (e: Exception) { e.printStackTrace() } }, 1, 10, TimeUnit.MINUTES)
}

fun StubServer.backupSettings(): JSONObject = state.optJSONObject("backup_settings") ?: JSONObject().put("enabled", true).put("interval_hours", 24).put("keep", 7)

/** Makes a scheduled backup when one is due; raises an alert when the latest backup is older than the schedule. */
private fun StubServer.checkSchedule() {
    val s = backupSettings()
    if (!s.optBoolean("enabled")) return
    val last = records("backups").lastOrNull()
    val since = last?.getString("created") ?: state.optString("backup_since").ifBlank { now().also { state.put("backup_since", it) } }
    val due = OffsetDateTime.parse(since).plusHours(s.optLong("interval_hours")).isBefore(OffsetDateTime.now())
    if (!due) return
    if (last != null && records("backup_alerts").none { it.optString("key") == "stale-" + last.getString("id") })
        alert("stale-" + last.getString("id"), "Последней копии ${last.getString("created").take(16).replace('T', ' ')} больше ${s.optInt("interval_hours")} ч: создаётся новая по расписанию.")
    makeBackup("по расписанию")
}

private fun StubServer.alert(key: String, text: String) {
    val id = newId("alert")
    table("backup_alerts").put(id, JSONObject().put("id", id).put("key", key).put("text", text).put("created", now()).put("read", false))
}

/** Zips state.json and every stored file (except other backups) with a manifest of checksums, then verifies it. */
private fun StubServer.makeBackup(by: String): JSONObject {
    val id = newId("backup")
    val folder = dir("backups")
    val files = data.walkTopDown().filter { it.isFile && !it.startsWith(folder) && it.name != "state.json" && !it.name.endsWith(".tmp") }.toList()
    val stateBytes = state.toString().toByteArray()
    val manifest = JSONObject().put("state.json", sha256(stateBytes))
    val zip = File(folder, "$id.zip")
    ZipOutputStream(zip.outputStream()).use { out ->
        out.putNextEntry(ZipEntry("state.json")); out.write(stateBytes)
        for (f in files) {
            val name = "files/" + f.relativeTo(data).invariantSeparatorsPath
            val bytes = f.readBytes()
            manifest.put(name, sha256(bytes)); out.putNextEntry(ZipEntry(name)); out.write(bytes)
        }
        out.putNextEntry(ZipEntry("manifest.json")); out.write(manifest.toString().toByteArray())
    }
    val b = JSONObject().put("id", id).put("created", now()).put("by", by).put("file", zip.name).put("size", zip.length())
        .put("sha256", sha256(zip.readBytes())).put("entries", manifest.length()).put("originals", files.size)
    table("backups").put(id, b)
    verifyBackup(b)
    val keep = backupSettings().optInt("keep", 7)
    records("backups").dropLast(keep).forEach { old -> File(folder, old.getString("file")).delete(); table("backups").remove(old.getString("id")) }
    return b
}

/** Re-reads the archive: its checksum, every entry against the manifest, and that the saved state parses. */
private fun StubServer.verifyBackup(b: JSONObject) {
    val error = try {
        val zip = File(dir("backups"), b.getString("file"))
        when {
            !zip.isFile -> "архив не найден"
            sha256(zip.readBytes()) != b.getString("sha256") -> "контрольная сумма архива не совпала"
            else -> ZipFile(zip).use { z ->
                val manifest = JSONObject(String(z.getInputStream(z.getEntry("manifest.json")).readBytes()))
                JSONObject(String(z.getInputStream(z.getEntry("state.json")).readBytes()))
                manifest.keys().asSequence().firstOrNull { name -> z.getEntry(name)?.let { sha256(z.getInputStream(it).readBytes()) } != manifest.getString(name) }
                    ?.let { "файл $it повреждён или отсутствует" }
            }
        }
    } catch (e: Exception) { "архив не читается: ${e.message}" }
    b.put("verified_at", now()).put("status", if (error == null) "verified" else "failed").put("error", error ?: "")
    if (error != null) alert("failed-" + b.getString("id") + "-" + b.getString("verified_at"), "Копия ${b.getString("id")} не прошла проверку: $error.")
}
