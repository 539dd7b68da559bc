/*
 * Sends queued drafts in the background. A job starts a coroutine that reads the stored session
 * and the queued drafts, then submits each draft that belongs to the session's identity,
 * acknowledges it and deletes its files. Errors and timeouts only set a retry flag, which is
 * passed to jobFinished after the loop ends. A stop from the system cancels the coroutine instead.
 */
package com.tortadex.analytics

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class DeliveryService : JobService() {
    /**
     * Holds the running coroutine so onStopJob can cancel it; each start replaces it.
     */
    private var work: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        work = CoroutineScope(Dispatchers.IO).launch {
            var retry = false
            try {
                // A pass longer than 120 seconds ends with TimeoutCancellationException, which the
                // outer catch turns into a retry.
                withTimeout(120_000L) {
                    val store = PrivateStore(this@DeliveryService)
                    val pending = store.queuedDrafts()
                    // With nothing queued or no stored session, the job finishes without asking
                    // for a retry.
                    if (pending.isEmpty()) return@withTimeout
                    val session =
                        store.read("session") ?: return@withTimeout
                    val client = PlatformClient(session.getString("address"))
                    client.restore(session)
                    store.read("owner_access")?.let { access ->
                        client.ownerAccess(access) { store.save("session", it) }
                    }
                    for (clientId in pending) {
                        val saved = store.read(clientId) ?: continue
                        if (!saved.optBoolean("queued") ||
                            saved.optString("identity") != client.identity
                        ) continue
                        try {
                            val body = saved.getJSONObject("body")
                            // A migrated body is saved before submitting, so the change survives
                            // even if submit throws.
                            if (DraftFiles.migrate(this@DeliveryService, body)) {
                                store.save(clientId, saved.put("body", body))
                            }
                            DraftFiles.submit(this@DeliveryService, client, body)
                            // Files are deleted only after acknowledge returns; a throw before
                            // that keeps them and marks the job for retry.
                            store.acknowledge(clientId, body.getString("request_id"))
                            val files = body.getJSONArray("files")
                            for (i in 0 until files.length()) {
                                DraftFiles.delete(this@DeliveryService, DraftFile.from(files.getJSONObject(i)))
                            }
                        } catch (e: Exception) {
                            // Cancellation from onStopJob or the timeout must pass through here
                            // rather than count as a failed draft.
                            if (e is CancellationException) throw e
                            // Other errors mark a retry, but the loop still goes on to the next
                            // draft.
                            retry = true
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                retry = true
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                retry = true
            }
            // Skipped when a cancellation from onStopJob is rethrown above; onStopJob's true
            // result then asks the scheduler to reschedule.
            jobFinished(params, retry)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        return true
    }
}
