package com.tortadex.analytics

/**
 * Every field is a required non-null Int, unlike DocumentQuality.total.
 */
data class DossierChecks(val cases: Int, val stale: Int, val unresolved: Int, val facts: Int, val integrityProblems: Int, val integrityUnknown: Int)
