package com.tortadex.analytics

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Счёт для юрлица. */
private suspend fun payInvoice(
    client: PlatformClient, tariff: JSONObject, onPaid: () -> Unit,
    months: MutableState<Int>,
    name: MutableState<String>, tin: MutableState<String>, email: MutableState<String>,
    invoice: MutableState<JSONObject?>
) {
    // Payer fields are sent exactly as entered, with no trimming.
    val o = client.request(
        "api/payments/invoices",
        JSONObject().put("tariff_id", tariff.getString("id")).put("months", months.value)
            .put("payer", JSONObject().put("name", name.value).put("tin", tin.value).put("email", email.value))
            .put("accept_offer", true)
    ) as JSONObject
    // onPaid fires once the invoice is stored. A missing "invoice" key throws first.
    invoice.value = o.getJSONObject("invoice")
    onPaid()
}
