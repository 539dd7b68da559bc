// Stands in for the Tortadex platform server: HTTP core (router, state, worker, sessions) and main().
package com.tortadex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONArray
import org.json.JSONObject

class Fail(val status: Int, val detail: String) : Exception(detail)

/** Binary answer with its content type. A plain ByteArray is sent as application/octet-stream. */
class Raw(val bytes: ByteArray, val type: String = "application/octet-stream")

class Call(val server: StubServer, val exchange: HttpExchange, val params: Map<String, String>, val bytes: ByteArray) {
    val userOrNull: JSONObject? by lazy { server.sessionUser(cookie()) }
    val user: JSONObject get() = userOrNull ?: throw Fail(401, "Войдите в систему.")
    val role: String get() = user.optString("role")
    val body: JSONObject by lazy {
        val text = String(bytes, Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else try { JSONObject(text) } catch (e: Exception) { throw Fail(400, "Некорректный JSON.") }
    }
    fun param(name: String): String = params[name] ?: throw Fail(404, "Не найдено.")
    fun query(name: String): String? = exchange.requestURI.rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }?.firstOrNull { it[0] == name }
        ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }
    fun cookie(): String? = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(";") }.map { it.trim() }
        .firstOrNull { it.startsWith(StubServer.COOKIE + "=") }?.substringAfter("=")
    fun need(vararg roles: String): JSONObject = user.also {
        if (it.optString("role") !in roles) throw Fail(403, "Недостаточно прав для этого действия.")
    }
    /** The one session cookie: HttpOnly, Path=/ (no Secure, no Domain: the app talks plain http to 127.0.0.1). */
    fun signIn(user: JSONObject) {
        val token = server.newToken()
        server.table("sessions").put(token, JSONObject().put("user_id", user.getString("id")).put("created", server.now()))
        exchange.responseHeaders.add("Set-Cookie", "${StubServer.COOKIE}=$token; Path=/; HttpOnly; SameSite=Lax")
    }
    fun signOut() {
        cookie()?.let { server.table("sessions").remove(it) }
        exchange.responseHeaders.add("Set-Cookie", "${StubServer.COOKIE}=; Path=/; HttpOnly; Max-Age=0")
    }
}

private class Route(val method: String, val parts: List<String>, val public: Boolean, val handler: (Call) -> Any?)

class StubServer(port: Int, val data: File, accounts: List<String> = emptyList()) {
    companion object { const val COOKIE = "tortadex_session" }

    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    val address: String get() = "http://127.0.0.1:$port/"
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()
    /** All state; every collection is a JSONObject keyed by id (see table()). Guard with synchronized(lock). */
    val lock = Any()
    val state: JSONObject
    private val stateFile = File(data, "state.json")
    val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-worker").apply { isDaemon = true } }
    /** Hooks set by other stub files: the tariff offer for a country and one tariff by id (used by api/auth/plan). */
    var offerOf: ((user: JSONObject, country: String) -> JSONObject)? = null
    var tariffOf: ((id: String, country: String) -> JSONObject?)? = null
    /** Billing test mode (Plans.kt): off; only test code sets it, no route, flag or setting does. */
    var testPayments = false

    init {
        data.mkdirs()
        state = if (stateFile.isFile) JSONObject(stateFile.readText()) else JSONObject()
        for (spec in accounts) {
            val p = spec.split(":")
            require(p.size >= 3) { "--account login:role:password[:name][:access_until]" }
            if (findUser(p[0]) == null) createUser(p[0], p[2], p[1], p.getOrNull(3) ?: p[0], p.getOrNull(4))
        }
        http.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        http.createContext("/") { ex -> handle(ex) }
        auth(); legal(); catalog(); intake(); cases(); context()
        register.forEach { it(this) }
        resumeJobs()
        save()
    }

