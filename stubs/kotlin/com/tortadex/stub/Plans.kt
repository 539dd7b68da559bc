// Stands in for the Tortadex platform server: tariffs by country, preferences, and a plain billing stand-in that never takes payment.
package com.tortadex.stub

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import org.json.JSONObject

/** A country the platform sells in: its currency, price rate against the base (UZS) prices and default time zone. */
class Country(val code: String, val name: String, val currency: String, val rate: Double, val zone: String, val payment: String)

val countries = listOf(
    Country("UZ", "Узбекистан", "сум", 1.0, "Asia/Tashkent", "Оплата картой Payme или Click либо счётом для юрлица."),
    Country("KZ", "Казахстан", "тенге", 0.04, "Asia/Almaty", "Оплата по счёту: напишите администратору платформы."),
    Country("RU", "Россия", "руб.", 0.007, "Europe/Moscow", "Оплата по счёту: напишите администратору платформы."),
)

/** Tariff rows: id, name, audience, base price (UZS), monthly, cases limit (null = none), "from" price, limits, includes, users. */
private val tariffRows = listOf(
    listOf("case", "Одно дело", "Для разовой проверки", 150_000, false, 1, false, "1 дело, до 30 файлов", "Анализ одного дела, отчёт PDF и разбор ИИ", "1"),
    listOf("team", "Команда", "Для отдела", 1_200_000, true, 20, false, "20 дел в месяц, до 5 пользователей", "Дела, досье, согласование отчётов и уведомления", "5"),
    listOf("business", "Бизнес", "Для компании", 3_500_000, true, 80, false, "80 дел в месяц, до 20 пользователей", "Всё из «Команды», доступ по проектам и резервные копии", "20"),
    listOf("enterprise", "Корпоративный", "Для группы компаний", 9_000_000, true, null, true, "Без ограничения числа дел", "Собственный сервер, обучение и поддержка", "без ограничений"),
)
private const val DISCOUNT = 0.2

fun country(code: String) = countries.firstOrNull { it.code == code } ?: throw Fail(404, "Страна $code не обслуживается.")
fun money(v: Long, c: Country) = String.format(Locale.ROOT, "%,d", v).replace(',', ' ') + " " + c.currency
private fun price(base: Int, c: Country) = Math.round(base * c.rate / 100.0) * 100

fun tariff(id: String, c: Country): JSONObject? = tariffRows.firstOrNull { it[0] == id }?.let { r ->
    val p = price(r[3] as Int, c); val monthly = r[4] as Boolean; val from = r[6] as Boolean
    val extra = price(tariffRows[0][3] as Int, c)
    JSONObject().put("id", id).put("name", r[1]).put("audience", r[2]).put("price", p).put("monthly", monthly)
        .put("price_text", (if (from) "от " else "") + money(p, c)).put("period", if (monthly) "в месяц" else "за дело")
        .put("annual_text", if (monthly) (if (from) "от " else "") + money(Math.round(p * 12 * (1 - DISCOUNT) / 100.0) * 100, c) else JSONObject.NULL)
        .put("available", true).put("soon", "").put("limits", r[7]).put("includes", r[8])
        .put("features", jarr(listOf("Отчёт PDF" to "✓", "Разбор ИИ" to "✓", "Согласование отчётов" to if (id == "case") "—" else "✓", "Пользователей" to r[9])
            .map { JSONObject().put("name", it.first).put("value", it.second) }))
        .put("extra_price", extra).put("extra_price_text", if (r[5] != null) money(extra, c) else JSONObject.NULL).put("currency", c.currency)
        .apply { (r[5] as Int?)?.let { put("cases_limit", it) } }
}

fun offer(c: Country): JSONObject = JSONObject().put("country", c.code).put("country_name", c.name)
    .put("countries", jarr(countries.map { JSONObject().put("code", it.code).put("name", it.name) }))
    .put("note", if (c.code == "UZ") JSONObject.NULL else "Цены пересчитаны из сумов; оплата в приложении доступна только в Узбекистане.")
    .put("annual_discount", DISCOUNT).put("tariffs", jarr(tariffRows.mapNotNull { tariff(it[0] as String, c) }))
    .put("extra_case", JSONObject().put("price_text", money(price(tariffRows[0][3] as Int, c), c))).put("payment", c.payment)

