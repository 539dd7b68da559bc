/*
 * Tests of the new-case form: filling a title, attaching a document through a simulated picker,
 * and submitting for analysis. One test covers autosaving and restoring a draft with a camera
 * photo. Another covers an offline submit that is queued as a scheduled job and later delivered by
 * DeliveryService. Checks read the server's jobs and uploads tables and PrivateStore's queued
 * drafts. pick and the camera step answer the activity's pending start-for-result themselves.
 */
package com.tortadex.analytics

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.tortadex.stub.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** New case: the intake form, its draft, the submission and the queued delivery. */
class IntakeTest : AppTest() {
    /**
     * Text of the attached application file, used by the analysis and offline tests.
     */
    private val application = "# Кредитная заявка\nОрганизация: ООО «Вектор»\nИНН: 7701234567\nСумма: 500 000 руб.\n"

    /**
     * Unlike the shared press, this does not scroll first. It clicks the single clickable node
     * with exactly this text.
     */
    private fun press(text: String) {
        waitText(text)
        settle()
        rule.onNode(hasText(text) and hasClickAction()).performClick()
    }

    /**
     * Opens the form from the module entry and the create button. settle() lets the form,
     * including a restored draft, finish laying out.
     */
    private fun openForm() {
        press("Кредитное досье МСБ")
        press("Создать дело")
        waitText("Новое дело · Кредитное досье МСБ")
        settle()
    }

    /**
     * Answers the document picker with a content Uri of the app's FileProvider (its name and type come from the
     * provider; the bytes are handed over directly, as Robolectric's file descriptors need java.io opened).
     */
    private fun pick(name: String, text: String) {
        press("Документы")
        // The file is written to the cache and exposed through the app's documents FileProvider.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.documents", File(app.cacheDir, name).apply { writeText(text) })
        shadowOf(app.contentResolver).registerInputStream(uri, text.byteInputStream())
        val activity = shadowOf(rule.activity)
        // Answers the pending document picker with that Uri. The row with the name and size
        // confirms the file joined the form.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitText("$name · 1 КБ")
    }

    /**
     * Every record of a server table as a list, in the table's key order.
     */
    private fun rows(name: String) = table(name).let { t -> t.keys().asSequence().map { t.getJSONObject(it) }.toList() }

    @Test fun requestAnalysisUploadsAndQueuesJob() {
        signIn()
        openForm()
        type("Название дела", "Заявка Вектор")
        pick("Кредитная заявка.txt", application)
        press("Запросить анализ")
        waitText("Обработка документов")
        waitText("Заявка Вектор")
        val job = rows("jobs").single()
        assertEquals("Заявка Вектор" to "credit", job.getString("title") to job.getString("module"))
        // The upload must be marked complete. No draft may stay queued once the request went
        // through.
        assertTrue(rows("uploads").single().getBoolean("complete"))
        assertTrue(PrivateStore(app).queuedDrafts().isEmpty())
    }

    @Test fun draftIsSavedAndRestored() {
        signIn()
        openForm()
        type("Название дела", "Черновик Вектор")
        pick("Устав.txt", "# Устав\nООО «Вектор»\n")
        // A camera photo joins the draft, then is removed from it.
        press("Сфотографировать")
        val activity = shadowOf(rule.activity)
        val capture = activity.nextStartedActivityForResult.intent
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes a few bytes to the file the capture Uri names, so a RESULT_OK with null data
        // still finds a photo.
        File(app.cacheDir, "camera/" + photo.lastPathSegment).writeBytes(byteArrayOf(-1, -40, -1, -39))
        activity.receiveResult(capture, Activity.RESULT_OK, null)
        waitText(".jpg · 1 КБ")
        // Index 1 picks the second remove button, the photo's, since the document was added first.
        rule.onAllNodesWithText("Убрать")[1].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(".jpg", substring = true).fetchSemanticsNodes().isEmpty() }
        // Waits until the drafts folder holds exactly one file, the autosave, before the activity
        // is recreated.
        rule.waitUntil(10_000) { File(app.noBackupFilesDir, "drafts").list()!!.size == 1 }
        // Autosaved: after a restart the form comes back with its title and file.
        rule.activityRule.scenario.recreate()
        openForm()
        waitText("Черновик восстановлен.")
        waitText("Устав.txt · 1 КБ")
        assertTrue(rule.onAllNodes(hasSetTextAction() and hasText("Черновик Вектор")).fetchSemanticsNodes().isNotEmpty())
        press("Сохранить черновик и выйти")
        waitText("TORTADEX / НАПРАВЛЕНИЕ")
        // Saving the draft and leaving must not submit anything.
        assertEquals(0, table("jobs").length())
    }

    @Test fun offlineRequestIsDeliveredLater() {
        signIn()
        openForm()
        type("Название дела", "Без связи")
        pick("Кредитная заявка.txt", application)
        // With the server down, the submit is kept locally and job 2701 is scheduled for later.
        server.stop()
        press("Запросить анализ")
        waitText("Комплект сохранён. Отправим при восстановлении связи.")
        assertTrue(app.getSystemService(JobScheduler::class.java).getPendingJob(2701) != null)
        // A new server on the same port and data folder, so the app's stored address still reaches
        // it.
        server = StubServer(server.port, server.data, accounts).start()
        val service = Robolectric.buildService(DeliveryService::class.java).create().get()
        // Starts the delivery job by hand with job id 2701, as the scheduler would.
        service.onStartJob(JobParameters(null, null, 2701, null, null, null, 0, false, false, false, null, null, null))
        rule.waitUntil(20_000) { shadowOf(service).isJobFinished }
        // The job finished without asking for a reschedule. The job record exists and no draft
        // stays queued.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals("Без связи", rows("jobs").single().getString("title"))
        assertTrue(PrivateStore(app).queuedDrafts().isEmpty())
    }
}
