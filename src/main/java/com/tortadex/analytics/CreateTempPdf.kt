/*
 * Creates an empty, uniquely named temporary file in the app's cache directory.
 */
package com.tortadex.analytics

import android.content.Context
import java.io.File

internal fun createTempPdf(context: Context): File = File.createTempFile("report-download-", ".tmp", context.cacheDir)