    fun start(): StubServer = apply { http.start() }
    fun stop() { http.stop(0); worker.shutdownNow(); (http.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }

    // ---- routing ----

    /** Registers a handler. Pattern like "api/cases/{id}/sources/{name}"; literal segments win over {params}. */
    fun route(method: String, pattern: String, public: Boolean = false, handler: (Call) -> Any?) {
        routes += Route(method, pattern.trim('/').split("/"), public, handler)
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var out: Any? = null
        try {
            val segs = ex.requestURI.rawPath.trim('/').split("/").map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
            var best: Route? = null
            var bestKey = ""
            var params = emptyMap<String, String>()
            for (r in routes) {
                if (r.method != ex.requestMethod || r.parts.size != segs.size) continue
                val p = HashMap<String, String>()
                var ok = true
                val key = StringBuilder()
                for (i in segs.indices) {
                    val part = r.parts[i]
                    if (part.startsWith("{")) { p[part.trim('{', '}')] = segs[i]; key.append('0') }
                    else if (part == segs[i]) key.append('1') else { ok = false; break }
                }
                if (ok && key.toString() > bestKey || ok && best == null) { best = r; bestKey = key.toString(); params = p }
            }
            val route = best ?: throw Fail(404, "Не найдено: ${ex.requestURI.path}")
            val bytes = ex.requestBody.readBytes()
            val call = Call(this, ex, params, bytes)
            out = synchronized(lock) {
                if (!route.public) call.user
                // Until the required documents are accepted only auth and legal calls are answered.
                if (!route.public && segs.getOrNull(1) !in setOf("auth", "legal") && legalPending(call.user).isNotEmpty())
                    throw Fail(403, "Примите обязательные документы, чтобы продолжить.")
                val result = route.handler(call)
                if (ex.requestMethod != "GET") save()
                result
            }
        } catch (f: Fail) {
            status = f.status; out = JSONObject().put("detail", f.detail)
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500; out = JSONObject().put("detail", "Внутренняя ошибка: ${e.message}")
        }
        val (bytes, type) = when (out) {
            is Raw -> out.bytes to out.type
            is ByteArray -> out to "application/octet-stream"
            is JSONObject, is JSONArray -> out.toString().toByteArray() to "application/json; charset=utf-8"
            else -> "{}".toByteArray() to "application/json; charset=utf-8"
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { if (bytes.isNotEmpty()) it.write(bytes) }
    }

    // ---- state ----

    /** A collection: JSONObject id -> record, created on first use. */
    fun table(name: String): JSONObject = state.optJSONObject(name) ?: JSONObject().also { state.put(name, it) }
    fun records(name: String): List<JSONObject> = table(name).let { t -> t.keys().asSequence().map { t.getJSONObject(it) }.toList() }
    fun record(name: String, id: String): JSONObject = table(name).optJSONObject(id) ?: throw Fail(404, "Запись не найдена.")
    fun save() = synchronized(lock) {
        val tmp = File(data, "state.json.tmp")
        tmp.writeText(state.toString())
        tmp.renameTo(stateFile)
    }
    /** Runs work on the worker under the state lock and saves. */
    fun later(delayMs: Long = 0, work: () -> Unit) {
        worker.schedule({
            try { synchronized(lock) { work(); save() } } catch (e: Exception) { e.printStackTrace() }
        }, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
    fun newId(prefix: String): String = synchronized(lock) {
        val n = state.optLong("seq") + 1
        state.put("seq", n)
        "$prefix-$n"
    }
    fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    fun dir(vararg parts: String): File = parts.fold(data) { f, p -> File(f, p) }.also { it.mkdirs() }

    // ---- users and sessions ----

    fun findUser(login: String): JSONObject? = records("users").firstOrNull { it.optString("login") == login }
    fun user(id: String): JSONObject? = table("users").optJSONObject(id)
    fun hashPassword(salt: String, password: String) = sha256("$salt:$password".toByteArray())

    /**
     * Creates an account. role: admin | analyst | expert | viewer, or "owner" (an admin marked owner).
     * accessUntil: ISO date/time after which sign-in is refused (null = no limit).
     */
    fun createUser(login: String, password: String, role: String, name: String = login, accessUntil: String? = null): JSONObject = synchronized(lock) {
        if (!login.matches(Regex("[A-Za-z0-9_.@-]{2,64}"))) throw Fail(400, "Логин: 2–64 символа, латиница, цифры, _ . @ -")
        if (password.length < 4) throw Fail(400, "Пароль слишком короткий.")
        if (findUser(login) != null) throw Fail(409, "Пользователь с таким логином уже есть.")
        val owner = role == "owner"
        val r = if (owner) "admin" else role
        if (r !in setOf("admin", "analyst", "expert", "viewer")) throw Fail(400, "Неизвестная роль: $role")
        val id = newId("u")
        val salt = newToken().take(16)
        val u = JSONObject().put("id", id).put("login", login).put("name", name).put("role", r)
            .put("owner", owner).put("active", true).put("revision", 0).put("created", now())
            .put("salt", salt).put("password", hashPassword(salt, password))
            .put("grants", JSONArray()).put("plan", JSONObject())
        if (accessUntil != null) u.put("access_until", normalizeTime(accessUntil))
        table("users").put(id, u)
        u
    }

    fun normalizeTime(value: String): String =
        if (value.length == 10) "${LocalDate.parse(value)}T23:59:59Z" else OffsetDateTime.parse(value).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /** Why this user may not use the platform now, or null. access_until and active are never lifted by a setting. */
    fun refusal(u: JSONObject): String? {
        if (!u.optBoolean("active", true)) return "Учётная запись отключена администратором."
        val until = u.optString("access_until")
        if (until.isNotEmpty() && OffsetDateTime.parse(until).isBefore(OffsetDateTime.now())) return "Срок доступа истёк ${until.take(10)}."
        return null
    }

    fun publicUser(u: JSONObject): JSONObject = JSONObject(u.toString()).apply { remove("salt"); remove("password") }

    fun sessionUser(token: String?): JSONObject? = synchronized(lock) {
        val s = token?.let { table("sessions").optJSONObject(it) } ?: return null
        val u = user(s.optString("user_id"))
        if (u == null || refusal(u) != null) { table("sessions").remove(token); return null }
        u
    }

    fun endSessions(userId: String) = synchronized(lock) {
        val t = table("sessions")
        t.keys().asSequence().toList().filter { t.getJSONObject(it).optString("user_id") == userId }.forEach { t.remove(it) }
    }

    fun displayName(u: JSONObject): String = u.optString("name").ifBlank { u.optString("login") }
}

/** Other stub files add `fun StubServer.x()` route groups here (one line each), called at start. */
val register: List<StubServer.() -> Unit> = listOf(StubServer::dossiers, StubServer::ai, StubServer::rechecks, StubServer::reports, StubServer::approvals, StubServer::notifications, StubServer::plans, StubServer::admin, StubServer::backups)

/** Writes the owner-device.json the app reads from its files folder: {address, token, user_id}. */
fun StubServer.ownerDevice(login: String, file: File): JSONObject = synchronized(lock) {
    val u = findUser(login) ?: throw Fail(404, "Нет пользователя $login")
    require(u.optString("role") == "admin") { "Устройство владельца: нужен администратор" }
    val token = newToken()
    table("device_tokens").put(sha256(token.toByteArray()), JSONObject().put("user_id", u.getString("id")).put("created", now()))
    save()
    val json = JSONObject().put("address", address).put("token", token).put("user_id", u.getString("id"))
    file.absoluteFile.parentFile?.mkdirs()
    file.writeText(json.toString())
    json
}

fun main(args: Array<String>) {
    var port = 8080
    var data = File("stub-data")
    val accounts = mutableListOf<String>()
    val devices = mutableListOf<Pair<String, String>>()
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--port" -> port = args[++i].toInt()
            "--data" -> data = File(args[++i])
            "--account" -> accounts += args[++i]
            "--owner-device" -> { val v = args[++i]; devices += v.substringBefore("=") to v.substringAfter("=") }
            else -> { System.err.println("Usage: --port N --data DIR --account login:role:password[:name][:access_until] --owner-device login=FILE"); return }
        }
        i++
    }
    val server = StubServer(port, data, accounts).start()
    devices.forEach { (login, file) -> server.ownerDevice(login, File(file)); println("owner device for $login written to $file") }
    println("Stub server at ${server.address} (data ${data.absolutePath})")
    Thread.currentThread().join()
}
