package com.bririria.amethyst.commons.ui.actions.mediaServers

/** Whether a worklist start actually launched, or was suppressed (no work / already running). */
sealed interface ImportStart {
    /**
     * Only a launched start carries a count; Busy and Empty carry none.
     */
    data class Started(
        val count: Int,
    ) : ImportStart

    data object Busy : ImportStart

    data object Empty : ImportStart
}
