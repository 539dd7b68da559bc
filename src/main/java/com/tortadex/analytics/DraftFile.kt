/*
 * Holds a draft file's name, id, size and SHA-256 value and converts it to and from JSON.
 */
package com.tortadex.analytics

import org.json.JSONObject

data class DraftFile(val name: String, val id: String, val size: Long, val sha256: String) {
    fun json() = JSONObject().put("name", name).put("draft_file", id).put("size", size).put("sha256", sha256)
    /**
     * Reads the id back from the draft_file key that json writes it under.
     */
    companion object { fun from(o: JSONObject) = DraftFile(o.getString("name"), o.getString("draft_file"), o.getLong("size"), o.getString("sha256")) }
}
