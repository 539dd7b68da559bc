/*
 * Compose UI test of a dossier page built by makeDossier with one analysed case. First, the case's
 * first finding is marked confirmed with a note directly in the server tables. The test then
 * checks the overview and a dossier-level AI summary run. Finally it checks the cases, documents
 * and decisions tabs, where that note and status must show.
 */
package com.tortadex.analytics

import org.junit.Assert.assertEquals
import org.junit.Test

class DossierPageTest : AppTest() {
    /** Overview with the dossier AI and the checks panel, then the cases, documents and decisions tabs. */
    @Test fun dossierPageShowsOverviewAiAndTabs() {
        val id = makeDossier()
        synchronized(server.lock) {
            // The dossier's first case id resolves the case record. Its first finding gets the
            // review fields that the decisions tab is expected to display.
            val case = server.table("cases").getJSONObject(server.table("dossiers").getJSONObject(id).getJSONArray("case_ids").getString(0))
            case.getJSONObject("result").getJSONArray("findings").getJSONObject(0).put("review", "confirmed").put("review_note", "Проверено по анкете")
        }
        openDossier()
        waitText("Компания"); waitText("ООО Альфа")
        waitText("Дел с обновлёнными источниками: 0")
        click("Свести дела с ИИ")
        waitText("Сводка по досье")
        waitText("Досье «Досье Альфа»: дел 1")
        // The AI run is stored under the dossier id, and its dossier entry must have reached
        // status "done".
        assertEquals("done", table("ai_runs").getJSONObject(id).getJSONObject("dossier").getString("status"))
        click("Дела")
        waitText("Заявка на кредит ·")
        click("Документы")
        waitText("anketa.txt"); waitText("Текущая версия: 1")
        click("Решения")
        waitText("Проверено по анкете"); waitText("Статус: Подтверждено")
    }
}
