package com.tortadex.analytics

import com.tortadex.stub.queueJob
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class JobsTest : Steps() {
    @Test fun cancelRetryAndOpenResult() {
        val source = built("Проверка договора", listOf("Договор.txt" to "Сумма: 100\n".toByteArray()))
        val hold = CountDownLatch(1)
        server.worker.submit { hold.await() }
        val job = synchronized(server.lock) {
            val files = JSONArray().put(JSONObject().put("name", "Договор.txt").put("path", "cases/$source/Договор.txt").put("size", 11).put("sha256", table("cases").getJSONObject(source).getJSONObject("result").getJSONArray("sources").getJSONObject(0).getString("sha256")))
            server.queueJob(server.findUser("boss")!!, "recheck", "Повторный анализ договора", "evidence", files, "request-0001", source).getString("id")
        }
        signIn()
        click("Обработка документов")
        click("Повторный анализ договора")
        waitText("В очереди")
        click("Отменить")
        waitText("Отменено")
        assertEquals("cancelled", table("jobs").getJSONObject(job).getString("status"))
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
        assertEquals(table("jobs").getJSONObject(job).getJSONObject("result").getString("case_id"), table("cases").keys().asSequence().last())
    }
}
