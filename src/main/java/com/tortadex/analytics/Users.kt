/*
 * Provides two admin screens, one for user accounts and one for access grants, and the helpers
 * they share. Each screen keeps its own AdminAction, and both key their user load on its reload
 * counter, so every finished action fetches api/admin/users again. The chosen user is held only by
 * id and is looked up again in each new list, so the details shown follow that reload.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A linked map keeps insertion order, so the role chips appear in this order. A role not listed
 * here shows as empty text in userLine.
 */
private val roleNames = linkedMapOf("admin" to "Администратор", "analyst" to "Аналитик", "expert" to "Эксперт", "viewer" to "Наблюдатель")

/** The users of the platform (api/admin/users), read by the users and grants screens. */
internal suspend fun loadUsers(client: PlatformClient): JSONObject = client.request("api/admin/users") as JSONObject

/** A short line for a user: login, name, role and whether the account may work. */
internal fun userLine(u: JSONObject): String =
    u.optString("login") + " · " + u.optString("name") + " · " + roleNames[u.optString("role")].orEmpty() +
        (if (!u.optBoolean("active", true)) " · отключён" else "") +
        (if (u.optString("access_until").isNotBlank()) " · до " + u.optString("access_until").take(10) else "")

/** Runs one admin request with busy set; its message or error is shown, and the list reloads after it. */
@Composable
internal fun rememberAdminAction(): AdminAction {
    val scope = rememberCoroutineScope()
    // remember keeps one AdminAction across recompositions. Its scope belongs to the composition,
    // so running work is cancelled when the screen leaves.
    return remember { AdminAction(scope) }
}

internal class AdminAction(private val scope: kotlinx.coroutines.CoroutineScope) {
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    var error by mutableStateOf("")
    var reload by mutableStateOf(0)

    /**
     * run does not check busy itself. Callers keep one request at a time by disabling their
     * buttons while busy is true.
     */
    fun run(work: suspend () -> String) {
        busy = true; message = ""; error = ""
        scope.launch {
            // The text returned by work becomes the message. The finally block runs on success,
            // failure and cancellation, so reload is incremented in every case.
            try { message = work() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = e.message ?: "Не получилось" }
            finally { busy = false; reload += 1 }
        }
    }

    @Composable
    fun Result() {
        if (message.isNotBlank()) NoticeZ(message)
        if (error.isNotBlank()) NoticeZ(error, warn = true)
    }
}

