/*
 * Drives the app UI against the test server through AppTest helpers. Each test signs in, clicks
 * and waits for visible text, then reads the server's stored records to confirm what was saved.
 * Setup changes are made on the server directly, under server.lock, before or between UI steps.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import com.tortadex.stub.buildCase
import java.io.File
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Preferences, users, access grants and backups, and the access rules they rest on. */
class AdminTest : AppTest() {
    /**
     * Colon-separated account entries; the third also carries a display name and an access date
     * that has already passed.
     */
    override val accounts = listOf("boss:owner:secret", "ann:analyst:secret", "old:analyst:secret:Old:2020-01-01")

    /**
     * The preferences test sets a process-wide zone, so it is reset after each test to keep later
     * tests from inheriting it.
     */
    @After fun resetZone() { UserZone.zone = null }

    /**
     * Replaces the whole text of the editable field labelled with the given text.
     */
    private fun retype(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Finds a user record by login; first throws if no such login exists.
     */
    private fun user(login: String) = table("users").let { t -> t.keys().asSequence().map { t.getJSONObject(it) }.first { it.getString("login") == login } }

    @Test fun preferencesSetCountryAndZone() {
        // the saved zone (by default the plan country's, Asia/Tashkent) applies from sign-in on
        synchronized(server.lock) { server.buildCase(server.findUser("boss")!!, "Счёт", "evidence", false, listOf("a.txt" to "a".toByteArray()), null).put("created", "2026-01-01T10:00:00Z") }
        signIn()
        click("Мои дела")
        waitText("01.01.2026 15:00")
        click("Настройки")
        waitText("Asia/Tashkent")
        assertEquals(ZoneId.of("Asia/Tashkent"), UserZone.zone)
        // An unknown zone name must be refused before the country button is used.
        type("Часовой пояс", "x")
        click("Сохранить")
        waitText("Неизвестный часовой пояс")
        click("Казахстан")
        click("Сохранить")
        waitText("Сохранено. Время показывается по поясу")
        assertEquals("KZ", firstRecord("prefs").getString("country"))
        assertEquals("Asia/Almaty", firstRecord("prefs").getString("timezone"))
        assertEquals(ZoneId.of("Asia/Almaty"), UserZone.zone)
    }

    @Test fun usersCreateChangeAccessAndPlan() {
        signIn()
        click("Пользователи")
        waitText("ann · ann · Аналитик")
        // Creating a second account with an existing login must fail; the retyped login then
        // succeeds.
        type("Логин", "ann")
        type("Пароль", "secret")
        clickAt("Эксперт")
        click("Создать пользователя")
        waitText("Пользователь с таким логином уже есть.")
        retype("Логин", "kim")
        type("Имя", "Ким")
        click("Создать пользователя")
        waitText("kim · Ким · Эксперт")
        assertEquals("expert", user("kim").getString("role"))
        click("ann · ann")
        clickAt("Наблюдатель")
        // A date in day.month.year form is refused, and the server must store no access date.
        type("Доступ до (ГГГГ-ММ-ДД)", "31.01.2027")
        click("Сохранить доступ")
        waitText("Дата доступа: ГГГГ-ММ-ДД.")
        assertFalse(user("ann").has("access_until"))
        // The accepted date is saved as the last second of that day in UTC, as asserted below.
        retype("Доступ до (ГГГГ-ММ-ДД)", "2099-12-31")
        click("Сохранить доступ")
        waitText("ann · ann · Наблюдатель · до 2099-12-31")
        type("Тариф (пусто — без тарифа)", "team")
        click("Сохранить тариф")
        waitText("Тариф сохранён.")
        val ann = user("ann")
        assertEquals("viewer", ann.getString("role"))
        assertEquals("2099-12-31T23:59:59Z", ann.getString("access_until"))
        assertEquals("team", ann.getJSONObject("plan").getString("tariff_id"))
    }

    @Test fun grantAndRevokeAccess() {
        // The company row is inserted straight into the server table under its lock, so the grant
        // form has a record to find.
        synchronized(server.lock) { server.table("companies").put("co-9", JSONObject().put("id", "co-9").put("name", "Альфа").put("owner_id", "u-1")) }
        signIn()
        click("Доступы")
        click("ann · ann")
        click("Компания")
        type("Идентификатор записи", "co-0")
        click("Выдать доступ")
        waitText("Запись для доступа не найдена.")
        retype("Идентификатор записи", "co-9")
        click("Выдать доступ")
        waitText("Компания · Альфа · co-9")
        assertEquals("co-9", user("ann").getJSONArray("grants").getJSONObject(0).getString("resource_id"))
        click("Отозвать: co-9")
        waitText("Доступ отозван.")
        assertEquals(0, user("ann").getJSONArray("grants").length())
    }

    @Test fun backupCreateVerifyAndSchedule() {
        signIn()
        click("Резервные копии")
        click("Создать полную копию")
        waitText("Полная копия создана и проверена.")
        val backup = firstRecord("backups")
        assertEquals("verified", backup.getString("status"))
        click("Проверить " + backup.getString("id"))
        waitText("Целостность архива, базы и оригиналов подтверждена.")
        type("Интервал, часов (1–720)", "9")
        click("Сохранить расписание")
        waitText("Интервал: 1–720 часов")
        retype("Интервал, часов (1–720)", "48")
        click("Сохранить расписание")
        waitText("Расписание сохранено.")
        assertEquals(48, table("backup_settings").getInt("interval_hours"))
    }

    @Test fun damagedBackupRaisesAlertThatIsMarkedRead() {
        signIn()
        click("Резервные копии")
        click("Создать полную копию")
        waitText("Полная копия создана и проверена.")
        val backup = firstRecord("backups")
        // Appending one byte to the archive breaks its checksum, so the next check fails and
        // raises an alert.
        File(server.data, "backups/" + backup.getString("file")).appendBytes(byteArrayOf(1))
        click("Проверить " + backup.getString("id"))
        waitText("Проверка не пройдена: контрольная сумма архива не совпала")
        waitText("не прошла проверку")
        click("Прочитано")
        waitText("Уведомление отмечено прочитанным.")
        assertEquals("failed", firstRecord("backups").getString("status"))
        assertTrue(firstRecord("backup_alerts").getBoolean("read"))
    }

    @Test fun expiryHoldsAndStaleRevisionConflicts() {
        signIn("old")
        waitText("Срок доступа истёк 2020-01-01")
        retype("Логин", "boss")
        type("Пароль", "secret")
        click("Войти")
        click("Пользователи")
        click("old · Old")
        // Saving an empty date removes the stored access_until.
        retype("Доступ до (ГГГГ-ММ-ДД)", "")
        click("Сохранить доступ")
        waitText("Доступ сохранён.")
        assertFalse(user("old").has("access_until"))
        // Raising the stored revision behind the open form makes its save stale; the server
        // refuses it and the revision stays at 7.
        synchronized(server.lock) { server.findUser("ann")!!.put("revision", 7) }
        click("ann · ann")
        click("Сохранить доступ")
        waitText("Учётную запись уже изменили")
        assertEquals(7, user("ann").getInt("revision"))
    }
}
