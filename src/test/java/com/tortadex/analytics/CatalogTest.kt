/*
 * Tests search, module pages, demo cases and the user's own cases by signing in, acting on the
 * screen and checking text and the server's "cases" table; search types into the single text field
 * once "Выйти" shows, gone waits for text to vanish, and press clicks a button by its whole text.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.tortadex.stub.buildCase
import com.tortadex.stub.demoFiles
import com.tortadex.stub.module
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Directions, demo cases, my cases and the case page. */
class CatalogTest : AppTest() {
    private fun search(query: String) {
        waitText("Выйти")
        // onNode requires exactly one editable field, and waiting for "Выйти" means the signed-in
        // screen has replaced the sign-in form with its three fields.
        rule.onNode(hasSetTextAction()).performTextInput(query)
    }
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    /** Clicks the button whose whole text is [text]. */
    private fun press(text: String) {
        waitText(text)
        settle()
        // Whole-text matching keeps "Пример" from also hitting "Пример кредитного досье", which
        // click's substring match would.
        rule.onNode(hasText(text) and hasClickAction()).performClick()
    }

    @Test fun searchOpensModulePage() {
        signIn()
        waitText("Обоснованные решения.")
        waitText("Доказательная база")
        search("перевоз")
        // The query must filter out the other cards before the matching one is checked.
        gone("Доказательная база")
        waitText("Проверка перевозок")
        press("Открыть")
        waitText("TORTADEX / НАПРАВЛЕНИЕ")
        waitText("Сверяет транспортные и таможенные документы")
        assertTrue(rule.onAllNodesWithText("Создать дело").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun demoCasesOpenCasePages() {
        signIn()
        search("Строит")
        press("Пример")
        waitText("Пример · Строительный контроль")
        waitText("Синтетические демонстрационные материалы")
        click("← Назад")
        press("Пример кредитного досье")
        waitText("Пример · Кредитное досье МСБ")
        val cases = table("cases").let { t -> t.keys().asSequence().map { t.getJSONObject(it) }.toList() }
        // Opening both demos must have created exactly two cases, both marked demo, for the
        // modules claims and credit.
        assertEquals(listOf("claims" to true, "credit" to true), cases.map { it.getString("module") to it.getBoolean("demo") })
        click("← Назад")
        press("Кредитное досье МСБ")
        waitText("Собирает кредитное досье малого бизнеса")
    }

    @Test fun myCasesSearchAndCasePageTabs() {
        // !! fails the test at once if "boss" is not among the accounts; the cases are built under
        // the lock before sign-in, so the first list already has them.
        val boss = server.findUser("boss")!!
        synchronized(server.lock) {
            server.buildCase(boss, "Заявка ООО Вектор", "credit", false, demoFiles(module("credit"), 7), null)
            server.buildCase(boss, "Поставка станков", "borderops", false, demoFiles(module("borderops"), 3), null)
        }
        signIn()
        press("Мои дела")
        waitText("Поставка станков")
        // A lowercase query must still find "Вектор", and the other case must disappear.
        search("вектор")
        gone("Поставка станков")
        click("Заявка ООО Вектор")
        waitText("Источников")
        waitText("Замечаний:")
        press("Замечания")
        waitText("Сумма")
        press("Факты")
        waitText("Объект:")
        press("Источники")
        waitText("Материал зарегистрирован в деле.")
        waitText("Кредитная заявка.txt")
    }
}
