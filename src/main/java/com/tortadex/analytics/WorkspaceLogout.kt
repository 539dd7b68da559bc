/*
 * Signs the user out by resetting local session state first and telling the server last. The
 * current client is kept until the end so the logout request can still be sent after clientState
 * is cleared.
 */
package com.tortadex.analytics

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.json.JSONObject

internal suspend fun workspaceLogout(
    context: Context,
    store: PrivateStore,
    pages: SnapshotStateList<NativePage>,
    queries: SnapshotStateMap<String, String>,
    clientState: MutableState<PlatformClient?>,
    signedInState: MutableState<Boolean>,
    legalPendingState: MutableState<Boolean>,
    rowsState: MutableState<List<JSONObject>>,
) {
    val current = clientState.value
    // Notifications are cleared only when a client existed, using its identity.
    current?.let { NotificationDelivery.clear(context, it.identity) }
    store.remove("session")
    signedInState.value = false
    UserZone.zone = null
    legalPendingState.value = false
    clientState.value = null
    rowsState.value = emptyList()
    pages.clear()
    queries.clear()
    // This request runs after local state is reset, so a failure here leaves the user signed out
    // locally.
    current?.request("api/auth/logout", JSONObject())
}
