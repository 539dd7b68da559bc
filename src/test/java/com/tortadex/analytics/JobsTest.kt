/*
 * Tests of the processing screen for a recheck job. Cancel, retry, the source case link and
 * opening the result are covered, as is a refused cancel of a finished job. heldRecheck builds a
 * source case and blocks a task on the server worker with the hold latch. It then queues the
 * recheck, so the screen can catch it queued. Each test decides when to release the latch and
 * checks job status in the server's jobs table.
 */
package com.tortadex.analytics

import com.tortadex.stub.queueJob
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JobsTest : Steps() {
    /**
     * A single count: one countDown() releases the task heldRecheck blocks on the server worker.
     */
    val hold = CountDownLatch(1)

    /** A recheck job of a new case, queued while the stand-in's worker is held (until hold is counted down). */
    fun heldRecheck(): String {
        val source = built("Проверка договора", listOf("Договор.txt" to "Сумма: 100\n".toByteArray()))
        // Submitted before the job is queued, so the worker is busy with this task when the
        // recheck arrives.
        server.worker.submit { hold.await() }
        return synchronized(server.lock) {
            // The recheck's file list points at the source case's stored copy and reuses the
            // sha256 from the case's first source.
            val sha = server.record("cases", source).getJSONObject("result").getJSONArray("sources").getJSONObject(0).getString("sha256")
            val files = JSONArray().put(JSONObject().put("name", "Договор.txt").put("path", "cases/$source/Договор.txt").put("size", 11).put("sha256", sha))
            server.queueJob(server.findUser("boss")!!, "recheck", "Повторный анализ договора", "evidence", files, "request-0001", source).getString("id")
        }
    }

    @Test fun cancelRetryAndOpenResult() {
        val job = heldRecheck()
        signIn()
        click("Обработка документов")
        click("Повторный анализ договора")
        waitText("В очереди")
        click("Отменить")
        waitText("Отменено")
        assertEquals("cancelled", table("jobs").getJSONObject(job).getString("status"))
        // Released only after the cancel, so the cancelled job never ran. The retry then runs with
        // the worker free.
        hold.countDown()
        click("Повторный анализ договора")
        click("Повторить")
        waitText("Задачи сохраняются на сервере")
        click("Повторный анализ договора")
        refreshUntil("Обновить статус", "Открыть результат")
        click("Исходное дело")
        waitText("Проверка договора")
        click("← Назад")
        click("Открыть результат")
        waitText("Сравнить результаты")
        // The finished job's result case must be the last key in the server's cases table.
        assertEquals(table("jobs").getJSONObject(job).getJSONObject("result").getString("case_id"), table("cases").keys().asSequence().last())
    }

    @Test fun cancelOfAFinishedJobIsRefused() {
        val job = heldRecheck()
        signIn()
        click("Обработка документов")
        click("Повторный анализ договора")
        waitText("В очереди")
        hold.countDown()
        // Waits in the server records for success before pressing cancel, so the cancel reaches a
        // finished job and is refused.
        rule.waitUntil(20_000) { table("jobs").getJSONObject(job).getString("status") == "succeeded" }
        click("Отменить")
        waitText("Задача уже завершена.")
        assertEquals("succeeded", table("jobs").getJSONObject(job).getString("status"))
        click("Обновить статус")
        waitText("Открыть результат")
    }
}
