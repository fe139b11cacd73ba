package com.bririria.amethyst.commons.decentralizedLists.tiers

/** What "now" means for a place — open/closed against the schedule. */
sealed interface OpeningStatus {
    data class Open(val until: Int?) : OpeningStatus

    /**
     * Either the time or the day it next opens may be null.
     */
    data class Closed(val opensAt: Int?, val opensDay: Weekday?) : OpeningStatus
}
