/*
 * Drives a report version through its approval workflow in the UI and then checks the approval
 * record stored on the test server. Each test makes a dossier with makeDossier and opens the
 * approval panel with openApproval. It then sends actions with act, which types a comment, presses
 * the action button and waits for the new status line. Results are read straight from the server's
 * reports table through approval. The PDF renderer is replaced by the pdfbox shadows so that the
 * report screen can draw in Robolectric.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class ReportApprovalTest : AppTest() {
    /**
     * Adds eve with the expert role to the base accounts; the second test gives her a grant on
     * ann's dossier.
     */
    override val accounts = super.accounts + "eve:expert:secret"

    /**
     * Reads the approval object of the first entry in the report's versions array, which is the
     * version shown as Версия 1.
     */
    private fun approval(id: String) = table("reports").getJSONObject(id).getJSONArray("versions").getJSONObject(0).getJSONObject("approval")
    /**
     * Waits for the version header before pressing the approval tab, and for the status line
     * after, so later steps find the panel drawn.
     */
    private fun openApproval() {
        click("Отчёт и журнал проверки")
        waitText("Версия 1 ·")
        press("Согласование")
        waitText("Статус:")
    }
    /**
     * Waiting for the expected status confirms that the server accepted the action before the next
     * step types into the comment field.
     */
    private fun act(comment: String, action: String, status: String) {
        type("Комментарий", comment)
        press(action)
        waitText("Статус: $status")
    }
    /**
     * Counts the clickable nodes for each text, so 0 means this role is not offered that action;
     * for example, the analyst gets [1, 1, 0, 0] for submit, save, agree and approve.
     */
    private fun buttons(vararg texts: String) = texts.map { rule.onAllNodes(hasText(it) and hasClickAction()).fetchSemanticsNodes().size }

    /** Comment, submit, return, submit again, agree and approve one version (the owner may do each). */
    @Test fun ownerTakesAVersionThroughApproval() {
        val id = makeDossier()
        openDossier()
        openApproval()
        waitText("Статус: Черновик")
        // Too short a comment: no action can be sent.
        type("Комментарий", "ok")
        rule.onNode(hasText("Отправить на согласование") and hasClickAction()).assertIsNotEnabled()
        // Empties the field, matched by both its label and its current text ok, before the valid
        // comment is typed.
        rule.onNode(hasText("ok") and hasText("Комментарий")).performTextReplacement("")
        type("Комментарий", "Черновик проверен")
        // Saving a comment on its own is recorded as a comment event, the first of the six events
        // checked at the end.
        press("Сохранить комментарий")
        waitText("Действие сохранено.")
        // Submit, return, resubmit, agree and approve are all done by the owner, and each status
        // change is awaited before the next action.
        act("Прошу согласовать", "Отправить на согласование", "На согласовании")
        act("Нужны выписки", "Вернуть на доработку", "На доработке")
        act("Выписки добавлены", "Отправить на согласование", "На согласовании")
        act("Согласовано экспертом", "Согласовать", "Согласовано")
        act("Утверждаю", "Утвердить", "Утверждено")
        waitText("Администратор")
        val a = approval(id)
        assertEquals("approved", a.getString("status"))
        // Events are kept in the order they were sent, one per action including the plain comment,
        // so exactly six are expected.
        assertEquals(listOf("comment", "submit", "return", "submit", "agree", "approve"), a.getJSONArray("events").let { e -> (0 until e.length()).map { e.getJSONObject(it).getString("action") } })
    }

    /** The roles' actions: an analyst submits but cannot decide; an expert with a grant decides but cannot submit. */
    @Test fun analystSubmitsAndExpertReturns() {
        // ann owns the dossier; eve can read it only through the grant added below.
        val id = makeDossier(owner = "ann")
        synchronized(server.lock) {
            // Replaces eve's grants with a single dossiers grant on this id, changing the server's
            // user record while holding server.lock.
            server.findUser("eve")!!.put("grants", JSONArray().put(JSONObject().put("scope", "dossiers").put("resource_id", id)))
        }
        openDossier(login = "ann")
        openApproval()
        // The analyst is offered submit and save-comment but neither agree nor approve.
        assertEquals(listOf(1, 1, 0, 0), buttons("Отправить на согласование", "Сохранить комментарий", "Согласовать", "Утвердить"))
        act("Прошу утвердить", "Отправить на согласование", "На согласовании")
        signOutFromPage()
        openDossier(login = "eve")
        openApproval()
        // After the submit, the expert is offered agree, approve and return, but not submit.
        assertEquals(listOf(0, 1, 1, 1), buttons("Отправить на согласование", "Согласовать", "Утвердить", "Вернуть на доработку"))
        act("Нужны выписки", "Вернуть на доработку", "На доработке")
        waitText("Эксперт")
        assertEquals("changes_requested", approval(id).getString("status"))
        // The analyst who submitted is told of the return.
        val ann = server.findUser("ann")!!.getString("id")
        // Scans every notification record for one addressed to ann's user id with the return
        // title.
        assertTrue(table("notifications").let { n -> n.keys().asSequence().any { n.getJSONObject(it).let { x -> x.getString("user_id") == ann && x.getString("title") == "Отчёт возвращён на доработку" } } })
    }

    /** A version changed meanwhile: the send fails, the text stays on the device (also after leaving), and after a refresh it goes through. */
    @Test fun staleRevisionKeepsTheTextUntilRefreshed() {
        val id = makeDossier()
        openDossier()
        openApproval()
        // Sets the stored revision to 5 without the client knowing, so the client's next send
        // carries an older revision and is refused.
        synchronized(server.lock) {
            server.table("reports").getJSONObject(id).getJSONArray("versions").getJSONObject(0).getJSONObject("approval").put("revision", 5)
        }
        type("Комментарий", "Прошу согласовать")
        press("Отправить на согласование")
        // The refused send keeps the typed comment on the device.
        waitText("Текст сохранён на устройстве.")
        click("← Назад")
        waitText("Версия 1 ·")
        press("Согласование")
        // The comment comes back after leaving the panel and opening it again.
        waitText("Прошу согласовать")
        press("Отправить на согласование")
        // Without a refresh, the second send still carries the old revision and fails again.
        waitText("Согласование уже изменили")
        // Refresh loads the approval at revision 5, so the following submit is accepted.
        press("Обновить")
        press("Отправить на согласование")
        waitText("Статус: На согласовании")
        // The revision of 5 set above plus one for the accepted submit gives 6.
        assertEquals(6, approval(id).getInt("revision"))
    }
}
