/*
 * The outcome of looking up an invite link's bundle, together with the bundle's own fields. Live
 * carries the opened bundle. The other cases carry nothing but the reason the link can't be used.
 */
package com.bririria.quartz.concord.cord05Invites

import kotlinx.serialization.Serializable

/** What the relays hold for an invite link: its newest bundle, live, or why it can't be used. */
sealed class InviteBundleStatus {
    /**
     * The only case that carries a bundle the caller can act on.
     */
    class Live(
        val invite: ConcordInviteBundle,
    ) : InviteBundleStatus()

    /**
     * The newest bundle ends the link.
     */
    object Revoked : InviteBundleStatus()

    /**
     * The bundle's expiry has passed.
     */
    object Expired : InviteBundleStatus()

    object Incompatible : InviteBundleStatus()

    /** No bundle of the link's signer opens with the link's token. */
    object Missing : InviteBundleStatus()
}

/**
 * What an invite link's bundle carries: the community [communityId], its [root] and [rootEpoch],
 * the owner ([controlPk]), [relays] and [name]; [revoked] marks a bundle that ends the link,
 * [expiresAt] (0 for never) one that ends by itself.
 */
@Serializable
data class ConcordInviteBundle(
    val version: Int = VERSION,
    val communityId: String = "",
    val root: String = "",
    val rootEpoch: Int = 0,
    val controlPk: String = "",
    val relays: List<String> = emptyList(),
    val name: String = "",
    val expiresAt: Long = 0,
    val revoked: Boolean = false,
) {
    companion object {
        /**
         * Used as the default of version, so a bundle built without one, or decoded from JSON that
         * lacks the field, reads as 1.
         */
        const val VERSION = 1
    }
}
