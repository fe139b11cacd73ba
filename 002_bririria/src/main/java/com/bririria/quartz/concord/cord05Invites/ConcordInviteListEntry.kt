package com.bririria.quartz.concord.cord05Invites

import kotlinx.serialization.Serializable

/**
 * An invite link the user minted for community [communityId]: the secret [token] in its fragment
 * and the secret key of the link's own signer ([signerSk], hex), which alone can refresh or revoke
 * the bundle the link points at; [link] is the text handed out.
 */
@Serializable
data class ConcordInviteListEntry(
    val communityId: String,
    val token: String,
    val signerSk: String,
    val link: String,
    val createdAt: Long,
)
