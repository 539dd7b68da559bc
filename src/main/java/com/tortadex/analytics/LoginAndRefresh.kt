/*
 * Signs a user in against the server at the entered address and, if no legal step is pending,
 * loads the current section's workspace. Results go into the caller's Compose states, and any
 * failed request or check throws to the caller.
 */
package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loginAndRefresh(
    records: PrivateStore,
    addressState: MutableState<String>,
    clientState: MutableState<PlatformClient?>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    roleState: MutableState<String>,
    signedInState: MutableState<Boolean>,
    legalPendingState: MutableState<Boolean>,
    sectionState: MutableState<String>,
    contextIndexState: MutableState<JSONObject>,
    rowsState: MutableState<List<JSONObject>>,
    caseCountState: MutableState<Int>,
) {
    val active = PlatformClient(addressState.value)
    // This is set before any request, so a failed sign-in still leaves this new client in
    // clientState.
    clientState.value = active
    // The typed password is cleared whether sign-in succeeds or fails.
    try {
        val status = active.request("api/auth/status") as JSONObject
        // check throws IllegalStateException when setup_required is true, which stops the code
        // before any credentials are sent.
        check(!status.optBoolean("setup_required")) {
            "Сервер ещё не настроен владельцем. Первоначальная настройка выполняется владельцем сервера."
        }
        val user = active.request("api/auth/login", JSONObject().put("username", usernameState.value).put("password", passwordState.value)) as JSONObject
        roleState.value = user.getJSONObject("user").getString("role")
        records.save("session", active.session(user.getJSONObject("user").getString("id")))
        loadUserZone(active)
        signedInState.value = true
        // The workspace loads only when legalPending returns false; otherwise rowsState and
        // caseCountState keep their earlier values.
        legalPendingState.value = legalPending(active)
        if (!legalPendingState.value) {
            refreshWorkspace(clientState, signedInState, contextIndexState, rowsState, caseCountState, active, sectionState.value)
        }
    } finally {
        passwordState.value = ""
    }
}
