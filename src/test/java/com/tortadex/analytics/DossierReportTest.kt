/*
 * Report flow test for one dossier: version 1 on first open, no new version when nothing changed,
 * and version 2 after a finding changes. It then exports through a create-document picker and
 * shares through a chooser, comparing bytes with the server's v2.pdf. Last, it marks version 2
 * approved directly in the server table and opens the two-page PDF with the approval sheet.
 * PdfRenderer and its pages are shadowed so Robolectric can show page counts such as "1 / 1".
 */
package com.tortadex.analytics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.test.onNodeWithContentDescription
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfPage::class])
class DossierReportTest : AppTest() {
    /**
     * The report record is keyed by dossier id, so the length of its versions array is the number
     * of saved versions.
     */
    private fun versions(id: String) = table("reports").getJSONObject(id).getJSONArray("versions")
    /**
     * Reads a stored version file from the server's data folder for byte-exact comparison with
     * what the app exported or shared.
     */
    private fun pdf(id: String, name: String) = File(server.data, "reports/$id/$name").readBytes()

    /** The report opens as version 1, a changed dossier gives a new version, the PDF is saved, shared and exported approved. */
    @Test fun reportVersionSaveShareAndApprovedExport() {
        val id = makeDossier()
        openDossier()
        click("Отчёт и журнал проверки")
        waitText("Версия 1 ·")
        waitText("Исходный PDF версии")
        waitText("1 / 1")
        rule.onNodeWithContentDescription("Страница 1 итогового отчёта").assertExists()
        // Nothing changed: the server answers with the same version.
        click("Новая версия")
        waitText("Изменений нет. Открыта версия 1.")
        synchronized(server.lock) {
            server.table("cases").getJSONObject(server.table("dossiers").getJSONObject(id).getJSONArray("case_ids").getString(0))
                .getJSONObject("result").getJSONArray("findings").getJSONObject(0).put("review", "confirmed")
        }
        // Confirming a finding changes the dossier, so this request saves version 2.
        click("Новая версия")
        waitText("Сохранена версия 2.")
        assertEquals(2, versions(id).length())

        val activity = shadowOf(rule.activity)
        click("Экспортировать отчёт")
        // The export waits for a create-document result. The test plays the picker's part and
        // answers with a file Uri in the cache folder.
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("Отчёт - Досье Альфа - версия 2.pdf", picker.getStringExtra(Intent.EXTRA_TITLE))
        val target = File(app.cacheDir, "picked.pdf")
        rule.runOnUiThread { activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))) }
        waitText("PDF сохранён в выбранное место.")
        assertArrayEquals(pdf(id, "v2.pdf"), target.readBytes())

        // Clears the recorded starts so nextStartedActivity returns the share chooser and not the
        // earlier picker intent.
        activity.clearNextStartedActivities()
        click("Поделиться отчётом")
        val chooser = activity.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.tortadex.analytics.documents", stream.authority)
        // The shared Uri belongs to the app's documents provider and must resolve to the same
        // bytes as version 2.
        assertArrayEquals(pdf(id, "v2.pdf"), app.contentResolver.openInputStream(stream)!!.readBytes())

        // Approved in the stand-in: the report page offers the PDF with the approval sheet.
        synchronized(server.lock) {
            // Index 1 of versions is version 2. Its approval is set with revision 3, and v2-a3.pdf
            // is expected on disk at the end.
            server.table("reports").getJSONObject(id).getJSONArray("versions").getJSONObject(1).getJSONObject("approval").put("status", "approved").put("revision", 3)
                .put("approved_by", "boss").put("approved_at", server.now()).put("approved_role", "admin")
        }
        press("Согласование")
        waitText("Статус: Утверждено")
        click("← Назад")
        waitText("Согласование: Утверждено")
        click("С листом согласования")
        waitText("PDF с листом согласования")
        // The approved PDF has two pages: the report page and the approval sheet. "→" moves to the
        // second.
        waitText("1 / 2")
        click("→")
        waitText("2 / 2")
        assertTrue(File(server.data, "reports/$id/v2-a3.pdf").isFile)
    }
}
