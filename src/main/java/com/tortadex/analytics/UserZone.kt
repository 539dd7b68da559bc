package com.tortadex.analytics

import java.time.ZoneId

/**
 * Часовая зона владельца аккаунта.
 */
object UserZone {
    /**
     * Volatile, so a zone set on one thread is seen by the others. Null until assigned.
     */
    @Volatile
    var zone: ZoneId? = null
}
