package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads the data of one section: the catalog of directions, the user's cases (and their count),
 * the index of companies, projects and dossiers, or the processing jobs. A result that arrives after
 * sign-out, or after another client took over, is dropped.
 */
internal suspend fun refreshWorkspace(
    clientState: MutableState<PlatformClient?>,
    signedInState: MutableState<Boolean>,
    contextIndexState: MutableState<JSONObject>,
    rowsState: MutableState<List<JSONObject>>,
    caseCountState: MutableState<Int>,
    client: PlatformClient,
    section: String,
) {
    if (section == "context") {
        val index = client.request("api/context") as JSONObject
        if (clientState.value === client && signedInState.value) contextIndexState.value = index
        return
    }
    val path = when (section) {
        "catalog" -> "api/catalog"
        "cases" -> "api/cases"
        "jobs" -> "api/jobs"
        else -> error("Неизвестный раздел")
    }
    val rows = (client.request(path) as JSONArray).objects()
    if (clientState.value !== client || !signedInState.value) return
    rowsState.value = rows
    if (section == "cases") caseCountState.value = rows.size
}
