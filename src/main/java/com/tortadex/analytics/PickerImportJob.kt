/*
 * Copies picked URIs into draft files on the IO dispatcher, then passes them with the screen's
 * Compose state holders to addDocuments. Setters are passed as lambdas so addDocuments writes
 * results straight into the shared state. The title is passed as a getter, so its value is read
 * when it is used rather than fixed here. If adding fails, the new copies are deleted and the
 * error falls through to the outer handler.
 */
package com.tortadex.analytics

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private class PickerImportJob(
    private val uris: List<Uri>,
    private val context: Context,
    private val files: MutableState<List<DraftFile>>,
    private val key: MutableState<String>,
    private val error: MutableState<String>,
    private val scope: CoroutineScope,
    private val revision: AtomicLong,
    private val queuedIntent: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val module: JSONObject,
    private val records: PrivateStore,
    private val recordId: String,
    private val client: PlatformClient,
    private val busy: MutableState<Boolean>
) {
    /**
     * Any failure, in copying or adding, ends up as the error text; cancellation is passed on. busy
     * is cleared on every exit.
     */
    suspend fun run() {
        // CancellationException must be caught before Exception because it is a subclass and would
        // otherwise become error text.
        try {
            val imported = withContext(Dispatchers.IO) { SaveDraftFiles(uris, context).save() }
            try {
                addDocuments(files.value, { files.value = it }, { key.value = it }, { error.value = it }, scope, revision, { queuedIntent.value = it }, { title.value }, module, records, recordId, client, context, imported)
            } catch (throwable: Exception) {
                // Drop the saved copies when they could not be added.
                imported.forEach { DraftFiles.delete(context, it) }; throw throwable
            }
        } catch (throwable: CancellationException) { throw throwable
        } catch (throwable: Exception) { error.value = throwable.message ?: "Ошибка чтения" } finally { busy.value = false }
    }
}
