/*
 * Drives the case page against the stub server: each test opens a demo case with demo or builds
 * one with myCase, acts on the screen, then checks both what is shown and what the server saved
 * through table. The helpers pdf and png make source files in memory, and imageWidth measures a
 * rendered page so zoom can be checked. Some tests change a server record under server.lock
 * between two user actions, so the next request meets a newer revision or comparison and the
 * screen's conflict path runs. Every step waits for its text before clicking, because loads finish
 * after the click that started them.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The case page's jobs (review, sources, quality, AI, recheck, comparison, dossier links) on a demo case. */
class CaseTest : Steps() {
    /** Signs in and opens the demo case of the first catalog card ("Пример"). */
    fun demo(): String {
        // The wait for "Доказательная база" makes sure the catalog has loaded before its first
        // card is opened.
        signIn()
        waitText("Доказательная база")
        first("Пример")
        waitText("Синтетические демонстрационные материалы")
        // The id is the first key of the "cases" table, which is this case only while the table
        // holds no other case.
        return table("cases").keys().next()
    }
    /**
     * Reads the n-th finding from the server's saved state each time it is called, so it sees the
     * latest review rather than an earlier copy; it throws JSONException if the case, result or
     * index is absent.
     */
    fun finding(case: String, n: Int = 0): JSONObject = table("cases").getJSONObject(case).getJSONObject("result").getJSONArray("findings").getJSONObject(n)

