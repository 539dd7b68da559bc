package com.tortadex.analytics

import androidx.compose.ui.test.onAllNodesWithText
import com.tortadex.stub.buildCase
import com.tortadex.stub.ownerDevice
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Starts with owner-device.json in the app's files folder, as the server's owner hands it over. */
class OwnerDeviceTest : AppTest() {
    override fun beforeStart() {
        server.ownerDevice("boss", File(app.filesDir, "owner-device.json"))
    }

    @Test fun ownerDeviceSignsInRenewsAndAsksActivationAgain() {
        waitText("Обоснованные решения.")
        assertFalse(File(app.filesDir, "owner-device.json").exists())
        val boss = server.findUser("boss")!!
        synchronized(server.lock) {
            server.buildCase(boss, "Проверка поставщика", "credit", false, listOf("Устав.txt" to "Устав ООО".toByteArray()), null)
            server.endSessions(boss.getString("id"))
        }
        // The ended session is renewed with the owner token, and the request goes on.
        click("Мои дела")
        waitText("Проверка поставщика")
        assertEquals(1, table("sessions").length())
        // Without the device token the renewal fails: the owner device is asked for again.
        synchronized(server.lock) {
            server.state.remove("device_tokens")
            server.endSessions(boss.getString("id"))
        }
        click("Обновить")
        waitText("Подключите устройство владельца заново.")
        // A new device file connects the owner again.
        server.ownerDevice("boss", File(app.filesDir, "owner-device.json"))
        click("Подключить устройство")
        waitText("Обоснованные решения.")
        assertTrue(rule.onAllNodesWithText("Сеанс завершён", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
