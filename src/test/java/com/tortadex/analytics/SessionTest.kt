package com.tortadex.analytics

import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest() {
    @Test fun signInShowsCatalog() {
        signIn()
        waitText("Кредитное досье МСБ")
        assertEquals(1, table("sessions").length())
    }

    @Test fun wrongPasswordIsShown() {
        signIn(password = "nope")
        waitText("пароль")
        assertTrue(rule.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun signOutReturnsToSignIn() {
        signIn()
        click("Выйти")
        waitText("Адрес сервера")
        assertEquals(0, table("sessions").length())
    }
}
