package com.bririria.amethyst.commons.viewmodels

import androidx.compose.runtime.Immutable
import com.bririria.amethyst.commons.model.trustedAssertions.TrustProviderRow

/**
 * State of the "copy third-party WoT results" flow. `Idle` until the first
 * run, after which the latest run's result (or failure) is kept so the UI
 * can render it.
 */
@Immutable
sealed interface WebOfTrustCopy {
    /** The viewer has not run the copy yet. */
    data object Idle : WebOfTrustCopy

    /**
     * The copy finished. [rows] is the mapped assertion set and [pubkey] is the
     * key it belongs to.
     */
    data class Copied(
        val pubkey: String,
        val rows: List<TrustProviderRow>,
    ) : WebOfTrustCopy

    /** The copy could not run; [reason] tells why. */
    data class Failed(
        val reason: Reason,
    ) : WebOfTrustCopy {
        /**
         * Closed set of failure kinds. Unlike the setup flow's nullable reason, a copy failure
         * always carries one, so screens can branch on it with an exhaustive `when`.
         */
        enum class Reason { UNKNOWN_USER, NO_LIST, NO_RANK }
    }

    /** A copy run is in progress. */
    data object Loading : WebOfTrustCopy
}
