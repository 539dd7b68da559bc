// Stands in for the Tortadex platform server: module catalog, demo cases, uploads, submissions and jobs.
package com.tortadex.stub

import java.io.File
import java.io.RandomAccessFile
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/** A catalog module; spec lists the document kinds its checks expect: "Kind=word,word|Kind=word". */
class Module(val id: String, val name: String, val tag: String, val description: String, spec: String) {
    val kinds = spec.split("|").map { it.substringBefore("=") to it.substringAfter("=").split(",") }
}

val modules = listOf(
    Module("evidence", "Доказательная база", "Споры", "Собирает доказательства по спору и показывает, каких документов не хватает и где значения расходятся.",
        "Договор=договор|Акт=акт|Претензия=претенз|Переписка=письм,переписк"),
    Module("claims", "Строительный контроль", "Стройка", "Сверяет договор подряда, сметы и акты выполненных работ.",
        "Договор подряда=подряд|Смета=смет|Акт выполненных работ=кс-2,кс2,выполненных работ|Исполнительная документация=исполнительн,журнал работ"),
    Module("expertos", "Экспертный кабинет", "Экспертиза", "Готовит материалы к экспертизе: задание, материалы и заключение в одном деле.",
        "Задание на экспертизу=задани|Материалы дела=материал|Заключение=заключени"),
    Module("borderops", "Проверка перевозок", "Логистика", "Сверяет транспортные и таможенные документы одной поставки.",
        "Накладная CMR=cmr,накладн|Инвойс=инвойс,invoice|Таможенная декларация=деклараци|Договор перевозки=перевозк"),
    Module("marginleak", "Контроль потерь", "Операции", "Ищет потери маржи: расхождения цен, количеств и сумм между документами.",
        "Прайс-лист=прайс|Счёт-фактура=фактур|Акт сверки=сверк|Спецификация=спецификац"),
    Module("plantmemory", "Память производства", "Производство", "Собирает регламенты, журналы смен и акты простоя оборудования.",
        "Регламент=регламент|Журнал смены=журнал|Акт простоя=просто|Паспорт оборудования=паспорт"),
    Module("sentinel", "Мониторинг контрагентов", "Контрагенты", "Проверяет контрагента по учредительным документам, отчётности и договору.",
        "Выписка из реестра=реестр|Устав=устав|Бухгалтерская отчётность=баланс,отчётност,отчетност|Договор=договор"),
    Module("economics", "Экономика проекта", "Финансы", "Сводит бюджет, смету и финансовую модель проекта и сверяет суммы.",
        "Бизнес-план=бизнес-план,бизнес план|Бюджет=бюджет|Смета=смет|Финансовая модель=модел"),
    Module("credit", "Кредитное досье МСБ", "Кредит", "Собирает кредитное досье малого бизнеса и сверяет реквизиты и суммы.",
        "Кредитная заявка=заявк|Устав=устав|Бухгалтерский баланс=баланс|Выписка по счёту=выписк|Договор залога=залог"),
)

fun module(id: String) = modules.firstOrNull { it.id == id } ?: throw Fail(422, "Неизвестное направление: $id")

fun StubServer.catalog() {
    route("GET", "api/catalog") {
        JSONArray().apply { modules.forEach { m -> put(JSONObject().put("id", m.id).put("name", m.name).put("tag", m.tag).put("description", m.description)
            .put("input", "Документы: " + m.kinds.joinToString { it.first.lowercase() })) } }
    }
    route("POST", "api/demo") { call ->
        val u = call.need("admin", "analyst", "expert")
        val m = module(call.body.optString("module"))
        caseView(buildCase(u, "Демо: ${m.name}", m.id, true, demoFiles(m, state.optLong("seq")), null), u)
    }
}

/** Synthetic plain-text documents for a module: all its kinds but the last, one amount differing, one kind missing. */
fun demoFiles(m: Module, seed: Long): List<Pair<String, ByteArray>> {
    val r = Random(seed)
    val company = listOf("Ромашка", "Вектор", "Северный ветер", "Альфа-Строй", "Меридиан")[r.nextInt(5)]
    val inn = (1..10).joinToString("") { (if (it == 1) 1 + r.nextInt(9) else r.nextInt(10)).toString() }
    val amount = (1 + r.nextInt(90)) * 100_000
    val kinds = m.kinds.dropLast(1)
    return kinds.mapIndexed { i, (kind, _) ->
        val sum = if (i == kinds.size - 1 && i > 0) amount + 50_000 else amount
        val text = "# $kind\nОрганизация: ООО «$company»\nИНН: $inn\nДата документа: %02d.%02d.2026\nСумма: %,d руб.\n"
            .format(java.util.Locale.ROOT, 1 + r.nextInt(28), 1 + i, sum).replace(',', ' ')
        "$kind.txt" to text.toByteArray()
    }
}

// ---- uploads ----

private fun StubServer.uploadView(up: JSONObject) = JSONObject().put("id", up.getString("id")).put("offset", up.getLong("offset"))
    .put("size", up.getLong("size")).put("complete", up.getBoolean("complete"))

