/*
 * Tests of the tariff screen, checkout and invoice flows, test-mode payment, and the memory
 * screen's preview cache. The accounts are an owner and an admin: the owner sees their own plan
 * and country prices, and the admin sees the unpaid tariff and the payment actions. After
 * acceptOffer ticks the offer checkbox, payments go through the server's orders and invoices
 * tables. The checks read those tables with firstRecord.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Clicks the [index]-th node showing exactly [text] (for buttons repeated on a screen). */
fun AppTest.clickAt(text: String, index: Int = 0) {
    waitText(text)
    settle()
    // Scroll failures are ignored, so nodes outside a scrollable container can still be clicked.
    rule.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
}

/** The first record of a stand-in table. */
fun AppTest.firstRecord(name: String) = table(name).let { it.getJSONObject(it.keys().next()) }

/** The tariff screen, payments (the billing stand-in stays unpaid) and the viewing cache. */
class PlanTest : AppTest() {
    /**
     * Adds the admin login adm beside the owner boss. The payment tests sign in as adm.
     */
    override val accounts = listOf("boss:owner:secret", "adm:admin:secret")

    /**
     * Waits for the offer label, then ticks the first toggleable node. Every payment action here
     * follows it.
     */
    private fun acceptOffer() { waitText("Принимаю условия"); rule.onAllNodes(isToggleable())[0].apply { performScrollTo() }.performClick() }

    @Test fun tariffScreenShowsPlanAndCountries() {
        signIn()
        click("Тариф")
        waitText("Вы — владелец платформы")
        waitText("150 000 сум")
        click("Россия")
        waitText("8 400 руб.")
    }

    @Test fun checkoutAndInvoiceStayUnpaid() {
        signIn("adm")
        click("Тариф")
        waitText("Тариф не подключён")
        acceptOffer()
        clickAt("Оплатить Payme")
        waitText("Оплата открыта в браузере")
        val order = firstRecord("orders")
        assertEquals("unpaid", order.getString("status"))
        // Checkout opens an Intent to the server address plus "checkout/" and the order id, and
        // the order stays unpaid.
        assertEquals(server.address + "checkout/" + order.getString("id"), shadowOf(rule.activity).nextStartedActivity.dataString)
        clickAt("Счёт")
        type("Имя", "ООО Альфа")
        type("ИНН", "123456789")
        type("Email", "pay@alfa.uz")
        // Index 1 is the second "Счёт" node, the form's submit; index 0 opened the form.
        clickAt("Счёт", 1)
        waitText("выставлен")
        waitText("Не оплачен")
        assertEquals("unpaid", firstRecord("invoices").getString("status"))
        assertEquals("ООО Альфа", firstRecord("invoices").getJSONObject("payer").getString("name"))
        waitText("Тариф не подключён")
    }

    @Test fun testPaymentOnlyInTestMode() {
        // testPayments is switched on to show the button and off before the click. The refusal
        // must create no order. Switched on again, the same click yields a paid order.
        server.testPayments = true
        signIn("adm")
        click("Тариф")
        waitText("Тестовая оплата")
        acceptOffer()
        server.testPayments = false
        clickAt("Тестовая оплата")
        waitText("Тестовая оплата на этом сервере выключена.")
        assertEquals(0, table("orders").length())
        server.testPayments = true
        clickAt("Тестовая оплата")
        waitText("оплачено по")
        waitText("Тестовая оплата проведена")
        assertEquals("paid", firstRecord("orders").getString("status"))
    }

    @Test fun memoryShowsAndClearsCache() {
        signIn()
        // Writes 2 × 1,048,576 bytes into the source page folder, which the memory screen should
        // show as 2.0 МБ.
        File(sourcePageFolder(app), "page.png").writeBytes(ByteArray(2 * 1_048_576))
        click("Память")
        waitText("%.1f МБ".format(2.0))
        click("Очистить кэш просмотра")
        waitText("Кэш просмотра очищен.")
        waitText("%.1f МБ".format(0.0))
        // After clearing, the preview folder under the cache no longer exists.
        assertFalse(File(app.cacheDir, "preview").exists())
    }
}
