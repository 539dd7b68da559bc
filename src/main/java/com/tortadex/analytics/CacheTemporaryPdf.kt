/*
 * Saves a downloaded temporary PDF into PdfCache under the client's identity, with its record.
 */
package com.tortadex.analytics

import android.content.Context
import java.io.File
import org.json.JSONObject

internal fun cacheTemporaryPdf(context: Context, client: PlatformClient, temporary: File, record: JSONObject) { PdfCache(context).save(client.identity, temporary, record) }