fun StubServer.intake() {
    route("POST", "api/uploads") { call ->
        val u = call.need("admin", "analyst", "expert")
        val name = safeName(call.body.optString("name"))
        val size = call.body.optLong("size", -1)
        val sha = call.body.optString("sha256").lowercase()
        if (size !in 0..30_000_000L || !sha.matches(Regex("[0-9a-f]{64}"))) throw Fail(422, "Укажите размер (до 30 000 000 байт) и sha256 файла.")
        val same = records("uploads").firstOrNull { it.optString("user_id") == u.getString("id") && it.optString("name") == name && it.optLong("size") == size && it.optString("sha256") == sha }
        if (same != null) return@route uploadView(same)
        val id = newToken().take(32)
        val up = JSONObject().put("id", id).put("user_id", u.getString("id")).put("name", name).put("size", size).put("sha256", sha)
            .put("offset", 0).put("complete", size == 0L && sha == sha256(ByteArray(0))).put("created", now())
        table("uploads").put(id, up)
        File(dir("uploads"), id).writeBytes(ByteArray(0))
        uploadView(up)
    }
    route("POST", "api/uploads/{id}/chunk") { call ->
        val up = table("uploads").optJSONObject(call.param("id"))?.takeIf { it.optString("user_id") == call.user.getString("id") }
            ?: throw Fail(404, "Загрузка не найдена.")
        val offset = call.query("offset")?.toLongOrNull() ?: throw Fail(400, "Нужен параметр offset.")
        val received = up.getLong("offset")
        val size = up.getLong("size")
        val bytes = call.bytes
        if (bytes.isEmpty()) throw Fail(400, "Пустой фрагмент.")
        if (offset + bytes.size > size) throw Fail(400, "Фрагмент выходит за размер файла ($size байт).")
        if (up.getBoolean("complete")) return@route uploadView(up)
        if (offset > received) throw Fail(409, "Ожидается фрагмент со смещением $received.")
        val file = File(dir("uploads"), up.getString("id"))
        RandomAccessFile(file, "rw").use { it.seek(offset); it.write(bytes) }
        up.put("offset", maxOf(received, offset + bytes.size))
        if (up.getLong("offset") == size) {
            if (sha256(file.readBytes()) != up.getString("sha256")) {
                file.writeBytes(ByteArray(0)); up.put("offset", 0)
                throw Fail(422, "Контрольная сумма файла «${up.getString("name")}» не совпала. Загрузите файл заново.")
            }
            up.put("complete", true)
        }
        uploadView(up)
    }
    route("POST", "api/intake") { call ->
        val u = call.need("admin", "analyst", "expert")
        val b = call.body
        val requestId = b.optString("request_id")
        if (!requestId.matches(Regex("[A-Za-z0-9_-]{8,64}"))) throw Fail(422, "Нужен request_id.")
        submitted(u, requestId)?.let { return@route jobView(it, u) }
        val title = b.optString("title").trim()
        if (title.isEmpty() || title.length > 180) throw Fail(422, "Укажите название дела (до 180 символов).")
        val m = module(b.optString("module"))
        val list = b.optJSONArray("files") ?: JSONArray()
        if (list.length() !in 1..30) throw Fail(422, "Добавьте от 1 до 30 файлов.")
        val files = JSONArray()
        var total = 0L
        for (i in 0 until list.length()) {
            val f = list.getJSONObject(i)
            val up = table("uploads").optJSONObject(f.optString("upload_id"))?.takeIf { it.optString("user_id") == u.getString("id") }
                ?: throw Fail(422, "Файл «${f.optString("name")}» не загружен.")
            if (!up.getBoolean("complete") || up.getLong("size") != f.optLong("size") || up.getString("sha256") != f.optString("sha256").lowercase())
                throw Fail(422, "Файл «${f.optString("name")}» загружен не полностью или изменился.")
            val name = safeName(f.optString("name"))
            if ((0 until files.length()).any { files.getJSONObject(it).getString("name") == name }) throw Fail(422, "Имена файлов повторяются: $name")
            total += up.getLong("size")
            files.put(JSONObject().put("name", name).put("path", "uploads/" + up.getString("id")).put("size", up.getLong("size")).put("sha256", up.getString("sha256")))
        }
        if (total > 30_000_000) throw Fail(422, "Комплект больше 30 000 000 байт.")
        jobView(queueJob(u, "intake", title, m.id, files, requestId, null), u)
    }
    route("GET", "api/jobs") { call ->
        val u = call.user
        JSONArray().apply { records("jobs").filter { canSeeJob(u, it) }.reversed().forEach { put(jobView(it, u)) } }
    }
    route("GET", "api/jobs/{id}") { call -> jobView(visibleJob(call), call.user) }
    route("POST", "api/jobs/{id}/cancel") { call ->
        val job = managedJob(call)
        if (job.getString("status") !in setOf("queued", "running")) throw Fail(409, "Задача уже завершена.")
        job.put("status", "cancelled").put("updated", now()).put("progress", JSONObject().put("stage", "Отменено пользователем"))
        jobView(job, call.user)
    }
    route("POST", "api/jobs/{id}/retry") { call ->
        val job = managedJob(call)
        if (job.getString("status") !in setOf("failed", "cancelled")) throw Fail(409, "Повторить можно только остановленную задачу.")
        job.put("status", "queued").put("error", JSONObject.NULL).put("attempt", job.optInt("attempt") + 1).put("progress", JSONObject().put("stage", "В очереди").put("percent", 0))
        runJob(job.getString("id"))
        jobView(job, call.user)
    }
}

