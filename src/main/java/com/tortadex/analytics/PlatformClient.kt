/*
 * Wraps HTTP calls to one analytics server behind a single base URI fixed at construction, keeping
 * the session in an in-memory cookie store that can be restored from JSON and exported again.
 * Every public call checks its path, then goes through authorized() to exchange(), which runs the
 * blocking HttpURLConnection work on the IO dispatcher and disconnects it if the coroutine is
 * cancelled. Once ownerAccess() supplies an owner token, a 401 triggers one renewal under
 * ownerMutex and one retry; the generation counter lets concurrent callers share a single renewal.
 * After each renewal, the new session JSON is passed to the callback given to ownerAccess().
 */
package com.tortadex.analytics

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * The address may carry no credentials, query or fragment, and its path must be empty or "/"
 * unless it is exactly the https "/analytics/" path on api.platform.example.
 */
class PlatformClient(address: String) {
    private val base: URI
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
    private val ownerMutex = Mutex()
    private var ownerToken: String? = null
    private var ownerUser: String? = null
    private var ownerChanged: ((JSONObject) -> Unit)? = null
    /**
     * Incremented only after a successful renewal; authorized() compares it with the value it saw
     * before its request.
     */
    private var generation = 0
    var identity: String = address
        private set

    init {
        val uri = URI(address.trim())
        val path = uri.path
        val trustedApi = uri.scheme == "https" &&
            uri.host == "api.platform.example" &&
            uri.path == "/analytics/"
        require(
            uri.host != null &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                (path.isNullOrEmpty() || path == "/" || trustedApi)
        ) { "Укажите адрес сервера без пароля и параметров." }
        // Plain http is allowed only for loopback hosts; URI.getHost keeps the brackets of an IPv6
        // literal, so both forms of ::1 are listed.
        val local = uri.scheme == "http" &&
            uri.host.lowercase(Locale.ROOT) in setOf("localhost", "127.0.0.1", "[::1]", "::1")
        require(uri.scheme == "https" || local) { "HTTP доступен только на этом устройстве. Для сервера нужен HTTPS." }
        // The base path ends with "/", so resolve("api/x") gives "/api/x", or "/analytics/api/x"
        // for the trusted API address; the port is kept, and it is -1 when absent.
        base = URI(uri.scheme, null, uri.host, uri.port, if (trustedApi) uri.path else "/", null, null)
    }

    /**
     * Only the first cookie parsed from the stored text is kept; its path and secure flag are
     * reset to match the base so it is sent on every request to this server.
     */
    fun restore(value: JSONObject) {
        identity = value.getString("identity")
        cookies.cookieStore.add(base, HttpCookie.parse(value.getString("cookie")).first().apply {
            path = base.path
            secure = base.scheme == "https"
        })
    }

    fun session(user: String) = JSONObject()
        .put("address", base.toString())
        .put("identity", "$base|$user".also { identity = it })
        .put("cookie", cookies.cookieStore.cookies.joinToString("; ") { it.toString() })

    /** This client's session as JSON text, in the form of session(), without taking a new identity. */
    val snapshot: String
        get() = JSONObject()
            .put("address", base.toString())
            .put("identity", identity)
            .put("cookie", cookies.cookieStore.cookies.joinToString("; ") { it.toString() })
            .toString()

    /**
     * A session saved for a different server address fails the require with
     * IllegalArgumentException.
     */
    fun ownerAccess(value: JSONObject, changed: (JSONObject) -> Unit) {
        require(value.getString("address") == base.toString())
        ownerToken = value.getString("token")
        ownerUser = value.getString("user_id")
        ownerChanged = changed
    }

    suspend fun renewOwner() = ownerMutex.withLock { renewLocked() }

