/*
 * Asks PdfCache for the file cached under the client's identity and record, or null.
 */
package com.tortadex.analytics

import android.content.Context
import java.io.File
import org.json.JSONObject

internal fun openCachedPdf(context: Context, client: PlatformClient, record: JSONObject): File? = PdfCache(context).open(client.identity, record)
