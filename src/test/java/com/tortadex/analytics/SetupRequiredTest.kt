package com.tortadex.analytics

import org.junit.Assert.assertEquals
import org.junit.Test

/** A server without an owner yet: sign-in says so and sends no credentials. */
class SetupRequiredTest : AppTest() {
    override val accounts = listOf("ann:analyst:secret")

    @Test fun signInBeforeSetupIsRefused() {
        signIn("ann")
        waitText("Сервер ещё не настроен владельцем.")
        waitText("Адрес сервера")
        assertEquals(0, table("sessions").length())
    }
}