/** The billing service is not available here: orders and invoices are recorded and stay unpaid (test mode aside, see StubServer.testPayments). */
fun StubServer.plans() {
    offerOf = { _, code -> offer(country(code)) }
    tariffOf = { id, code -> tariff(id, country(code)) }
    route("GET", "api/tariffs/{country}") { call -> offer(country(call.param("country"))) }
    route("GET", "api/payments/status") { _ ->
        JSONObject().put("providers", jarr(if (testPayments) emptyList() else listOf("payme", "click"))).put("test_mode", testPayments)
            .put("note", if (testPayments) "Тестовый режим оплаты: деньги не списываются." else "Платёжный сервис к этому серверу не подключён: заказы и счета остаются неоплаченными.")
    }
    route("GET", "api/payments/invoices") { call ->
        JSONObject().put("invoices", jarr(records("invoices").filter { it.optString("user_id") == call.user.getString("id") }.reversed().map { i ->
            JSONObject().put("number", i.getString("number")).put("tariff", i.getString("tariff")).put("amount_text", i.getString("amount_text"))
                .put("status_text", "Не оплачен, срок до ${i.getString("due")}").put("due", i.getString("due"))
        }))
    }
    route("POST", "api/payments/invoices") { call ->
        val (t, months, amount) = purchase(call)
        val payer = call.body.optJSONObject("payer") ?: JSONObject()
        val name = payer.optString("name").trim(); val tin = payer.optString("tin").trim(); val email = payer.optString("email").trim()
        if (name.length < 2 || !tin.matches(Regex("\\d{1,20}")) || !email.contains("@")) throw Fail(422, "Укажите название организации, ИНН (цифры) и e-mail.")
        val id = newId("inv")
        val number = "${LocalDate.now().year}-${id.substringAfter("-").padStart(5, '0')}"
        val c = country("UZ")
        val invoice = JSONObject().put("number", number).put("tariff", t.getString("name")).put("tariff_id", t.getString("id")).put("months", months)
            .put("amount", amount).put("amount_text", money(amount, c)).put("due", LocalDate.now().plusDays(5).toString())
            .put("purpose", "Оплата тарифа «${t.getString("name")}» (${if (months == 12) "12 месяцев" else if (t.getBoolean("monthly")) "1 месяц" else "1 дело"}) по счёту № $number. Без НДС.")
            .put("company", seller()).put("payer", JSONObject().put("name", name).put("tin", tin).put("email", email))
        table("invoices").put(id, JSONObject(invoice.toString()).put("id", id).put("user_id", call.user.getString("id")).put("status", "unpaid").put("created", now()))
        JSONObject().put("invoice", invoice)
    }
    route("POST", "api/payments/orders") { call ->
        val provider = call.body.optString("provider")
        if (provider == "test" && !testPayments) throw Fail(403, "Тестовая оплата на этом сервере выключена.")
        if (provider != "test" && (testPayments || provider !in setOf("payme", "click"))) throw Fail(422, "Неизвестный способ оплаты: $provider")
        val (t, months, amount) = purchase(call)
        val id = newId("ord")
        val order = JSONObject().put("id", id).put("user_id", call.user.getString("id")).put("tariff_id", t.getString("id")).put("tariff", t.getString("name"))
            .put("months", months).put("provider", provider).put("amount", amount).put("amount_text", money(amount, country("UZ")))
            .put("status", "unpaid").put("created", now())
        table("orders").put(id, order)
        JSONObject().put("checkout_url", if (provider == "test") JSONObject.NULL else address + "checkout/" + id)
            .put("order", JSONObject().put("id", id).put("status", "unpaid").put("amount_text", order.getString("amount_text")))
    }
    route("GET", "checkout/{id}", public = true) { call ->
        val o = table("orders").optJSONObject(call.param("id")) ?: throw Fail(404, "Заказ не найден.")
        Raw(("<!doctype html><meta charset=utf-8><title>Заказ ${o.getString("id")}</title><h1>Заказ ${o.getString("id")}</h1>" +
            "<p>Тариф «${o.getString("tariff")}», месяцев: ${o.getInt("months")}, сумма ${o.getString("amount_text")}.</p>" +
            "<p>Статус: не оплачен. Платёжный сервис к этому серверу не подключён.</p>").toByteArray(), "text/html; charset=utf-8")
    }
    route("POST", "api/payments/orders/{id}/test-confirm") { call ->
        if (!testPayments) throw Fail(403, "Тестовая оплата на этом сервере выключена.")
        val o = table("orders").optJSONObject(call.param("id"))?.takeIf { it.optString("user_id") == call.user.getString("id") } ?: throw Fail(404, "Заказ не найден.")
        if (o.optString("provider") != "test" || o.optString("status") != "unpaid") throw Fail(409, "Заказ нельзя подтвердить тестовой оплатой.")
        val until = OffsetDateTime.now(ZoneOffset.UTC).withNano(0).plusMonths(o.getInt("months").toLong()).toString()
        o.put("status", "paid").put("paid", now())
        call.user.put("plan", JSONObject().put("tariff_id", o.getString("tariff_id")).put("country", "UZ").put("started", now()).put("period_start", now())
            .put("paid_until", until).put("note", "Тестовая оплата, заказ ${o.getString("id")}"))
        JSONObject().put("paid_until", until).put("order", JSONObject().put("id", o.getString("id")).put("status", "paid"))
    }
    route("GET", "api/auth/preferences") { call ->
        JSONObject().put("preferences", prefs(call.user)).put("countries", jarr(countries.map { JSONObject().put("code", it.code).put("name", it.name).put("zone", it.zone) }))
            .put("zones", jarr(zones().map { JSONObject().put("id", it.first).put("name", it.second) }))
    }
    route("POST", "api/auth/preferences") { call ->
        val c = country(call.body.optString("country"))
        val zone = call.body.optString("timezone")
        if (zones().none { it.first == zone }) throw Fail(422, "Неизвестный часовой пояс: $zone")
        val p = JSONObject().put("country", c.code).put("timezone", zone).put("language", call.body.optString("language").ifBlank { "ru" })
        table("prefs").put(call.user.getString("id"), p)
        JSONObject().put("preferences", p)
    }
}

