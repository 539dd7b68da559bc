package com.tortadex.analytics

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class NotificationsTest : AppTest() {
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private fun unread(id: String) = table("notifications").getJSONObject(id).getBoolean("unread")
    private fun grant() = shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The inbox lists requests, loads more, asks for Android's permission and opens a request on its approval page. */
    @Test fun inboxLoadsMoreAsksPermissionAndOpensRequest() {
        val id = makeDossier()
        requests(id, 21)
        signIn()
        press("Уведомления")
        waitText("Запрос №21")
        assertTrue(rule.onAllNodes(hasText("Запрос №01")).fetchSemanticsNodes().isEmpty())
        click("Загрузить ещё")
        waitText("Запрос №01")
        // Android's permission: asked for, granted, and the inbox stops asking.
        click("Разрешить уведомления Android")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        grant()
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("Разрешить уведомления Android")).fetchSemanticsNodes().isEmpty() }
        // The newest request opens the approval page of its version and is read.
        rule.onAllNodes(hasText("Открыть запрос") and hasClickAction()).onFirst().performScrollTo().performClick()
        waitText("Согласование отчёта")
        waitText("ВЕРСИЯ 1")
        val ids = table("notifications").keys().asSequence().toList()
        assertEquals(listOf(false, true), listOf(unread(ids.last()), unread(ids[ids.size - 2])))
        click("← Назад")
        waitText("Прочитано")
        click("← Назад")
        waitText("Уведомления · 20")
    }

    /** Sign-in schedules the poll; the job posts the request; its tap opens the request when the app starts. */
    @Test fun backgroundJobPostsNotificationWhoseTapOpensRequest() {
        val id = makeDossier()
        signIn()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        rule.waitUntil(20_000) { scheduler.allPendingJobs.isNotEmpty() }
        val job = scheduler.allPendingJobs.single()
        assertEquals(2702, job.id)
        assertTrue(job.isPeriodic && job.isPersisted)
        requests(id, 1)
        grant()
        val service = Robolectric.buildService(NotificationJob::class.java).create().get()
        assertTrue(service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java)))
        rule.waitUntil(20_000) { shadowOf(service).isJobFinished }
        assertFalse(shadowOf(service).isRescheduleNeeded)
        val posted = manager.activeNotifications.single().notification
        assertEquals("Отчёт на согласование", posted.extras.getString("android.title"))
        assertEquals("Досье Альфа · версия 1", posted.extras.getString("android.text"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        val notice = tap.getStringExtra("notification_id")!!
        assertTrue(unread(notice))
        // The tap starts the app anew with the saved session.
        rule.runOnUiThread { rule.activity.finish() }
        ActivityScenario.launch<MainActivity>(tap).use {
            waitText("Согласование отчёта")
            waitText("ВЕРСИЯ 1")
            assertFalse(unread(notice))
        }
    }

    /** Delivery rules: five a poll, seen ids never again, ids gone from pending withdrawn, an ended session withdraws all. */
    @Test fun deliveryPostsOnceAndWithdraws() {
        val id = makeDossier()
        requests(id, 7)
        val client = client()
        fun poll() = runBlocking { NotificationDelivery.poll(app, client) }
        fun shown() = manager.activeNotifications.map { it.id }.toSet()
        // Without the permission nothing is posted or marked seen.
        poll()
        assertTrue(shown().isEmpty())
        grant()
        poll()
        assertEquals(5, shown().size)
        poll()
        assertEquals(7, shown().size)
        // Dismissed by the user: not posted again.
        val (first, second) = table("notifications").keys().asSequence().take(2).toList()
        manager.activeNotifications.single { it.id == first.hashCode() }.let { manager.cancel(it.tag, it.id) }
        poll()
        assertEquals(6, shown().size)
        // Read in the inbox: withdrawn here.
        synchronized(server.lock) { server.table("notifications").getJSONObject(second).put("unread", false) }
        poll()
        assertFalse(second.hashCode() in shown())
        assertEquals(5, shown().size)
        synchronized(server.lock) { server.endSessions(server.findUser("boss")!!.getString("id")) }
        runCatching { poll() }.also { assertTrue(it.exceptionOrNull() is SessionExpired) }
        assertTrue(shown().isEmpty())
    }
}