fun safeName(name: String): String {
    val n = name.trim()
    if (n.isEmpty() || n.length > 200 || n == "." || n == ".." || n.any { it == '/' || it == '\\' || it < ' ' }) throw Fail(422, "Недопустимое имя файла: $name")
    return n
}

// ---- jobs ----

private val stages = listOf("Проверка файлов", "Извлечение текста", "Поиск фактов и проверки", "Сохранение результата")

private fun StubServer.submitted(u: JSONObject, requestId: String) =
    table("submissions").optString(u.getString("id") + "|" + requestId).takeIf { it.isNotEmpty() }?.let { table("jobs").optJSONObject(it) }

/**
 * Queues a job that analyses files into a new case (de-duplicated by the user's request_id).
 * files: [{name, path (relative to the data folder), size, sha256}]. previousCase becomes the new case's
 * result.previous_case_id and the job's source_case_id (used by rechecks).
 */
fun StubServer.queueJob(u: JSONObject, kind: String, title: String, module: String, files: JSONArray, requestId: String, previousCase: String?): JSONObject {
    submitted(u, requestId)?.let { return it }
    val id = newId("job")
    val job = JSONObject().put("id", id).put("kind", kind).put("title", title).put("module", module).put("status", "queued")
        .put("progress", JSONObject().put("stage", "В очереди").put("percent", 0)).put("error", JSONObject.NULL)
        .put("created", now()).put("updated", now()).put("owner_id", u.getString("id")).put("request_id", requestId).put("files", files)
    if (previousCase != null) job.put("source_case_id", previousCase)
    table("jobs").put(id, job)
    table("submissions").put(u.getString("id") + "|" + requestId, id)
    runJob(id)
    return job
}

/** Runs a queued job stage by stage on the worker; cancellation is seen between stages. */
fun StubServer.runJob(id: String, stage: Int = 0): Unit = later(if (stage == 0) 100 else 400) {
    val job = table("jobs").optJSONObject(id) ?: return@later
    if (job.getString("status") !in setOf("queued", "running")) return@later
    job.put("status", "running").put("updated", now())
        .put("progress", JSONObject().put("stage", stages[stage]).put("percent", stage * 100 / stages.size))
    try {
        val files = job.getJSONArray("files")
        if (stage == 0) for (i in 0 until files.length()) {
            val f = files.getJSONObject(i)
            val file = File(data, f.getString("path"))
            if (!file.isFile || sha256(file.readBytes()) != f.getString("sha256")) throw Fail(500, "Файл «${f.getString("name")}» не найден в хранилище или изменён.")
        }
        if (stage < stages.size - 1) { runJob(id, stage + 1); return@later }
        val owner = user(job.getString("owner_id")) ?: throw Fail(500, "Владелец задачи удалён.")
        val inputs = (0 until files.length()).map { files.getJSONObject(it).let { f -> f.getString("name") to File(data, f.getString("path")).readBytes() } }
        val case = buildCase(owner, job.getString("title"), job.getString("module"), false, inputs, job.optString("source_case_id").ifBlank { null })
        job.put("status", "succeeded").put("result", JSONObject().put("case_id", case.getString("id")))
            .put("progress", JSONObject().put("stage", "Готово").put("percent", 100)).put("updated", now())
    } catch (e: Exception) {
        job.put("status", "failed").put("error", e.message ?: e.toString()).put("updated", now())
            .put("progress", JSONObject().put("stage", stages[stage]).put("percent", stage * 100 / stages.size))
    }
}

/** Jobs left queued or running by a stopped server go on after a restart. */
fun StubServer.resumeJobs(): Unit = records("jobs").filter { it.optString("status") in setOf("queued", "running") }.forEach { runJob(it.getString("id")) }

fun StubServer.canSeeJob(u: JSONObject, job: JSONObject) = u.optString("role") == "admin" || job.optString("owner_id") == u.getString("id")

fun StubServer.jobView(job: JSONObject, u: JSONObject): JSONObject = JSONObject(job.toString()).apply {
    remove("files")
    put("can_manage", u.optString("role") != "viewer" && canSeeJob(u, job))
}

private fun StubServer.visibleJob(call: Call) =
    table("jobs").optJSONObject(call.param("id"))?.takeIf { canSeeJob(call.user, it) } ?: throw Fail(404, "Задача не найдена.")

private fun StubServer.managedJob(call: Call) = visibleJob(call).also {
    if (call.role == "viewer") throw Fail(403, "Недостаточно прав для управления задачей.")
}