@Composable
fun UsersScreen(client: PlatformClient) {
    val action = rememberAdminAction()
    var users by remember { mutableStateOf(listOf<JSONObject>()) }
    // Only the id is kept, so after a reload selected is resolved from the fresh list. If that
    // user is gone, the access panel disappears.
    var selectedId by remember { mutableStateOf("") }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var newRole by remember { mutableStateOf("analyst") }
    var newUntil by remember { mutableStateOf("") }
    // The edit fields are filled when a user chip is clicked, not when the list reloads, so after
    // a save they keep what was entered.
    var role by remember { mutableStateOf("") }
    var active by remember { mutableStateOf(true) }
    var until by remember { mutableStateOf("") }
    var tariff by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }

    LaunchedEffect(action.reload) {
        try { users = (loadUsers(client).optJSONArray("users") ?: JSONArray()).objects() }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { action.error = e.message ?: "Не удалось загрузить пользователей" }
    }
    val selected = users.firstOrNull { it.optString("id") == selectedId }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeading("Пользователи", "Учётные записи, роли, срок доступа и тариф.")
        action.Result()
        // Clicking copies the user's current role, active flag, access date and plan into the edit
        // fields.
        for (u in users) FilterChipZ(userLine(u), u.optString("id") == selectedId) {
            selectedId = u.optString("id")
            role = u.optString("role")
            active = u.optBoolean("active", true)
            // take(10) keeps the leading YYYY-MM-DD part of a longer timestamp.
            until = u.optString("access_until").take(10)
            tariff = u.optJSONObject("plan")?.optString("tariff_id").orEmpty()
            // A user without a plan, or with a blank country, starts with "UZ".
            country = u.optJSONObject("plan")?.optString("country").orEmpty().ifBlank { "UZ" }
        }
        if (selected != null) {
            Text("Доступ: " + selected.optString("login"), style = MaterialTheme.typography.titleMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                roleNames.forEach { (key, title) -> FilterChipZ(title, role == key) { role = key } }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(active, { active = it })
                Text("Учётная запись активна")
            }
            OutlinedTextField(until, { until = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Доступ до (ГГГГ-ММ-ДД)") }, singleLine = true)
            // A blank date is sent as null. The lambda returns the fixed text that run shows as
            // the message.
            Button(onClick = {
                action.run { updateUserAccess(client, selected, role, active, until.ifBlank { null }); "Доступ сохранён." }
            }, enabled = !action.busy) { Text("Сохранить доступ") }
            // A blank tariff is passed as null, and the country below is upper-cased as it is
            // typed.
            OutlinedTextField(tariff, { tariff = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Тариф (пусто — без тарифа)") }, singleLine = true)
            OutlinedTextField(country, { country = it.trim().uppercase() }, Modifier.fillMaxWidth(), label = { Text("Страна") }, singleLine = true)
            Button(onClick = {
                action.run { updateUserPlan(client, selected, tariff.ifBlank { null }, country); "Тариф сохранён." }
            }, enabled = !action.busy) { Text("Сохранить тариф") }
        }
        Text("Новый пользователь", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(login, { login = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Логин") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Пароль") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            roleNames.forEach { (key, title) -> FilterChipZ(title, newRole == key) { newRole = key } }
        }
        OutlinedTextField(newUntil, { newUntil = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Доступ до, необязательно (ГГГГ-ММ-ДД)") }, singleLine = true)
        // access_until is added only when it is filled in. The password is cleared inside the
        // work, after createUser returns, so a failed request keeps it for another try. The button
        // needs both login and password.
        Button(onClick = {
            val body = JSONObject().put("login", login).put("password", password).put("role", newRole).put("name", name)
            if (newUntil.isNotBlank()) body.put("access_until", newUntil)
            action.run { createUser(client, body); password = ""; "Пользователь создан." }
        }, enabled = !action.busy && login.isNotBlank() && password.isNotBlank()) { Text("Создать пользователя") }
    }
}

/**
 * Scopes missing from this map fall back to the raw scope in the chips and to empty text in the
 * grant lines.
 */
private val scopeNames = mapOf("companies" to "Компания", "projects" to "Проект", "dossiers" to "Досье", "cases" to "Дело")

/** Access grants of a user to a company, project, dossier or case (api/admin/grants). */
@Composable
fun GrantsScreen(client: PlatformClient) {
    val action = rememberAdminAction()
    var users by remember { mutableStateOf(listOf<JSONObject>()) }
    var scopes by remember { mutableStateOf(listOf<String>()) }
    var selectedId by remember { mutableStateOf("") }
    var scope by remember { mutableStateOf("") }
    var resource by remember { mutableStateOf("") }

    LaunchedEffect(action.reload) {
        try {
            val response = loadUsers(client)
            users = (response.optJSONArray("users") ?: JSONArray()).objects()
            // Scopes come from the same response as the users and are read as strings. A missing
            // array gives no scope chips, so nothing can be granted.
            scopes = response.optJSONArray("scopes")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { action.error = e.message ?: "Не удалось загрузить пользователей" }
    }
    // Looked up again after each reload, so the grant list below always comes from the freshly
    // loaded user.
    val selected = users.firstOrNull { it.optString("id") == selectedId }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeading("Доступы", "Доступ пользователя к компании, проекту, досье или делу.")
        action.Result()
        // Switching users leaves the chosen scope and resource id as they were.
        for (u in users) FilterChipZ(userLine(u), u.optString("id") == selectedId) { selectedId = u.optString("id") }
        if (selected != null) {
            Text("Доступы: " + selected.optString("login"), style = MaterialTheme.typography.titleMedium)
            // Grants are read from the user object itself, and a user without a grants array shows
            // none.
            for (g in (selected.optJSONArray("grants") ?: JSONArray()).objects()) {
                Text(scopeNames[g.optString("scope")].orEmpty() + " · " + g.optString("name") + " · " + g.optString("resource_id"))
                TextButton(onClick = {
                    action.run { revokeGrant(client, selected, g); "Доступ отозван." }
                }, enabled = !action.busy) { Text("Отозвать: " + g.optString("resource_id")) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (s in scopes) FilterChipZ(scopeNames[s] ?: s, scope == s) { scope = s }
            }
            OutlinedTextField(resource, { resource = it.trim() }, Modifier.fillMaxWidth(), label = { Text("Идентификатор записи") }, singleLine = true)
            // The grant is always sent with allowed set to true. The button stays disabled until a
            // scope is picked and a resource id is entered.
            Button(onClick = {
                val body = JSONObject().put("user_id", selected.getString("id")).put("scope", scope).put("resource_id", resource).put("allowed", true)
                action.run { createGrant(client, body); "Доступ выдан." }
            }, enabled = !action.busy && scope.isNotBlank() && resource.isNotBlank()) { Text("Выдать доступ") }
        }
    }
}
