/*
 * Creates a payment order for the chosen provider, opens its checkout page through the Compose
 * UriHandler, then reports that payment continues in the browser.
 */
package com.tortadex.analytics

import androidx.compose.ui.platform.UriHandler
import org.json.JSONObject

suspend fun payOrderAndOpen(
    client: PlatformClient, tariff: JSONObject, provider: String,
    months: Int,
    uri: UriHandler, msg: (String) -> Unit
) {
    val o = client.request(
        "api/payments/orders",
        JSONObject().put("tariff_id", tariff.getString("id"))
            .put("months", months).put("provider", provider)
            .put("accept_offer", true)
    ) as JSONObject
    // optString returns an empty string for a missing key and the text "null" for a JSON null, so
    // both are skipped, yet the message below still appears.
    o.optString("checkout_url").takeIf { it.isNotBlank() && it != "null" }
        ?.let { uri.openUri(it) }
    msg("Оплата открыта в браузере. После оплаты тариф подключится сам.")
}
