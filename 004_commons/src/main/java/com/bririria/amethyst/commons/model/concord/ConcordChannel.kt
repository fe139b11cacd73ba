/*
 * Shows one Concord channel as a Channel. Its name comes from the session's current community
 * state, and its route opens the channel by community and channel id.
 */
package com.bririria.amethyst.commons.model.concord

import com.bririria.amethyst.commons.model.Channel
import com.bririria.amethyst.commons.model.navigation.Route

/** The messages of one Concord channel that this device could open, gathered as a [Channel]. */
class ConcordChannel(
    val communityId: String,
    val channelId: String,
    private val session: ConcordCommunitySession,
) : Channel() {
    /**
     * If there is no state yet, no such channel, or the name is blank, the first 8 characters of
     * the channel id are shown.
     */
    override fun toBestDisplayName(): String =
        session.state.value
            ?.channels
            ?.get(channelId)
            ?.definition
            ?.name
            ?.ifBlank { null } ?: channelId.take(8)

    override fun profilePicture(): String? = null

    override fun route(): Route = Route.Concord(communityId, channelId)
}
