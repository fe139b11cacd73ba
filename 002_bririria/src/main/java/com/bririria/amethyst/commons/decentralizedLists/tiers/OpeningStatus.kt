package com.bririria.amethyst.commons.decentralizedLists.tiers

/**
 * A place's state at an instant.
 */
sealed interface OpeningStatus {
    /** Open now; [until] is when it shuts, if known. */
    data class Open(
        val until: Int?,
    ) : OpeningStatus

    /** Closed now; when it next opens, and on [opensDay], if known. */
    data class Closed(
        val opensAt: Int?,
        val opensDay: Weekday?,
    ) : OpeningStatus
}
