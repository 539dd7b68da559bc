/*
 * Runs a two-step test payment: creates an order, reads its id from the reply, confirms it, then
 * reports success and calls onPaid.
 */
package com.tortadex.analytics

import org.json.JSONObject

// Тестовая оплата: создаёт заказ с провайдером "test" и подтверждает его через /test-confirm.
suspend fun payTestOrder(
    client: PlatformClient, tariff: JSONObject, onPaid: () -> Unit,
    months: Int,
    msg: (String) -> Unit
) {
    val created = client.request(
        "api/payments/orders",
        JSONObject().put("tariff_id", tariff.getString("id"))
            .put("months", months).put("provider", "test")
            .put("accept_offer", true)
    ) as JSONObject
    // The id sits inside the nested order object; getJSONObject and getString throw if either is
    // missing, so confirmation is never sent without an id.
    val orderId = created.getJSONObject("order").getString("id")
    // The confirm reply is ignored; the message and onPaid run only if this request returns
    // without throwing.
    client.request("api/payments/orders/$orderId/test-confirm", JSONObject())
    msg("Тестовая оплата проведена, тариф подключён.")
    onPaid()
}