    /**
     * The caller must hold ownerMutex; without an owner token it fails at once with
     * SessionExpired.
     */
    private suspend fun renewLocked() {
        val token = ownerToken ?: throw SessionExpired("Подключите устройство владельца")
        // The old cookies are dropped first so the refresh request carries only the token; calling
        // exchange() directly means a 401 here surfaces as SessionExpired with no further renewal.
        cookies.cookieStore.removeAll()
        val request = JSONObject().put("token", token)
        val response = JSONObject(String(exchange("api/auth/owner-device/refresh", request), Charsets.UTF_8))
        val user = response.getJSONObject("user")
        // If the returned user differs from the stored one or is not "admin", this throws
        // IllegalStateException before generation is incremented or the callback is called.
        check(user.getString("id") == ownerUser && user.getString("role") == "admin") {
            "Права устройства не подтверждены."
        }
        generation++
        ownerChanged?.invoke(session(user.getString("id")))
    }

    /**
     * Retries at most once: the second exchange() is not caught here, so a repeated 401 propagates
     * as SessionExpired.
     */
    private suspend fun authorized(path: String, body: JSONObject?, file: File? = null, limit: Int = 50_000_000, raw: ByteArray? = null): ByteArray {
        val epoch = generation
        try {
            return exchange(path, body, file, limit, raw)
        } catch (expired: SessionExpired) {
            // Auth endpoints are never renewed and retried; their 401 goes straight to the caller.
            val isAuthEndpoint = path in setOf("api/auth/logout", "api/auth/login", "api/auth/owner-device/refresh")
            if (ownerToken == null || isAuthEndpoint) throw expired
            // Renew only if no other call has already renewed the owner session meanwhile
            ownerMutex.withLock { if (generation == epoch) renewLocked() }
            return exchange(path, body, file, limit, raw)
        }
    }

    suspend fun request(path: String, body: JSONObject? = null): Any {
        // Only "api/" followed by letters, digits, "_", "/" and "-" is accepted, so no query
        // string can be added through this method.
        require(path.matches(Regex("api/[a-zA-Z0-9_/-]+")) && ".." !in path)
        return withContext(Dispatchers.IO) {
            val text = String(authorized(path, body), Charsets.UTF_8)
            ensureActive()
            // The response is read as an array when its first non-space character is "[",
            // otherwise as an object; non-JSON text throws.
            if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        }
    }

    /**
     * Accepts only a chunk of 1 byte to 2 MiB for a 32-hex-digit upload id at an explicit numeric
     * offset.
     */
    suspend fun postBytes(path: String, query: String, bytes: ByteArray): JSONObject {
        require(
            path.matches(Regex("api/uploads/[a-f0-9]{32}/chunk")) &&
                query.matches(Regex("offset=[0-9]+")) &&
                bytes.size in 1..2_097_152
        )
        var attempt = 0
        while (true) {
            try {
                return JSONObject(String(authorized("$path?$query", null, raw = bytes), Charsets.UTF_8))
            } catch (failure: RequestFailure) {
                // A retryable status is tried at most five times; the waits after failures 1 to 4
                // are 1, 2, 3 and 4 seconds, 10 seconds in total, and the fifth failure is
                // rethrown.
                if (failure.status !in setOf(429, 502, 503, 504) || ++attempt >= 5) throw failure
                delay(attempt * 1000L)
            }
        }
    }

    /**
     * Each part is a single path segment, so it can hold no separators, dot segments or control
     * characters.
     */
    suspend fun download(parts: List<String>): ByteArray {
        require(
            parts.firstOrNull() == "api" &&
                parts.all { it.isNotEmpty() && it != "." && it != ".." && '/' !in it && '\\' !in it && it.none { c -> c < ' ' } }
        )
        // URLEncoder turns a space into "+", so it is rewritten to %20; a literal "+" was already
        // encoded as %2B. For example, ["api", "files", "a b"] becomes "api/files/a%20b".
        val path = parts.joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        return authorized(path, null)
    }

    suspend fun downloadTo(parts: List<String>, file: File, limit: Int = 50_000_000) {
        require(
            parts.firstOrNull() == "api" &&
                parts.all { it.isNotEmpty() && it != "." && it != ".." && '/' !in it && '\\' !in it && it.none { c -> c < ' ' } } &&
                limit in 1..50_000_000
        )
        val path = parts.joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
        authorized(path, null, file, limit)
    }

