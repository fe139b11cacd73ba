/*
 * Adapts a NIP-17 conversation to the shared Channel model; its name and route come from the
 * participant key, and it has no picture.
 */
package com.bririria.amethyst.commons.model.nip17Dm

import androidx.compose.runtime.Stable
import com.bririria.amethyst.commons.model.Channel
import com.bririria.amethyst.commons.model.navigation.Route
import com.bririria.quartz.nip17Dm.base.ChatroomKey

/** A NIP-17 private conversation of the logged-in user with [key]'s users: the messages opened from their gift wraps. */
@Stable
class Chatroom(
    val key: ChatroomKey,
) : Channel() {
    /**
     * Each key is cut to its first 8 hex characters, and the pieces are joined with ", ".
     */
    override fun toBestDisplayName(): String = key.users.joinToString { it.take(8) }

    override fun profilePicture(): String? = null

    /**
     * Lists the key's users; for a notes-to-self room this is the account alone.
     */
    override fun route(): Route = Route.Room(key.users.toList())
}
