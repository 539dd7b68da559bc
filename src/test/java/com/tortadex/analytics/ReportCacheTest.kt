package com.tortadex.analytics

import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class ReportCacheTest : AppTest() {
    /** A downloaded report is kept and shown again without a download; clearing the cache (memory page) drops it. */
    @Test fun cachedReportIsReusedUntilCleared() {
        val id = makeDossier()
        openDossier()
        click("Отчёт и журнал проверки")
        waitText("1 / 1")
        assertTrue(PdfCache(app).stats() > 0)
        // The server's copy is gone: only the cache can show the report now.
        assertTrue(File(server.data, "reports/$id/v1.pdf").delete())
        click("← Назад")
        click("Отчёт и журнал проверки")
        waitText("Версия 1 ·")
        waitText("1 / 1")
        settle()
        assertTrue(rule.onAllNodes(hasText("Показана сохранённая копия", substring = true)).fetchSemanticsNodes().isEmpty())
        click("← Назад"); click("← Назад")
        click("Память")
        click("Очистить кэш просмотра")
        waitText("Кэш просмотра очищен.")
        assertEquals(0L, PdfCache(app).stats())
        click("← Назад")
        click("Досье Альфа")
        click("Отчёт и журнал проверки")
        // Nothing cached: the download is tried and fails, and no PDF is shown.
        waitText("Внутренняя ошибка")
        assertTrue(rule.onAllNodes(hasText("Исходный PDF версии")).fetchSemanticsNodes().isEmpty())
    }
}
