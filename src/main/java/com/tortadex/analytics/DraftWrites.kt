/*
 * Shares one IO coroutine scope and one mutex; the SupervisorJob keeps one failed child from
 * cancelling the rest.
 */
package com.tortadex.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

internal object DraftWrites {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val lock = Mutex()
}
