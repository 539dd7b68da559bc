/*
 * Asks the platform to issue a legal-entity invoice for the tariff and term, passes the returned
 * invoice to the caller, then calls onPaid.
 */
package com.tortadex.analytics

import org.json.JSONObject

/** Счёт для юрлица. */
suspend fun payInvoice(
    client: PlatformClient, tariff: JSONObject, onPaid: () -> Unit,
    months: Int,
    name: String, tin: String, email: String,
    invoice: (JSONObject) -> Unit
) {
    val o = client.request(
        "api/payments/invoices",
        JSONObject().put("tariff_id", tariff.getString("id")).put("months", months)
            .put("payer", JSONObject().put("name", name).put("tin", tin).put("email", email))
            .put("accept_offer", true)
    ) as JSONObject
    // getJSONObject throws if the reply has no invoice object, so onPaid runs only after the
    // invoice callback and without any payment check.
    invoice(o.getJSONObject("invoice"))
    onPaid()
}
