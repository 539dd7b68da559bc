package com.tortadex.analytics

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.tortadex.stub.buildCase
import com.tortadex.stub.notifyUser
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * A company, project and dossier of [owner] made through the stand-in's Kotlin API, with one analysed
 * case in it; returns the dossier id.
 */
fun AppTest.makeDossier(name: String = "Досье Альфа", owner: String = "boss"): String = synchronized(server.lock) {
    val u = server.findUser(owner)!!
    fun add(kind: String, prefix: String, record: JSONObject) = server.newId(prefix).also {
        server.table(kind).put(it, record.put("id", it).put("owner_id", u.getString("id")).put("created", server.now()))
    }
    val company = add("companies", "co", JSONObject().put("name", "ООО Альфа").put("registration", "ИНН 7701234567"))
    val project = add("projects", "pr", JSONObject().put("name", "Кредит 2026").put("company_id", company))
    val case = server.buildCase(u, "Заявка на кредит", "credit", false, listOf("anketa.txt" to "Заёмщик: ООО Альфа\nВыручка: 1000\n".toByteArray()), null)
    add("dossiers", "do", JSONObject().put("name", name).put("project_id", project).put("case_ids", JSONArray().put(case.getString("id"))))
        .also { server.save() }
}

/** Signs in and opens the dossier from the section "Компании и проекты". */
fun AppTest.openDossier(name: String = "Досье Альфа", login: String = "boss") {
    signInAs(login)
    press("Компании и проекты")
    click(name)
    waitText("Что проверить в досье")
}

/** Clicks the button whose text is exactly [text] (where click's substring match would find several). */
fun AppTest.press(text: String) {
    waitText(text)
    settle()
    rule.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
}

/** Signs in (from a signed-out screen whose fields may hold the last user's) and accepts the legal documents when asked. */
fun AppTest.signInAs(login: String) {
    if (rule.onAllNodes(hasText(server.address)).fetchSemanticsNodes().isEmpty()) type("Адрес сервера", server.address)
    rule.onNode(hasSetTextAction() and hasText("Логин")).performTextReplacement(login)
    rule.onNode(hasSetTextAction() and hasText("Пароль")).performTextReplacement("secret")
    click("Войти")
    rule.waitUntil(20_000) { listOf("Условия работы", "Выйти").any { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
    settle() // the sections show while the legal check still runs
    if (rule.onAllNodes(hasText("Условия работы")).fetchSemanticsNodes().isNotEmpty()) {
        waitText("Читать текст")
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        click("Подтвердить ознакомление")
    }
    waitText("Выйти")
}

/** Goes back to the sections and signs out. */
fun AppTest.signOutFromPage() {
    while (rule.onAllNodes(hasText("← Назад")).fetchSemanticsNodes().isNotEmpty()) { click("← Назад"); rule.waitForIdle() }
    click("Выйти")
    waitText("Войти")
}

/** A signed-in client of the stand-in, as the app makes one. */
fun AppTest.client(login: String = "boss"): PlatformClient = runBlocking {
    PlatformClient(server.address).also {
        val user = it.request("api/auth/login", JSONObject().put("username", login).put("password", "secret")) as JSONObject
        it.session(user.getJSONObject("user").getString("id"))
    }
}

/** Report version 1 of the dossier, and [count] approval requests about it sent by ann to [to]. */
fun AppTest.requests(dossier: String, count: Int, to: String = "boss") {
    runBlocking { client().request("api/dossiers/$dossier/reports", JSONObject().put("request_id", "setup-$dossier")) }
    synchronized(server.lock) {
        repeat(count) { server.notifyUser(server.findUser(to)!!, "request", "Отчёт на согласование", server.record("dossiers", dossier), 1, server.findUser("ann")!!, "Запрос №%02d".format(it + 1)) }
        server.save()
    }
}
