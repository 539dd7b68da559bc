/*
 * Fetches a case by id and passes the JSON object to onCaseUpdated; a failed request or non-object
 * response leaves the callback uncalled.
 */
package com.tortadex.analytics

import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun caseUpdateRequest(
    onCaseUpdated: (JSONObject) -> Unit,
    client: PlatformClient,
    cid: String,
) {
    try {
        onCaseUpdated(client.request("api/cases/$cid") as JSONObject)
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Exception) {}
}
