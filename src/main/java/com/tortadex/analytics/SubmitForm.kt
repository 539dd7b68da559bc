/*
 * Waits for a pending save and submits the saved body. On success it acknowledges the request id,
 * deletes the draft files on IO and calls onSubmitted. Other exceptions are reported through
 * error, and busy is cleared on every path.
 */
package com.tortadex.analytics

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun submitForm(save: Deferred<JSONObject?>, context: Context, client: PlatformClient, onSubmitted: () -> Unit, records: PrivateStore, recordId: String, files: () -> List<DraftFile>, error: (String) -> Unit, busy: (Boolean) -> Unit) = try {
    // A null save result becomes an exception, so it reaches the generic handler below.
    val body = save.await() ?: kotlin.error("Комплект изменён. Повторите отправку.")
    DraftFiles.submit(context, client, body)
    withContext(Dispatchers.IO) {
        records.acknowledge("queued-$recordId", body.getString("request_id"))
        files().forEach { DraftFiles.delete(context, it) }
    }
    onSubmitted()
} catch (cancel: CancellationException) {
    // Rethrowing keeps coroutine cancellation from being reported as a failed submission.
    throw cancel
} catch (exception: Exception) {
    error("Комплект сохранён. Отправим при восстановлении связи. ${exception.message ?: ""}")
} finally {
    busy(false)
}
