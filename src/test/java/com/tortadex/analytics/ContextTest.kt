/*
 * UI tests for the companies, projects and dossiers section, run through the Compose test rule
 * against the app's test server. Every test except the creation test seeds a company, project and
 * dossier with seedContext first. Each then signs in and enters the section through openSection.
 * From there it drives the screens by their visible texts and waits for each next page's heading
 * before acting on it. Results are checked in the server's own records, so the assertions cover
 * what the app sent, not only what it shows. Direct changes to server state are made while holding
 * server.lock.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.annotation.Config

/** Companies, projects and dossiers: the section, creating and editing them. */
class ContextTest : Steps() {
    /**
     * Every test calls this after signing in. Waiting for the section's intro text makes sure
     * later clicks run against the loaded section rather than the previous screen.
     */
    fun openSection() {
        click("Компании и проекты")
        waitText("Свяжите дела разных направлений")
    }

    /**
     * Walks the seeded chain from company to project to dossier. Each waitText confirms the next
     * page opened before its entry is clicked.
     */
    @Test fun openCompanyProjectDossier() {
        seedContext()
        signIn()
        openSection()
        click("ООО Вектор")
        waitText("Проекты компании")
        click("Кредит 2026")
        waitText("Досье проекта")
        click("Кредитный комитет")
        waitText("Отчёт и журнал проверки")
    }

    /**
     * Starts with no seeded context, so every record checked at the end can only have come from
     * the form submissions.
     */
    @Test fun createCompanyProjectDossier() {
        signIn()
        openSection()
        first("Создать")
        first("Компания")
        // The company create button must be disabled while the name is empty. Only the
        // registration field is optional.
        rule.onNode(hasText("Создать компанию") and hasClickAction()).assertIsNotEnabled()
        typeFirst("Название", "ООО Ромашка")
        typeFirst("Реквизиты · необязательно", "ИНН 7701234567")
        first("Создать компанию")
        waitText("Проекты компании")
        click("Новый проект")
        typeFirst("Название", "Склад")
        first("Создать проект")
        waitText("Досье проекта")
        click("Новое досье")
        typeFirst("Название", "Залог")
        first("Создать досье")
        waitText("Отчёт и журнал проверки")
        // single() fails on zero or several rows. With nothing seeded, there must be exactly one
        // company and one project.
        val company = server.records("companies").single()
        assertEquals("ИНН 7701234567", company.getString("registration"))
        val project = server.records("projects").single()
        // The links are checked by id: the project points to the company, and the dossier named
        // "Залог" points to the project.
        assertEquals(company.getString("id"), project.getString("company_id"))
        assertEquals(project.getString("id"), server.records("dossiers").single { it.getString("name") == "Залог" }.getString("project_id"))
    }

    // The project picker is a dialog with a search field: see CaseTest.compareVersions.
    @Config(qualifiers = "w320dp-h1200dp")
    @Test fun analystCreatesDossierButNoCompany() {
        seedContext()
        // Gives ann a grant scoped to projects for resource pr-1 only. The grant is written under
        // server.lock before ann signs in.
        synchronized(server.lock) { server.findUser("ann")!!.put("grants", JSONArray().put(JSONObject().put("scope", "projects").put("resource_id", "pr-1"))) }
        signIn("ann")
        waitText("Подтвердить ознакомление")
        // ann must acknowledge the legal documents first. onNode expects a single toggleable node:
        // the acknowledgement checkbox.
        rule.onNode(isToggleable()).performClick()
        click("Подтвердить ознакомление")
        openSection()
        first("Создать")
        waitText("Проект в компании")
        // With only a project grant, the create popup offers no company entry. No node with that
        // text may sit inside a popup.
        assertTrue(rule.onAllNodes(hasText("Компания") and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isEmpty())
        click("Досье в проекте")
        click("Выбрать проект")
        // The picker lists each project together with its company name, so this entry is the
        // granted project pr-1.
        click("Кредит 2026 · ООО Вектор")
        typeFirst("Название", "Залог")
        first("Создать досье")
        waitText("Отчёт и журнал проверки")
        val dossier = server.records("dossiers").single { it.getString("name") == "Залог" }
        // The dossier created by ann is owned by her and lands in the granted project.
        assertEquals(server.findUser("ann")!!.getString("id"), dossier.getString("owner_id"))
        assertEquals("pr-1", dossier.getString("project_id"))
    }

    @Test fun editWithConflict() {
        seedContext()
        signIn()
        openSection()
        click("ООО Вектор")
        click("Редактировать реквизиты")
        typeFirst("Реквизиты компании", "ИНН 7701234567")
        // someone else saves the field first: the stand-in refuses the stale expected value (409)
        synchronized(server.lock) { server.record("companies", "co-1").put("registration", "ИНН 1") }
        click("Сохранить")
        waitText("Значение уже изменил другой пользователь")
        // After the refusal, reloading shows the server's current value. The second save then goes
        // through, and the typed registration ends up stored on co-1 (checked below).
        click("Загрузить актуальные данные")
        waitText("Сейчас на сервере")
        click("Сохранить")
        waitText("Проекты компании")
        waitText("ИНН 7701234567")
        assertEquals("ИНН 7701234567", table("companies").getJSONObject("co-1").getString("registration"))
        click("Кредит 2026")
        click("Редактировать описание")
        typeFirst("Описание проекта", "Кредит на склад")
        click("Сохранить")
        waitText("Кредит на склад")
        click("Кредитный комитет")
        click("Редактировать описание")
        // The dossier name field is first emptied. Then the node that both accepts text and shows
        // the label gets its whole text replaced.
        typeFirst("Название досье", "")
        rule.onNode(hasSetTextAction() and hasText("Название досье")).performTextReplacement("Залог склада")
        click("Сохранить")
        waitText("Отчёт и журнал проверки")
        waitText("Залог склада")
        // Edits to the project description and the dossier name both reach the server records.
        assertEquals("Кредит на склад", table("projects").getJSONObject("pr-1").getString("description"))
        assertEquals("Залог склада", table("dossiers").getJSONObject("do-1").getString("name"))
    }

    @Test fun backAsksBeforeDroppingAnEdit() {
        seedContext()
        signIn()
        openSection()
        click("Кредит 2026")
        click("Редактировать описание")
        typeFirst("Описание проекта", "Черновик")
        // A system back press during an unsaved edit must ask first. "Остаться" keeps the draft on
        // screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("Остаться")
        waitText("Черновик")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        // Leaving drops the draft: the project page returns and the server description stays
        // empty.
        click("Выйти")
        waitText("Досье проекта")
        assertEquals("", table("projects").getJSONObject("pr-1").getString("description"))
    }
}
