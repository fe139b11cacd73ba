/*
 * Wraps a NIP-28 channel as a Channel whose name is a short id and whose route opens its chat
 * screen.
 */
package com.bririria.amethyst.commons.model.nip28PublicChats

import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.Channel
import com.bririria.amethyst.commons.model.navigation.Route

/** A NIP-28 public chat channel, known by the id of its creation event. */
@Stable
class PublicChatChannel(
    val id: String,
) : Channel() {
    /**
     * No metadata is held here, so the name is the first 8 characters of the creation event id.
     */
    override fun toBestDisplayName(): String = id.take(8)

    override fun profilePicture(): String? = null

    override fun route(): Route = Route.PublicChatChannel(id)
}
