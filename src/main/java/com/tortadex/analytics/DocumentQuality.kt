package com.tortadex.analytics

/**
 * total is nullable, unlike the other counts, so it may be absent.
 */
data class DocumentQuality(val total: Int?, val recorded: Int, val missing: Int, val duplicate: Int, val invalid: Int, val pages: List<QualityPage>)
