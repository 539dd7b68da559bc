/*
 * Copies a finished report file to a user-chosen document Uri on the IO dispatcher and reports
 * progress and outcome through Compose state.
 */
package com.tortadex.analytics

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveReport(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    current: File,
    message: MutableState<String>,
    error: MutableState<String>
) {
    // busy is raised before the copy and cleared in finally on every outcome, including
    // cancellation.
    busy.value = true
    try {
        // A null stream from the resolver becomes an exception, so it ends up in the same error
        // path as a failed copy.
        withContext(Dispatchers.IO) {
            // "wt" truncates whatever the destination already holds
            context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
                current.inputStream().use { input -> input.copyTo(output) }
            } ?: throw IllegalStateException("Выбранная папка недоступна")
        }
        message.value = "PDF сохранён в выбранное место."
    } catch (cancelled: CancellationException) {
        // Rethrown so the caller's coroutine still stops; only other failures become error text.
        throw cancelled
    } catch (ex: Exception) {
        error.value = ex.message ?: "Не удалось сохранить PDF"
    } finally {
        busy.value = false
    }
}
