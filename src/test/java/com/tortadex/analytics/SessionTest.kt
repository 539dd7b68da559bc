/*
 * Covers sign-in, sign-out, session restore and the legal documents gate through the UI. After
 * each flow it checks the server's sessions and legal_accepts tables. For ann, passLegalGate has
 * to run right after sign-in, before the workspace can be reached.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTest() {
    @Test fun signInShowsCatalog() {
        signIn()
        waitText("Кредитное досье МСБ")
        // Signing in stores exactly one server session.
        assertEquals(1, table("sessions").length())
    }

    @Test fun wrongPasswordIsShown() {
        signIn(password = "nope")
        // Matches the error by a fragment of its text.
        waitText("пароль")
        // The sign-in button still being shown means the form stayed open.
        assertTrue(rule.onAllNodesWithText("Войти").fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun signOutReturnsToSignIn() {
        signIn()
        click("Выйти")
        waitText("Адрес сервера")
        assertEquals(0, table("sessions").length())
    }

    @Test fun savedSessionOpensWorkspaceAfterRestart() {
        signIn()
        waitText("Выйти")
        // Recreates the activity; the workspace comes back from the saved session without a new
        // sign-in, and no second session is stored.
        rule.activityRule.scenario.recreate()
        waitText("Обоснованные решения.")
        waitText("Выйти")
        assertEquals(1, table("sessions").length())
    }

    /** Ann (analyst) must read and accept the documents before the catalog opens. */
    private fun passLegalGate(read: Boolean = false) {
        // Each document is offered with a read link; opening the first one is optional for the
        // gate.
        waitText("Читать текст")
        if (read) {
            rule.onAllNodesWithText("Читать текст")[0].performClick()
            waitText("Платформа предоставляет доступ")
        }
        // onNode fails unless exactly one node matches, so the gate must show a single toggleable
        // node, the acknowledgement.
        rule.onNode(isToggleable()).performClick()
        click("Подтвердить ознакомление")
    }

    @Test fun legalGateAcceptsDocuments() {
        signIn("ann")
        passLegalGate(read = true)
        waitText("Обоснованные решения.")
        val accepted = table("legal_accepts").let { t -> t.keys().asSequence().map { t.getJSONObject(it).getString("doc_key") }.toSet() }
        // Passing the gate records an acceptance for all four documents.
        assertEquals(setOf("offer", "third_party_pd", "consent_pd", "policy_pd"), accepted)
    }

    @Test fun withdrawingConsentSignsOut() {
        signIn("ann")
        passLegalGate()
        waitText("Обоснованные решения.")
        settle()
        rule.onNodeWithText("Документы").performClick()
        waitText("Согласие на обработку ПД · ред. 1.0")
        click("Отозвать согласие на обработку")
        click("Да, отозвать согласие")
        waitText("Адрес сервера")
        // The acceptance row is kept and marked with a withdrawal time rather than deleted.
        val consent = table("legal_accepts").let { t -> t.keys().asSequence().map { t.getJSONObject(it) }.first { it.getString("doc_key") == "consent_pd" } }
        assertFalse(consent.isNull("withdrawn"))
        // Withdrawing consent also ends the user's server sessions.
        assertEquals(0, table("sessions").length())
    }
}