    /**
     * The response body is returned as bytes, or an empty array when it was streamed into file.
     */
    private suspend fun exchange(path: String, body: JSONObject?, file: File? = null, limit: Int = 50_000_000, raw: ByteArray? = null) = withContext(Dispatchers.IO) {
        val uri = base.resolve(path)
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        var finished = false
        val closed = AtomicBoolean(false)
        // The watcher and the normal path can both reach this, and the compareAndSet makes sure
        // disconnect runs once.
        fun close() {
            if (closed.compareAndSet(false, true)) runCatching { connection.disconnect() }
        }
        // Disconnects when the call is cancelled so that blocking I/O is interrupted
        val cancel = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } catch (failure: Throwable) {
                close()
                throw failure
            }
        }
        try {
            ensureActive()
            // Redirects are not followed, so a 3xx status is treated as a failure below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("X-Tortadex-Request", "1")
            connection.setRequestProperty("Accept", "application/json")
            // CookieManager returns the matching cookies under a "Cookie" header.
            cookies.get(uri, emptyMap()).forEach { (name, values) ->
                connection.setRequestProperty(name, values.joinToString("; "))
            }
            if (raw != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.setFixedLengthStreamingMode(raw.size)
                connection.outputStream.use { it.write(raw) }
            } else if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The status line appears in headerFields under a null key, which is filtered out
            // before the cookies are stored.
            cookies.put(uri, connection.headerFields.filterKeys { it != null })
            // errorStream can be null, and the body then reads as empty.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            if (file != null && status in 200..299) {
                // An unknown length is -1 and passes this check, so the loop below enforces the
                // limit while streaming.
                if (connection.contentLengthLong > limit) throw IllegalArgumentException("Ответ сервера слишком большой.")
                (stream ?: throw IllegalStateException("Пустой ответ сервера")).use { input ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The check runs before write, so the file never holds more than limit
                            // bytes.
                            require(total <= limit) { "Ответ сервера слишком большой." }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // Setting finished before cleanup keeps the catch block from deleting a completed
                // file.
                finished = true
                cancel.cancel()
                close()
                return@withContext ByteArray(0)
            }
            val data = stream?.use { input ->
                val buffer = ByteArray(64 * 1024)
                ByteArrayOutputStream().use { output ->
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The in-memory body is capped at 50,000,000 bytes whether or not file is
                        // set.
                        require(output.size() + read <= 50_000_000) { "Ответ сервера слишком большой." }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
            } ?: ByteArray(0)
            require(data.size <= 50_000_000) { "Ответ сервера слишком большой." }
            if (status !in 200..299) {
                if (status == 401) {
                    // With an owner token the cookies are kept and authorized() renews them;
                    // without one the session is cleared.
                    if (ownerToken == null) cookies.cookieStore.removeAll()
                    throw SessionExpired("Сеанс завершён. Войдите повторно.")
                }
                // A body that is not JSON, or has no "detail", falls back to the generic text with
                // the status.
                val detail = runCatching { JSONObject(String(data, Charsets.UTF_8)).optString("detail") }.getOrNull()
                throw RequestFailure(status, detail?.takeIf { it.isNotBlank() } ?: "Сервер отклонил запрос ($status)."
                )
            }
            cancel.cancel()
            close()
            file?.delete()
            data
        } catch (failure: Throwable) {
            try {
                // A cancelled call reports the cancellation rather than the error it caused
                if (failure is Exception) ensureActive()
                throw failure
            } finally {
                // On any failure, including cancellation, a partly written file is deleted.
                cancel.cancel()
                close()
                if (file != null && !finished) file.delete()
            }
        }
    }
}

/** The session ended (401), or owner access could not be renewed: the user signs in again. */
class SessionExpired(message: String) : Exception(message)

/** The server refused a request with this status; the message is its "detail" or a generic text. */
class RequestFailure(val status: Int, message: String) : Exception(message)
