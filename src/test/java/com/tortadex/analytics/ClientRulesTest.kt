/*
 * Tests PlatformClient and the storage helpers against a local HttpServer on a free loopback port,
 * started before and stopped after each test, whose replies each test scripts through answer.
 * Every request is appended to log as "path cookie" and its body kept in bodies under its path, so
 * tests can assert the exact order of calls and the bytes uploaded. Session renewal, chunk
 * retries, resumed draft uploads, legalPending, the legal gate and the private store's queued
 * drafts are each checked through that log or through what the client returns.
 */
package com.tortadex.analytics

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules under the jobs: PlatformClient's addresses, renewal and retries, the private store and drafts, legalPending and the legal gate's retries. */
@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {
    /**
     * A scripted reply; when cookie is set it goes out as a Set-Cookie header.
     */
    private class Answer(val status: Int, val body: String, val cookie: String? = null)

    /** A scripted server: logs "path cookie" of each request and answers by [answer]. */
    private lateinit var http: HttpServer
    /**
     * Written on the server's thread inside synchronized(log); tests read it after the awaited
     * request has returned.
     */
    private val log = mutableListOf<String>()
    /**
     * A concurrent map because the handler writes while the test thread reads; a later request to
     * the same path and query replaces the earlier body.
     */
    private val bodies = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    /**
     * By default every request gets 200 with an empty JSON object.
     */
    private var answer: (path: String, cookie: String) -> Answer = { _, _ -> Answer(200, "{}") }
    /**
     * The port is read from the bound server, since it was created with port 0.
     */
    private val address get() = "http://127.0.0.1:${http.address.port}/"

    @Before fun start() {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.toString().removePrefix("/")
            // A request without a cookie logs "", and trim then drops the trailing space so the
            // entry is the bare path.
            val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty()
            // The body is read for every request before replying, so bodies holds an empty array
            // for requests without one.
            bodies[path] = exchange.requestBody.readBytes()
            // Logging and answering under one lock lets a script see log.size including the
            // current request, as the other-user case does.
            val reply = synchronized(log) { log += "$path $cookie".trim(); answer(path, cookie) }
            reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
            val bytes = reply.body.toByteArray()
            // The length is the UTF-8 byte count, which is larger than the character count for
            // Cyrillic details.
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    @After fun stop() = http.stop(0)

    @Test fun addressRules() {
        // A bare address is stored with a trailing slash.
        assertEquals("http://127.0.0.1:8000/", PlatformClient("http://127.0.0.1:8000").session("u-1").getString("address"))
        listOf("https://analytics.example.com/", "http://localhost:8080/", "http://[::1]:9000/").forEach { PlatformClient(it) }
        // Each of these must make the constructor throw IllegalArgumentException: plain http to a
        // non-local host, user info, a query, a path, and a scheme other than http or https.
        listOf(
            "http://analytics.example.com/", "https://user:pw@analytics.example.com/",
            "https://analytics.example.com/?next=x", "https://analytics.example.com/app/", "ftp://localhost/",
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { PlatformClient(it) } }
    }

    @Test fun expiredSessionIsRenewedWithOwnerTokenAndRetriedOnce() = runBlocking<Unit> {
        var renewals = 0
        answer = { path, cookie ->
            when {
                // ++renewals numbers each new cookie, so the first refresh sets s=new1 and the
                // second s=new2.
                path == "api/auth/owner-device/refresh" -> Answer(200, """{"user":{"id":"u-1","role":"admin"}}""", "s=new${++renewals}; Path=/")
                // Only the first renewed cookie opens api/cases; everything else gets 401.
                path == "api/cases" && cookie == "s=new1" -> Answer(200, "[]")
                else -> Answer(401, """{"detail":"Войдите в систему."}""")
            }
        }
        val saved = mutableListOf<JSONObject>()
        val owner = PlatformClient(address).apply {
            // restore gives the client the expired cookie s=old for this identity, and ownerAccess
            // supplies the token and a callback that receives the renewed session.
            restore(JSONObject().put("address", address).put("identity", "$address|u-1").put("cookie", "s=old"))
            ownerAccess(JSONObject().put("address", address).put("token", "t").put("user_id", "u-1")) { saved += it }
        }
        assertEquals(0, (owner.request("api/cases") as JSONArray).length())
        // The expired cookie is not sent with the refresh; the retry carries the new one, which is saved.
        assertEquals(listOf("api/cases s=old", "api/auth/owner-device/refresh", "api/cases s=new1"), log)
        // single() also asserts that the session was saved exactly once.
        assertEquals("s=new1", saved.single().getString("cookie"))
        // A second 401 after one renewal reaches the caller.
        log.clear()
        assertThrows(SessionExpired::class.java) { runBlocking { owner.request("api/jobs") } }
        // api/jobs always answers 401, so after one refresh and one retry the client gives up
        // rather than refreshing again.
        assertEquals(listOf("api/jobs s=new1", "api/auth/owner-device/refresh", "api/jobs s=new2"), log)
        // Without an owner token a 401 ends the session at once.
        log.clear()
        assertThrows(SessionExpired::class.java) { runBlocking { PlatformClient(address).request("api/cases") } }
        // A single logged request means no refresh was tried.
        assertEquals(1, log.size)
        // A refresh that answers with another user is not taken.
        answer = { _, _ -> Answer(if (log.size == 1) 401 else 200, """{"user":{"id":"u-2","role":"admin"}}""") }
        log.clear()
        assertThrows(IllegalStateException::class.java) { runBlocking { owner.request("api/cases") } }
    }

    @Test fun chunkUploadRetriesOnlyBusyAnswers() = runTest {
        val client = PlatformClient(address)
        val path = "api/uploads/${"0a".repeat(16)}/chunk"
        var busy = 2
        // busy starts at 2 and is decremented after the test, so the first two tries get 503 and
        // the third gets 200, giving three logged requests.
        answer = { _, _ -> if (busy-- > 0) Answer(503, "{}") else Answer(200, """{"offset":3}""") }
        assertEquals(3, client.postBytes(path, "offset=0", byteArrayOf(1, 2, 3)).getInt("offset"))
        assertEquals(3, log.size)
        log.clear()
        answer = { _, _ -> Answer(409, """{"detail":"Ожидается фрагмент со смещением 3."}""") }
        // A 409 is not retried: one request, and a RequestFailure carrying the status and the
        // server's detail.
        val conflict = runCatching { client.postBytes(path, "offset=9", byteArrayOf(1)) }.exceptionOrNull() as RequestFailure
        assertEquals(409 to "Ожидается фрагмент со смещением 3.", conflict.status to conflict.message)
        assertEquals(1, log.size)
        // A query with anything beyond the offset is refused with IllegalArgumentException.
        assertTrue(runCatching { client.postBytes(path, "offset=0&x=1", byteArrayOf(1)) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun draftSubmitUploadsRestFromServersOffsetThenSendsDraft() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        // 2,500,000 bytes cycling through 0..250, so a misplaced chunk would not compare equal.
        val bytes = ByteArray(2_500_000) { (it % 251).toByte() }
        val file = draftFileFromBytes(app, "Баланс", "text/plain", bytes)
        val id = "0a".repeat(16)
        answer = { path, _ ->
            when {
                // The server reports 1,048,576 bytes already stored, so the client resumes there:
                // chunks at 1,048,576 and 2,097,152, the last one 2,500,000 − 2,097,152 = 402,848
                // bytes.
                path == "api/uploads" -> Answer(200, """{"id":"$id","offset":1048576,"size":2500000,"complete":false}""")
                path == "api/intake" -> Answer(200, """{"id":"job-1","status":"queued"}""")
                else -> Answer(200, "{}")
            }
        }
        val body = JSONObject().put("title", "Баланс").put("module", "credit").put("request_id", "req-1").put("files", JSONArray().put(file.json()))
        assertEquals("job-1", DraftFiles.submit(app, PlatformClient(address), body).getString("id"))
        assertEquals(listOf("api/uploads", "api/uploads/$id/chunk?offset=1048576", "api/uploads/$id/chunk?offset=2097152", "api/intake"), log)
        // The last chunk's body must be exactly the file's tail from 2,097,152 on.
        assertTrue(bytes.copyOfRange(2_097_152, 2_500_000).contentEquals(bodies["api/uploads/$id/chunk?offset=2097152"]))
        val sent = JSONObject(String(bodies["api/intake"]!!)).getJSONArray("files").getJSONObject(0)
        // The intake entry must name "Баланс.txt", the server's upload id and the draft file's
        // sha256.
        assertEquals(listOf("Баланс.txt", id, file.sha256), listOf(sent.getString("name"), sent.getString("upload_id"), sent.getString("sha256")))
    }

    @Test fun legalPendingTakesOnly404AsNothingPending() = runBlocking<Unit> {
        val client = PlatformClient(address)
        var reply = Answer(404, """{"detail":"Не найдено."}""")
        answer = { _, _ -> reply }
        // 404 means nothing pending, a non-empty list means pending, an empty list means none, and
        // a 500 must reach the caller as a RequestFailure.
        assertFalse(legalPending(client))
        reply = Answer(200, """{"pending":["offer"]}""")
        assertTrue(legalPending(client))
        reply = Answer(200, """{"pending":[]}""")
        assertFalse(legalPending(client))
        reply = Answer(500, """{"detail":"Сбой."}""")
        assertEquals(500, (runCatching { legalPending(client) }.exceptionOrNull() as RequestFailure).status)
    }

    /** The legal gate after a failed load: its status can be asked for again, and a document's text shows once a later fetch works. */
    @OptIn(ExperimentalTestApi::class)
    @Test fun legalGateRecoversFromFailedLoads() = runComposeUiTest {
        val failed = mutableSetOf<String>()
        answer = { path, _ ->
            when {
                // failed.add is true only the first time a path is seen, so each path fails once
                // with 500 and then succeeds: the status load needs "Повторить" and the first text
                // fetch fails.
                failed.add(path) -> Answer(500, """{"detail":"Сбой."}""")
                path == "api/legal/status" -> Answer(200, """{"required":[{"key":"offer","title":"Оферта"}],"pending":["offer"]}""")
                else -> Answer(200, """{"text":"Текст оферты"}""")
            }
        }
        setContent { LegalGate(PlatformClient(address)) {} }
        fun tap(text: String) {
            // Fetching nodes can throw while Compose is mid-layout, so a failure counts as not
            // found and the wait asks again.
            waitUntil(timeoutMillis = 10_000) { runCatching { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }.getOrDefault(false) }
            onNodeWithText(text).performClick()
        }
        tap("Повторить")
        tap("Читать текст")
        tap("Свернуть текст")
        // Opening the text a second time fetches it after the failed first fetch, so "Текст
        // оферты" must appear.
        tap("Читать текст")
        tap("Текст оферты")
    }

    @Test fun privateStoreKeepsQueuedDraftsUntilAcknowledged() = runBlocking<Unit> {
        val app = RuntimeEnvironment.getApplication()
        val store = PrivateStore(app)
        fun draft(request: String, queued: Boolean) = JSONObject().put("queued", queued).put("body", JSONObject().put("request_id", request))
        // save and read are keyed by the identity string "address|user id".
        store.save("http://127.0.0.1:8000/|u-1", JSONObject().put("a", 1))
        assertEquals(1, store.read("http://127.0.0.1:8000/|u-1")!!.getInt("a"))
        store.saveDraft("draft-b", draft("r1", true))
        store.saveDraft("draft-a", draft("r2", true))
        // Queued drafts get a "queued-" copy and are listed as a then b, though b was saved first.
        assertEquals(listOf("queued-draft-a", "queued-draft-b"), store.queuedDrafts())
        // An edit saves the draft unqueued and withdraws its queued copy.
        store.saveDraft("draft-a", draft("r3", false))
        assertEquals(listOf("queued-draft-b"), store.queuedDrafts())
        // Only the request id that the server took drops the queued copy and the draft.
        store.acknowledge("queued-draft-b", "r9")
        assertEquals(listOf("queued-draft-b"), store.queuedDrafts())
        store.acknowledge("queued-draft-b", "r1")
        assertTrue(store.queuedDrafts().isEmpty())
        // Acknowledging r1 drops both the queued copy and draft-b, while draft-a stays as an
        // unqueued draft.
        assertNull(store.readDraft("draft-b"))
        assertNotNull(store.readDraft("draft-a"))
        // A restored draft gets the size and hash of its stored file; a file gone from the device is left out.
        val kept = draftFileFromBytes(app, "Устав.txt", "text/plain", "abc".toByteArray())
        val files = JSONArray().put(JSONObject().put("name", kept.name).put("draft_file", kept.id))
            .put(JSONObject().put("name", "gone.txt").put("draft_file", "missing").put("size", 1).put("sha256", "00"))
        store.saveDraft("draft-c", JSONObject().put("queued", false).put("body", JSONObject().put("request_id", "r4").put("files", files)))
        // restoreDraft keeps only the file still on the device, and the stored draft is rewritten
        // with that file's own JSON, size and hash included.
        assertEquals(listOf(kept), restoreDraft(store, "draft-c", app)!!.second)
        assertEquals(kept.json().toString(), store.readDraft("draft-c")!!.getJSONObject("body").getJSONArray("files").getJSONObject(0).toString())
    }
}
