/*
 * Derives stable draft ids and keeps the delivery job scheduled only while drafts are queued.
 */
package com.tortadex.analytics

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.security.MessageDigest

internal fun draftId(client: PlatformClient, module: String): String {
    // Hashing identity and module together gives the same id for the same pair, as a 64-hex-digit
    // suffix after the prefix.
    val digest = MessageDigest.getInstance("SHA-256").digest("${client.identity}|$module".toByteArray())
    return "draft-" + digest.joinToString("") { "%02x".format(it) }
}

internal fun scheduleDelivery(context: Context) {
    val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    // With nothing queued, any pending job is cancelled rather than left to run.
    if (PrivateStore(context).queuedDrafts().isEmpty()) {
        scheduler.cancel(2701)
        return
    }
    // Reusing id 2701 replaces an earlier job; it waits 30 s, needs any network, is kept across
    // reboots and backs off exponentially from 30 s.
    scheduler.schedule(
        JobInfo.Builder(2701, ComponentName(context, DeliveryService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(30_000)
            .setPersisted(true)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
    )
}
