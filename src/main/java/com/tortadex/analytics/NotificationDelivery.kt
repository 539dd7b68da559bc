/*
 * Fetches pending approval items from the platform and mirrors them as system notifications in one
 * dedicated channel, withdrawing those whose items are no longer pending. Polls run one at a time
 * behind a mutex and keep per-identity "seen" and "posted" id lists in PrivateStore. Each
 * notification's tag is built from a SHA-256 hex digest of the identity, so dismiss and clear find
 * exactly that identity's notifications. poll calls enabled, which calls ensure to create the
 * channel before reading its importance; a SessionExpired response clears the identity's
 * notifications and is rethrown.
 */
package com.tortadex.analytics

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object NotificationDelivery {
    private const val channel = "report_approvals"

    /**
     * Serializes poll so two concurrent calls cannot read the same stored state and overwrite each
     * other's save.
     */
    private val mutex = Mutex()

    private fun digest(value: String) =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Keeps the first 24 hex characters of the digest; the same identity always gives the same
     * tag, which is what lets dismiss and clear match notify.
     */
    private fun tag(identity: String) =
        "tortadex-approval-${digest(identity).take(24)}"

    fun ensure(context: Context) {
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(
                NotificationChannel(
                    channel,
                    "Согласование отчётов",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description =
                        "Поступление отчётов, утверждение и возврат на доработку"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }
            )
    }

    /**
     * Runs ensure first so getNotificationChannel finds the channel; below API 33 the
     * POST_NOTIFICATIONS runtime permission does not exist, so only the app-wide switch and
     * channel importance decide.
     */
    fun enabled(context: Context): Boolean {
        ensure(context)
        return (
            Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) &&
            context.getSystemService(NotificationManager::class.java)
                .areNotificationsEnabled() &&
            context.getSystemService(NotificationManager::class.java)
                .getNotificationChannel(channel)
                .importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Uses the same tag and id.hashCode() pair that poll passes to notify.
     */
    fun dismiss(context: Context, identity: String, id: String) {
        context.getSystemService(NotificationManager::class.java)
            .cancel(tag(identity), id.hashCode())
    }

    /**
     * Filters by tag, so notifications belonging to other identities stay posted.
     */
    fun clear(context: Context, identity: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag == tag(identity) }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    suspend fun poll(context: Context, client: PlatformClient): JSONObject =
        mutex.withLock {
            val response = try {
                client.request("api/notifications/pending") as JSONObject
            } catch (expired: SessionExpired) {
                clear(context, client.identity)
                throw expired
            }
            val items = (response.optJSONArray("items") ?: JSONArray()).objects()
            val store = PrivateStore(context)
            // The identity appears in the store key only as its digest.
            val key = "notices-${digest(client.identity)}"
            val state = store.read(key) ?: JSONObject()
            val array = state.optJSONArray("seen") ?: JSONArray()
            // A list keeps insertion order, so takeLast at save time keeps the most recently seen
            // ids.
            val seen = MutableList(array.length(), array::getString)
            val postedArray = state.optJSONArray("posted") ?: JSONArray()
            val posted = MutableList(postedArray.length(), postedArray::getString)
                .toMutableSet()
            val activeIds = items.map { it.getString("id") }.toSet()
            // Withdraw posted notifications whose items are no longer pending.
            (posted - activeIds).forEach {
                dismiss(context, client.identity, it)
            }
            posted.retainAll(activeIds)
            // When disabled, nothing is added to seen, so pending items are still posted on a
            // later poll once notifications are allowed.
            if (enabled(context)) {
                items
                    .filterNot { it.getString("id") in seen }
                    .take(5)
                    .forEach { item ->
                        val id = item.getString("id")
                        val intent = Intent(
                            context,
                            MainActivity::class.java,
                        ).apply {
                            // A distinct data URI per item keeps the intents from being treated as
                            // equal, in addition to the per-item request code.
                            data = Uri.parse("tortadex://notification/$id")
                            putExtra("notification_id", id)
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                        val contentIntent = PendingIntent.getActivity(
                            context,
                            id.hashCode(),
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or
                                PendingIntent.FLAG_UPDATE_CURRENT,
                        )
                        // Shown instead of the full notification on a secure lock screen, hiding
                        // the title and dossier name.
                        val publicPayload = Notification.Builder(
                            context,
                            channel,
                        )
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("TORTADEX")
                            .setContentText("Новое уведомление о согласовании")
                            .build()
                        val notification = Notification.Builder(context, channel)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(item.getString("title"))
                            .setContentText(
                                "${item.getString("dossier_name")} · версия " +
                                    "${item.getInt("version")}"
                            )
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setPublicVersion(publicPayload)
                            .build()
                        context.getSystemService(NotificationManager::class.java)
                            .notify(tag(client.identity), id.hashCode(), notification)
                        // An id is marked seen only after notify, so it is never posted twice
                        // while it stays in the list.
                        seen += id
                        posted += id
                    }
            }
            // Saved on every successful poll; seen is capped at its newest 2,000 ids, so with
            // 2,003 stored the oldest three are dropped.
            store.save(
                key,
                JSONObject()
                    .put("seen", JSONArray(seen.takeLast(2_000)))
                    .put("posted", JSONArray(posted.toList())),
            )
            response
        }
}
