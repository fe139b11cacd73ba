package com.bririria.amethyst.commons.cyberspace

import androidx.compose.runtime.Immutable
import com.bririria.quartz.cyberspace.CyberspaceBagContents

@Immutable
sealed class BagSweepState {
    data object Measuring : BagSweepState()

    /**
     * Progress: examined counts the candidates tried so far, out of candidates in total.
     */
    data class Running(
        val examined: Long,
        val candidates: Long,
    ) : BagSweepState()

    /**
     * Contents may be null even when the bag was opened, so readers must handle that case.
     */
    data class Opened(val contents: CyberspaceBagContents?) : BagSweepState()

    /**
     * The sweep ended without opening the bag.
     */
    data class NotFound(val examined: Long) : BagSweepState()

    /** Refused before it started, because it would not have finished. */
    data class OutOfReach(val estimateMillis: Long, val millisPerCandidate: Long) : BagSweepState()
}
