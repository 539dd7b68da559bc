/*
 * Removes one file from a draft when invoked as a no-argument callback. It filters the shared file
 * list by position, stores a fresh random key, and passes the shortened list and new key to
 * autosave. It then deletes the file's stored data in a coroutine on the IO dispatcher.
 */
package com.tortadex.analytics

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

internal class RemoveFileAction(
    private val file: DraftFile,
    private val scope: CoroutineScope,
    private val files: MutableState<List<DraftFile>>,
    private val index: Int,
    private val key: MutableState<String>,
    private val revision: AtomicLong,
    private val queuedIntent: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val module: JSONObject,
    private val records: PrivateStore,
    private val recordId: String,
    private val client: PlatformClient,
    private val context: Context,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This removes by position, not by value, so equal entries elsewhere stay. For example,
        // index 1 of [a, b, c] gives [a, c]. An index that is out of range leaves the list
        // unchanged.
        files.value = files.value.filterIndexed { current, _ -> current != index }
        key.value = UUID.randomUUID().toString()
        autosave(scope, revision, { queuedIntent.value = it }, { title.value }, files.value, key.value, module, records, recordId, client, context, { error.value = it })
        // The launched coroutine means invoke returns before the deletion finishes.
        scope.launch(Dispatchers.IO) { DraftFiles.delete(context, file) }
    }
}
