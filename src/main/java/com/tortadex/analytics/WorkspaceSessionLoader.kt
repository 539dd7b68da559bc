/*
 * Restores a saved sign-in at startup and publishes it into the given Compose states. One-time
 * bootstrap files are moved into the private store, and a PlatformClient is built from the owner
 * access record or the saved session. The server's "api/auth/me" answer is then checked for a
 * matching role and user id before the client, role and address are exposed. startingState stays
 * true for the whole attempt, and errors other than cancellation end up in errorState.
 */
package com.tortadex.analytics

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun loadWorkspaceSession(
    context: Context,
    store: PrivateStore,
    signedInState: MutableState<Boolean>,
    startingState: MutableState<Boolean>,
    needsActivationState: MutableState<Boolean>,
    ownerModeState: MutableState<Boolean>,
    clientState: MutableState<PlatformClient?>,
    roleState: MutableState<String>,
    addressState: MutableState<String>,
    legalPendingState: MutableState<Boolean>,
    contextIndexState: MutableState<JSONObject>,
    rowsState: MutableState<List<JSONObject>>,
    caseCountState: MutableState<Int>,
    errorState: MutableState<String>
) {
    // An existing sign-in is never restored a second time.
    if (signedInState.value) return
    startingState.value = true
    needsActivationState.value = false
    errorState.value = ""
    try {
        val ownerDeviceBootstrap = File(context.filesDir, "owner-device.json")
        if (ownerDeviceBootstrap.exists()) {
            ownerModeState.value = true
            // The file is deleted only after its JSON parses and is saved, so a bad file stays in
            // place and the error is reported.
            store.save("owner_access", JSONObject(ownerDeviceBootstrap.readText()))
            ownerDeviceBootstrap.delete()
        }
        val ownerAccess = store.read("owner_access")
        // Owner mode follows the stored record, so it persists after the bootstrap file is gone.
        ownerModeState.value = ownerAccess != null
        val bootstrap = File(context.filesDir, "owner-session.json")
        if (bootstrap.exists()) {
            val value = JSONObject(bootstrap.readText())
            store.save("session", value)
            bootstrap.delete()
        }
        var saved = store.read("session")
        // With owner access, the saved session is kept only if its address matches the owner's;
        // otherwise the session is a bare object holding that address. With no owner access and no
        // session, the function returns quietly and finally clears startingState.
        saved =
            ownerAccess?.let { owner ->
                val sessionCanBeReused =
                    saved?.optString("address") == owner.getString("address")
                (if (sessionCanBeReused) saved else null) ?: JSONObject().put(
                    "address",
                    owner.getString("address")
                )
            } ?: saved ?: return
        val savedClient = PlatformClient(saved.getString("address"))
        ownerAccess?.let { owner -> savedClient.ownerAccess(owner) { store.save("session", it) } }
        // Without a "cookie", the client can't resume, so it calls renewOwner instead.
        if (saved.has("cookie")) savedClient.restore(saved) else savedClient.renewOwner()
        val me = savedClient.request("api/auth/me") as JSONObject
        if (ownerAccess != null && (me.optJSONObject("user") ?: me).optString("role") != "admin") {
            throw SessionExpired("Права владельца изменились.")
        }
        val previousIdentity = saved.optString("previousIdentity")
        val currentUserId = me.optJSONObject("user")?.optString("id") ?: me.getString("id")
        // The client identity must end in "|" plus the server's user id, so identity "a|42" passes
        // only for id 42.
        val identityAllowed =
            (ownerAccess == null || ownerAccess.getString("user_id") == currentUserId) &&
                    savedClient.identity.endsWith("|$currentUserId")
        check(identityAllowed) { "Сеанс принадлежит другому пользователю." }
        // The snapshot is stored under the previous identity key once, and then the marker is
        // removed from the session.
        if (previousIdentity.isNotBlank() && previousIdentity.endsWith("|$currentUserId")) {
            withContext(Dispatchers.IO) { store.save(previousIdentity, JSONObject(savedClient.snapshot)) }
            saved.remove("previousIdentity")
            store.save("session", saved)
        }
        loadUserZone(savedClient)
        clientState.value = savedClient
        roleState.value = (me.optJSONObject("user") ?: me).optString("role")
        signedInState.value = true
        addressState.value = saved.getString("address")
        withContext(Dispatchers.IO) { resumeQueuedDelivery(store, context) }
        legalPendingState.value = legalPending(savedClient)
        if (!legalPendingState.value) {
            refreshWorkspace(
                clientState,
                signedInState,
                contextIndexState,
                rowsState,
                caseCountState,
                savedClient,
                "catalog"
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not shown as a connection error.
        throw error
    } catch (error: Exception) {
        // Only SessionExpired, such as a lost admin role, asks for activation again.
        needsActivationState.value = error is SessionExpired
        errorState.value = error.message ?: "Не удалось подключиться к серверу."
    } finally {
        startingState.value = false
    }
}

/**
 * DeliveryService ends for good when it finds no session, so drafts queued meanwhile wait; once a
 * session is restored, their delivery is scheduled again.
 */
internal fun resumeQueuedDelivery(store: PrivateStore, context: Context) {
    // Nothing is scheduled when the queue is empty.
    if (store.queuedDrafts().isNotEmpty()) scheduleDelivery(context)
}