/** The user's saved country, time zone and language; by default the plan's country and its zone. */
fun StubServer.prefs(u: JSONObject): JSONObject = table("prefs").optJSONObject(u.getString("id")) ?: country(u.optJSONObject("plan")?.optString("country").orEmpty().ifBlank { "UZ" })
    .let { JSONObject().put("country", it.code).put("timezone", it.zone).put("language", "ru") }

/** Region time zones known to java.time, ordered by their current offset. */
fun zones(): List<Pair<String, String>> = ZoneId.getAvailableZoneIds().filter { it.matches(Regex("(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[A-Za-z_/-]+")) }
    .map { it to ZoneId.of(it).rules.getOffset(Instant.now()) }.sortedWith(compareBy({ it.second.totalSeconds }, { it.first }))
    .map { (id, off) -> id to "UTC${if (off.totalSeconds == 0) "+00:00" else off.id} · ${id.substringAfter('/').replace('_', ' ')}" }

/** Seller requisites printed on invoices: a stand-in entry, kept in the state so the owner can fill it in. */
private fun StubServer.seller(): JSONObject = state.optJSONObject("seller") ?: JSONObject().put("name", "Владелец платформы (реквизиты не заполнены)")
    .put("tin", "000000000").put("bank", "Банк не указан").put("mfo", "00000").put("account", "00000000000000000000").also { state.put("seller", it) }

/** Checks a purchase request: the tariff (UZ, payable in the app), months and the accepted offer; returns tariff, months and amount. */
private fun purchase(call: Call): Triple<JSONObject, Int, Long> {
    call.user
    val b = call.body
    if (!b.optBoolean("accept_offer")) throw Fail(422, "Примите условия оферты.")
    val t = tariff(b.optString("tariff_id"), country("UZ")) ?: throw Fail(404, "Тариф не найден.")
    if (t.getString("price_text").startsWith("от")) throw Fail(422, "Этот тариф подключается по договору.")
    val months = b.optInt("months", 1)
    if (months !in setOf(1, 12) || months == 12 && !t.getBoolean("monthly")) throw Fail(422, "Срок оплаты: 1 или 12 месяцев.")
    val amount = if (months == 12) Math.round(t.getInt("price") * 12 * (1 - DISCOUNT) / 100.0) * 100 else t.getInt("price").toLong()
    return Triple(t, months, amount)
}