    /** A case of the signed-in boss built by the stand-in from these files, opened from "Мои дела". */
    fun myCase(vararg files: Pair<String, ByteArray>, title: String = "Проверка договора", previous: String? = null): String {
        // The case is built on the server before sign-in, so "Мои дела" lists it on its first load
        // and the title can be clicked.
        val id = built(title, files.toList(), previous)
        signIn()
        click("Мои дела")
        click(title)
        waitText("Доказательная база")
        return id
    }
    /**
     * One page per argument; an empty string adds a page with no content stream, so that page has
     * no text at all, which the quality tests count as a page without a result.
     */
    fun pdf(vararg pages: String): ByteArray = PDDocument().use { d ->
        pages.forEach { text -> d.addPage(PDPage().also { p -> if (text.isNotEmpty()) PDPageContentStream(d, p).use {
            // The text is drawn in standard Helvetica at 12 pt from (50, 700), so it has to use
            // characters that font can encode, which is why the page text is Latin.
            it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f); it.newLineAtOffset(50f, 700f); it.showText(text); it.endText()
        } }) }
        // The document is saved into the buffer inside use, so the bytes are taken before it is
        // closed.
        ByteArrayOutputStream().also { d.save(it) }.toByteArray()
    }
    /**
     * A blank 300×200 RGB image is enough for the viewer to show a one-page image source.
     */
    fun png(): ByteArray = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * Width in root coordinates with clipBounds false, so a zoomed page wider than the screen
     * reports its full width and not only its visible part.
     */
    fun imageWidth(name: String) = rule.onNodeWithContentDescription(name, substring = true).fetchSemanticsNode().layoutInfo.coordinates
        .let { it.findRootCoordinates().localBoundingBoxOf(it, clipBounds = false).width }

    @Test fun sourceViewer() {
        // Three sources of different kinds: plain text shown as text, a two-page PDF whose second
        // page is empty, and an image.
        myCase("Договор.txt" to "# Договор\nСумма: 100 руб.\n".toByteArray(), "scan.pdf" to pdf("INN: 7701234567", ""), "photo.png" to png())
        first("Источники")
        click("Открыть источник: Договор.txt")
        waitText("Сумма: 100 руб.")
        click("← Назад")
        click("Открыть источник: scan.pdf")
        waitText("1 / 2")
        // Page 9 is outside the PDF's two pages, so the viewer must refuse it with the range
        // message and stay put.
        typeFirst("Страница", "9")
        click("Перейти")
        waitText("Укажите страницу от 1 до 2.")
        // Settling first lets the page finish loading, so the width below is that of the rendered
        // page.
        settle()
        val width = imageWidth("Страница 1 источника scan.pdf")
        click("+")
        // "+" must grow the page by more than 1.4 times; a page 400 px wide before must be over
        // 560 px after, and the wait covers the re-render.
        rule.waitUntil { imageWidth("Страница 1 источника scan.pdf") > width * 1.4f }
        click("→")
        waitText("2 / 2")
        // Page 2 has no text, so only the node with its content description shows that it was
        // rendered.
        rule.waitUntil { rule.onAllNodesWithContentDescription("Страница 2 источника scan.pdf").fetchSemanticsNodes().isNotEmpty() }
        click("← Назад")
        click("Открыть источник: photo.png")
        waitText("1 / 1")
        rule.waitUntil { rule.onAllNodesWithContentDescription("Страница 1 источника photo.png").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun qualityPassport() {
        // The second page is empty, so the expected passport reads 2 pages, 1 with a result of
        // known type and 1 without.
        myCase("scan.pdf" to pdf("INN: 7701234567", ""))
        first("Источники")
        waitText("Паспорт качества · scan.pdf")
        waitText("Страниц в сохранённых данных: 2. Результат известного типа: 1.")
        waitText("Страниц без результата: 1")
        click("Показать страницы и качество")
        waitText("Страница 1 · Извлечён текстовый слой")
        waitText("Страница 2 · Нет результата обработки страницы")
    }

    @Test fun reviewFinding() {
        val id = demo()
        first("Замечания")
        // "Да" alone must leave the confirm button disabled, so a justification that short is not
        // accepted.
        typeFirst("Обоснование или комментарий", "Да")
        // hasText matches the whole text here, and hasClickAction picks the button rather than
        // other text containing the word.
        rule.onAllNodes(hasText("Подтвердить") and hasClickAction()).onFirst().assertIsNotEnabled()
        // The second input is added to the first, so the stored note is "Да, документ есть в
        // архиве".
        typeFirst("Обоснование или комментарий", ", документ есть в архиве")
        first("Подтвердить")
        waitText("Решение сохранено.")
        assertEquals("Да, документ есть в архиве", finding(id).getString("review_note"))
        assertEquals("confirmed", finding(id).getString("review"))
        typeFirst("Обоснование или комментарий", "Проверил лично")
        first("Только комментарий")
        waitText("Комментарий сохранён.")
        // Two history entries: the confirmation and then the comment, which is why index 1 must be
        // of kind "comment".
        first("История решений и комментариев (2)")
        waitText("Проверил лично")
        assertEquals("comment", finding(id).getJSONArray("review_history").getJSONObject(1).getString("kind"))
        // another reviewer changed the finding meanwhile: the stand-in refuses the stale revision and nothing is recorded
        synchronized(server.lock) { server.record("cases", id).getJSONObject("result").getJSONArray("findings").getJSONObject(0).put("review_revision", 9) }
        typeFirst("Обоснование или комментарий", "Ещё раз")
        first("Отклонить")
        waitText("изменено другим пользователем")
        // After the refused write the history still has its two earlier entries.
        assertEquals(2, finding(id).getJSONArray("review_history").length())
    }

    @Test fun caseAi() {
        val id = demo()
        // The summary counts the demo's three documents, and the result must gain an "ai" object
        // on the server.
        click("Разобрать с ИИ")
        waitText("Резюме дела")
        waitText("документов 3")
        assertTrue(table("cases").getJSONObject(id).getJSONObject("result").has("ai"))
        first("Факты")
        waitText("Найдено ИИ в документах")
        first("Замечания")
        click("Проект претензии")
        waitText("Претензия по делу")
        click("Вопросы эксперту")
        waitText("Подтверждается ли замечание")
        // The questions' run is kept in ai_runs under the case id and must end with status "done".
        assertEquals("done", table("ai_runs").getJSONObject(id).getJSONObject("questions").getString("status"))
    }


    @Test fun recheckCase() {
        val old = demo()
        click("Повторить анализ")
        click("Создать новый запрос")
        waitText("Задача:")
        refreshUntil("Продолжить проверку статуса", "Открыть новое дело")
        click("Открыть новое дело")
        waitText("Сравнить результаты")
        // The job is read as the first key of "jobs", which is the recheck only while no other job
        // exists.
        val job = table("jobs").getJSONObject(table("jobs").keys().next())
        assertEquals("recheck", job.getString("kind"))
        val fresh = job.getJSONObject("result").getString("case_id")
        // The new case's previous_case_id must point back at the demo case it was rechecked from.
        assertEquals(old, table("cases").getJSONObject(fresh).getJSONObject("result").getString("previous_case_id"))
        // The new case page must not carry the demo notice, which shows it is a separate case;
        // "Исходное дело" leads back to the demo.
        assertTrue(rule.onAllNodes(hasText("Синтетические демонстрационные материалы", substring = true)).fetchSemanticsNodes().isEmpty())
        click("Исходное дело")
        waitText("Синтетические демонстрационные материалы")
    }

    // A text field in a dialog never settles on Robolectric wider than 320dp (robolectric issue 8460).
    @Config(qualifiers = "w320dp-h1200dp")
    @Test fun compareVersions() {
        // two mismatches (ИНН, Сумма); the recheck fixes the ИНН and changes the sum: one finding removed, one changed
        val old = built("Первый анализ", listOf("Договор.txt" to "ИНН: 7701234567\nСумма: 100\n".toByteArray(), "Акт.txt" to "ИНН: 7701234568\nСумма: 200\n".toByteArray()))
        // Confirming the old case's first finding with a note gives the comparison an earlier
        // decision to carry over.
        synchronized(server.lock) { server.record("cases", old).getJSONObject("result").getJSONArray("findings").getJSONObject(0).put("review", "confirmed").put("review_note", "Претензии нет") }
        // Passing previous = old builds the new case as a recheck of the first one, which is what
        // "Сравнить результаты" compares against.
        val new = myCase("Договор.txt" to "ИНН: 7701234567\nСумма: 100\n".toByteArray(), "Акт.txt" to "ИНН: 7701234567\nСумма: 300\n".toByteArray(), title = "Второй анализ", previous = old)
        click("Сравнить результаты")
        waitText("Совпадает")
        // performScrollToNode fails when no list item matches, so these two lines assert that a
        // removed and a changed finding are listed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Отсутствует в новом анализе"))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Изменены: обоснование", substring = true))
        // No entry may be marked ambiguous; the substring covers every ending of the word.
        assertTrue(rule.onAllNodes(hasText("Неоднозначн", substring = true)).fetchSemanticsNodes().isEmpty())
        first("Решения")
        first("Подтвердить применимость")
        type("Обоснование", "Решение в силе")
        // the new case changes meanwhile: the comparison the editor saw is stale (409), the screen reloads it
        synchronized(server.lock) { server.record("cases", new).put("title", "Второй анализ (изменён)") }
        click("Подтвердить запись")
        // The first write meets the changed case and must be refused, with the screen saying the
        // comparison changed.
        waitText("Сравнение изменилось")
        click("Повторить")
        waitText("Второй анализ (изменён)")
        // After the reload shows the new title, the choice and its reason are entered again before
        // the second write.
        first("Подтвердить применимость")
        type("Обоснование", "Решение в силе")
        click("Подтвердить запись")
        waitText("Пересмотр сохранён в новом деле")
        // The saved review is the first entry of the new case's list in comparison_reviews, with
        // mode "confirm".
        assertEquals("confirm", table("comparison_reviews").getJSONArray(new).getJSONObject(0).getString("mode"))
    }

    @Test fun linkCaseToDossier() {
        // seedContext runs before sign-in, so what it stores is already on the server when the
        // dossier picker loads.
        seedContext()
        val id = demo()
        click("Добавить дело в досье")
        click("Кредитный комитет · Кредит 2026")
        first("Добавить")
        // hasText matches whole texts, so "Добавить дело в досье" does not count; the wait ends
        // once the dialog's "Добавить" button is gone.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Добавить")).fetchSemanticsNodes().isEmpty() }
        // The case must now be the first id in the "do-1" dossier.
        assertEquals(id, table("dossiers").getJSONObject("do-1").getJSONArray("case_ids").getString(0))
        click("Кредитный комитет · Кредит 2026")
        waitText("Отчёт и журнал проверки")
    }
}
