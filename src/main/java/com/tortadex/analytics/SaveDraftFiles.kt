/*
 * Copies each picked URI to a draft file via DraftFiles.save, one result per URI, in input order.
 */
package com.tortadex.analytics

import android.content.Context
import android.net.Uri

internal class SaveDraftFiles(
    private val uris: List<Uri>,
    private val context: Context
) {
    fun save(): List<DraftFile> {
        return uris.map { DraftFiles.save(context, it) }
    }
}
