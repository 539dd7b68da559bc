/*
 * Shows the user's current plan, their invoices and the tariff catalogue for a chosen country, and
 * lets them pay for a tariff. TariffScreen loads three server responses into local state: plan,
 * payment status and invoices. It then loads a country's offer whenever a country chip is tapped.
 * MyPlan, MyInvoices and TariffCard only render the JSON they are given. PayRow handles checkout
 * and invoice requests, and through the onPaid callback it bumps the reload counter so
 * TariffScreen fetches everything again. All data stays as org.json objects, read with opt*
 * defaults or get* calls that throw on missing keys.
 */
package com.tortadex.analytics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// ── Tariffs ──────────────────────────────────────────────────────────────────

private fun ruDate(iso: String): String =
    iso.take(10).split("-").reversed().joinToString(".")

@Composable
fun TariffScreen(client: PlatformClient) {
    // Plan response, which holds "status", an optional "plan" and a default "offer" for the user's
    // own country.
    var me by remember { mutableStateOf<JSONObject?>(null) }
    var offer by remember { mutableStateOf<JSONObject?>(null) }
    // Null until the user taps a country chip; while null, the offer comes from the plan response
    // instead of the tariffs endpoint.
    var country by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf("") }
    var pay by remember { mutableStateOf<JSONObject?>(null) }       // UZ acceptance
    var invoices by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // A counter whose only job is to key the first effect; incrementing it reruns all three loads.
    var reload by remember { mutableStateOf(0) }

    // Runs once on first composition and again on every reload bump; the three requests run in
    // sequence, so a failure stops the ones after it.
    LaunchedEffect(reload) {
        try {
            val m = client.request("api/auth/plan") as JSONObject
            me = m
            // "Мой тариф" shows the user's own geography by default; an explicit
            // tap on the country chips overrides it.
            if (country == null) offer = m.getJSONObject("offer")
            pay = client.request("api/payments/status") as JSONObject
            val inv = client.request("api/payments/invoices") as JSONObject
            // A missing "invoices" array becomes an empty list, which hides the invoices card.
            invoices = (inv.optJSONArray("invoices") ?: JSONArray()).objects()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled effect is not shown as a load error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не удалось загрузить тарифы"
        }
    }
    // Keyed on the selected country; the initial null value returns at once, so no tariffs request
    // is made until a chip is tapped.
    LaunchedEffect(country) {
        val c = country ?: return@LaunchedEffect
        try { offer = client.request("api/tariffs/$c") as JSONObject }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { error = e.message ?: "" }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PageHeading("Тариф", "Что входит, за что и сколько вы платите — в валюте вашей страны.")
        if (error.isNotBlank()) NoticeZ(error, warn = true)
        // The progress bar shows only while the plan is still null and no error has been set.
        if (me == null && error.isBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())

        me?.let { MyPlan(it) }
        if (invoices.isNotEmpty()) MyInvoices(invoices)

        offer?.let { o ->
            // Payment acceptance notes apply only to UZ.
            if (o.optString("country") == "UZ") pay?.let { p ->
                if (!p.isNull("note")) NoticeZ(p.optString("note"))
            }
            SectionTitle("Все тарифы", o.optString("country_name"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (c in (o.optJSONArray("countries") ?: JSONArray()).objects()) {
                    val code = c.optString("code")
                    // A chip is selected when its code matches the offer currently shown, not the
                    // state variable; tapping sets country and triggers the tariffs effect.
                    FilterChipZ(c.optString("name"), code == o.optString("country")) { country = c.optString("code") }
                }
            }
            // The isNull check is needed because optString on a JSON null returns the text "null",
            // which is not blank.
            if (o.optString("note").isNotBlank() && !o.isNull("note")) NoticeZ(o.optString("note"))
            for (t in (o.optJSONArray("tariffs") ?: JSONArray()).objects()) {
                // Only UZ tariffs get a payment status, so every other country's cards show no
                // payment row.
                val acceptance = if (o.optString("country") == "UZ") pay else null
                // The callback bumps reload, so a payment refreshes plan, status and invoices.
                TariffCard(t, o.optDouble("annual_discount", 0.0), acceptance, client) { reload += 1 }
            }
            // getJSONObject throws if the offer has no "extra_case", and that exception is not
            // caught here.
            Text(
                "Дело сверх лимита подписки — ${o.getJSONObject("extra_case").optString("price_text")} за дело." +
                    " ${o.optString("payment")}",
                color = Z.muted, fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun MyPlan(me: JSONObject) {
    ZCard(Modifier.fillMaxWidth(), background = Z.hero, border = Z.heroBorder) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Eyebrow("Мой тариф")
            // The status decides the layout; any value other than none, test or owner is treated
            // as an active plan and requires "plan" and "plan.tariff" to be present.
            when (me.optString("status")) {
                "none" -> Text(
                    "Тариф не подключён. Выберите подходящий ниже — ${me.getJSONObject("offer").optString("payment")}",
                    fontSize = 14.sp, lineHeight = 20.sp,
                )
                "test" -> {
                    Text("Тестовый доступ", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Бесплатно, до ${ruDate(me.optString("access_until"))}. После этой даты вход закроется;" +
                            " чтобы продолжить, выберите тариф ниже и напишите администратору.",
                        fontSize = 14.sp, lineHeight = 20.sp,
                    )
                    Text("Дел создано: ${me.optInt("cases_total")}", color = Z.muted, fontSize = 13.sp)
                }
                "owner" -> Text(
                    "Вы — владелец платформы: тариф не требуется.", fontSize = 14.sp,
                )
                else -> {
                    val plan = me.getJSONObject("plan")
                    val t = plan.getJSONObject("tariff")
                    Text(t.optString("name"), style = MaterialTheme.typography.titleLarge)
                    Row(
                        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        StatTile(t.optString("price_text"), t.optString("period"), Modifier.weight(1.3f), 17)
                        // A JSON-null limit means no cap, so a plan with 3 used and a null limit
                        // shows "3 / ∞".
                        StatTile(
                            "${plan.optInt("used")} / ${if (plan.isNull("limit")) "∞" else plan.optInt("limit").toString()}",
                            if (t.optBoolean("monthly")) "Дел в периоде" else "Дел по тарифу",
                            Modifier.weight(1f),
                            17,
                        )
                    }
                    Text("За что вы платите: " + t.optString("includes"), fontSize = 14.sp, lineHeight = 20.sp)
                    Text("Лимиты: " + t.optString("limits"), color = Z.muted, fontSize = 13.sp)
                    // Monthly tariffs show the current period start; other tariffs show when the
                    // plan was connected.
                    val started = if (t.optBoolean("monthly")) "Период с ${reviewTime(plan.optString("period_start"))}"
                                  else "Подключён ${reviewTime(plan.optString("started"))}"
                    // The paid-until part is added only when the value is present and non-empty;
                    // the other parts are joined with " · " separators.
                    val paidUntil = if (!plan.isNull("paid_until") && plan.optString("paid_until").isNotBlank())
                                    " · оплачено по ${ruDate(plan.optString("paid_until"))}" else ""
                    val extra = if (!plan.isNull("extra_price_text"))
                                " · дело сверх лимита — ${plan.optString("extra_price_text")}" else ""
                    Text(started + paidUntil + extra, color = Z.muted, fontSize = 13.sp)
                    // The overage warning appears only when the over count is positive.
                    if (plan.optInt("over") > 0) NoticeZ(
                        "Сверх лимита: ${plan.optInt("over")} — к оплате ${plan.optString("over_cost_text")}",
                        warn = true,
                    )
                    if (plan.optString("note").isNotBlank() && !plan.isNull("note"))
                        Text("Основание: " + plan.optString("note"), color = Z.muted2, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun TariffCard(
    t: JSONObject, discount: Double, pay: JSONObject?, client: PlatformClient, onPaid: () -> Unit,
) {
    // Keyed by tariff id, so the expanded state resets when a different tariff takes this slot.
    var open by remember(t.optString("id")) { mutableStateOf(false) }
    ZCard(
        Modifier.fillMaxWidth(),
        accent = if (t.optString("id") == "case") Z.blueLight else null,
    ) {
        Column(Modifier.padding(start = 18.dp, top = 16.dp, end = 16.dp, bottom = 16.dp),
               verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Eyebrow(t.optString("audience"), color = Z.tag)
            Text(t.optString("name"), style = MaterialTheme.typography.titleLarge)
            Text(
                t.optString("price_text") + "  ·  " + t.optString("period").replace(", от", ""),
                fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            )
            if (!t.isNull("annual_text"))
                Text(
                    "При оплате за год — ${t.optString("annual_text")} (скидка ${(discount * 100).toInt()}%)",
                    color = Z.muted, fontSize = 13.sp,
                )
            // Tariffs missing the "available" flag count as available.
            if (!t.optBoolean("available", true))
                NoticeZ("Скоро. " + t.optString("soon"))
            Text("Лимиты: " + t.optString("limits"), color = Z.muted, fontSize = 13.sp)
            Text(t.optString("includes"), fontSize = 14.sp, lineHeight = 20.sp)
            TextButton(onClick = { open = !open }) { Text(if (open) "Скрыть, что входит" else "Что входит") }
            if (open) {
                for (f in (t.optJSONArray("features") ?: JSONArray()).objects()) {
                    val value = f.optString("value")
                    Text(
                        "• " + f.optString("name") + if (value == "✓") "" else " — $value",
                        color = Z.muted, fontSize = 13.sp,
                    )
                }
            }
            // The payment row needs a payment status (UZ only), an available tariff and a positive
            // price; prices whose text starts with "от" are also excluded.
            if (pay != null && t.optBoolean("available", true) && t.optInt("price") > 0) {
                // Prices starting with "от" are not paid in the app.
                if (!t.optString("price_text").startsWith("от")) PayRow(t, pay, client, onPaid)
            }
        }
    }
}

@Composable
private fun MyInvoices(list: List<JSONObject>) {
    ZCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Мои счета", style = MaterialTheme.typography.titleMedium)
            for (o in list) Text(
                "№ " + o.optString("number") + " · " + o.optString("tariff") +
                    " · " + o.optString("amount_text") + " · " + o.optString("status_text"),
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun PayRow(
    t: JSONObject, pay: JSONObject, client: PlatformClient, onPaid: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uri = LocalUriHandler.current
    var months by remember { mutableStateOf(1) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // Invoice (bank transfer) fields
    var invoiceOpen by remember { mutableStateOf(false) }
    var invoice by remember { mutableStateOf<JSONObject?>(null) }
    var name by remember { mutableStateOf("") }
    var tin by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var offerAccepted by remember { mutableStateOf(false) }   // public offer terms accepted

    // Sets busy and clears the message before launching, so all buttons gated on busy are disabled
    // until the work ends. The finally block re-enables them on both success and failure, and any
    // error text goes into msg.
    fun act(work: suspend () -> Unit) {
        busy = true; msg = ""
        scope.launch {
            // Cancellation is rethrown so leaving the composition is not reported as a failure.
            try { work() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { msg = e.message ?: "Не получилось" }
            finally { busy = false }
        }
    }

    HorizontalDivider(color = Z.line)
    // The 1/12-month choice appears only for monthly tariffs that also have an annual price.
    if (t.optBoolean("monthly") && !t.isNull("annual_text")) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChipZ("1 месяц — ${t.optString("price_text")}", months == 1) { months = 1 }
            FilterChipZ("12 месяцев — ${t.optString("annual_text")}", months == 12) { months = 12 }
        }
    }
    // Consent to the public oferta is a precondition of any payment.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Every payment button and the invoice submit button stay disabled until this box is
        // checked.
        Checkbox(offerAccepted, { offerAccepted = it })
        Text(
            "Принимаю условия публичной оферты (Ещё → Документы и согласия)",
            fontSize = 13.sp,
        )
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One checkout button per provider reported by the server.
        val providerArray = pay.optJSONArray("providers") ?: JSONArray()
        // Provider entries are read as strings by index; a missing array yields no checkout
        // buttons.
        val providers = (0 until providerArray.length()).map { providerArray.optString(it) }
        for (p in providers) {
            // Each provider id gets its own button, and the month count is passed only for monthly
            // tariffs, otherwise 1.
            Button(
                onClick = { act { payOrderAndOpen(client, t, p, if (t.optBoolean("monthly")) months else 1, uri) { msg = it } } },
                enabled = !busy && offerAccepted,
            ) { Text(if (p == "payme") "Оплатить Payme" else "Оплатить Click") }
        }
        // Test payment is offered only when the provider list is empty and the status reports
        // test_mode.
        if (providers.isEmpty() && pay.optBoolean("test_mode")) {
            // Test payment, offered only when no provider is available and the server is in test mode.
            OutlinedButton(
                onClick = { act {
                    payTestOrder(client, t, onPaid, if (t.optBoolean("monthly")) months else 1) { msg = it }
                } },
                enabled = !busy && offerAccepted,
            ) { Text("Тестовая оплата") }
        }
        // Opening the invoice form is gated only on busy, not on the offer checkbox.
        OutlinedButton({ invoiceOpen = !invoiceOpen }, enabled = !busy) { Text("Счёт") }
    }
    // The form hides once an invoice has come back, leaving only its details on screen.
    if (invoiceOpen && invoice == null) {
        OutlinedTextField(
            name, { name = it.take(300) }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true,
        )
        // The input keeps digits only and caps them at 20, so pasted spaces or dashes are dropped.
        OutlinedTextField(
            tin, { tin = it.filter(Char::isDigit).take(20) }, Modifier.fillMaxWidth(), label = { Text("ИНН") },
            singleLine = true,
        )
        // Email is trimmed on every edit and capped at 254 characters.
        OutlinedTextField(
            email, { email = it.trim().take(254) }, Modifier.fillMaxWidth(), label = { Text("Email") },
            singleLine = true,
        )
        // Submitting needs the offer accepted, a name of at least two characters and an email
        // containing '@'.
        Button(
            onClick = { act {
                // The returned invoice is stored in state, which swaps the form for the payment
                // details below.
                payInvoice(
                    client, t, onPaid, if (t.optBoolean("monthly")) months else 1, name, tin, email,
                ) { invoice = it }
            } },
            enabled = !busy && offerAccepted && name.length >= 2 && email.contains('@'),
        ) { Text("Счёт") }
    }
    invoice?.let { inv ->
        val co = inv.getJSONObject("company")
        // The due date gets the same conversion as ruDate: the first ten characters, yyyy-MM-dd,
        // become dd.MM.yyyy.
        NoticeZ(
            "Счёт № ${inv.optString("number")} на ${inv.optString("amount_text")} выставлен." +
                " Оплатите переводом до ${inv.optString("due").take(10).split("-").reversed().joinToString(".")}" +
                " — после поступления тариф подключится сам."
        )
        // Makes the bank details selectable so they can be copied into a transfer.
        SelectionContainer {
            Text(
                "${co.optString("name")}\nИНН ${co.optString("tin")}\nБанк: ${co.optString("bank")}\n" +
                    "МФО ${co.optString("mfo")} · р/с ${co.optString("account")}\n\n" +
                    "Назначение платежа: ${inv.optString("purpose")}",
                fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
    // Shows the last error from act, or any text the payment callbacks report.
    if (msg.isNotBlank()) Text(msg, color = Z.muted, fontSize = 13.sp)
}
