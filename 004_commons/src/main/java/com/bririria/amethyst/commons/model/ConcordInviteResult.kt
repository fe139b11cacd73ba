/*
 * Outcomes of redeeming an invite link. Only Joined carries data, the id of the community joined.
 * Every failure or busy case is a stateless singleton, so callers tell them apart with when and is
 * checks.
 */
package com.bririria.amethyst.commons.model

/** How redeeming an invite link ended. */
sealed class ConcordInviteResult {
    class Joined(
        val communityId: String,
    ) : ConcordInviteResult()

    object InvalidLink : ConcordInviteResult()

    object Incompatible : ConcordInviteResult()

    object Revoked : ConcordInviteResult()

    object Banned : ConcordInviteResult()

    object Expired : ConcordInviteResult()

    /** No relay of the link answered in full. */
    object NotReachable : ConcordInviteResult()

    /** The bundle opened but the community list could not be saved. */
    object NotSaved : ConcordInviteResult()

    /** The same link is being redeemed already. */
    object InProgress : ConcordInviteResult()
}
