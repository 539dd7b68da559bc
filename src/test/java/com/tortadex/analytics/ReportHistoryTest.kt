/*
 * Checks the report's version history screen: paging, choosing two versions to compare, and
 * opening an older PDF. The test writes ten extra versions and a finding decision straight into
 * the server tables, then saves a new version through the UI. It then walks the history list. The
 * first page shows versions 12 down to 3, and the rest appear only after asking for earlier ones.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class ReportHistoryTest : AppTest() {
    /** The history pages back to older versions, two versions are compared, an older PDF opens. */
    @Test fun historyLoadsEarlierVersionsComparesAndOpensOne() {
        val id = makeDossier()
        openDossier()
        click("Отчёт и журнал проверки")
        waitText("Версия 1 ·")
        synchronized(server.lock) {
            // Versions 2 to 11 as copies of the first, then a decision in the case for version 12.
            val versions = server.table("reports").getJSONObject(id).getJSONArray("versions")
            // Each copy is a deep copy made by a JSON string round trip, so setting its version
            // leaves version 1 unchanged.
            for (v in 2..11) versions.put(JSONObject(versions.getJSONObject(0).toString()).put("version", v))
            // A review decision on the first finding of the dossier's first case, which the
            // comparison of 1 and 12 is expected to show as a changed finding.
            server.table("cases").getJSONObject(server.table("dossiers").getJSONObject(id).getJSONArray("case_ids").getString(0))
                .getJSONObject("result").getJSONArray("findings").getJSONObject(0).put("review", "confirmed").put("review_note", "Сверено с анкетой")
        }
        click("Новая версия")
        // Eleven stored versions plus the new one make version 12.
        waitText("Сохранена версия 12.")
        click("История версий")
        waitText("Версия 12")
        waitText("Версия 3")
        // Versions 12 down to 3 fill the first page, so version 2 is not listed yet.
        assertEquals(0, rule.onAllNodes(hasText("Версия 2")).fetchSemanticsNodes().size)
        click("Показать более ранние")
        waitText("Открыть PDF · версия 1")
        settle()
        // With all versions loaded, the first toggle belongs to the newest entry and the last
        // toggle to the oldest.
        rule.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        waitText("Выбраны версии: 12")
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        waitText("Выбраны версии: 1, 12")
        click("Сравнить")
        waitText("Сравнение версий 1 и 12")
        waitText("Изменено замечаний")
        waitText("Сверено с анкетой")
        click("← Назад")
        click("Показать более ранние")
        press("Открыть PDF · версия 1")
        waitText("Версия 1 ·")
        waitText("1 / 1")
    }
}
