/*
 * Gives readers of the cache one contract for looking up and creating users and notes, checking
 * deletions, and feeding in events. Its live stream reports what consumption changes. LocalCache
 * is the implementation shown here.
 */
package com.bririria.amethyst.commons.model.cache

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.Note
import com.bririria.amethyst.commons.model.User
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** What readers of the event cache need: users, notes and addressable notes, and the live stream. */
interface EventCache {
    val live: LiveEventStream

    /**
     * The IfExists look-ups return null without creating anything. The getOrCreate ones always
     * return an instance, creating an empty one that a later event can fill.
     */
    fun getUserIfExists(pubkeyHex: HexKey): User?

    fun getOrCreateUser(pubkeyHex: HexKey): User

    fun getNoteIfExists(idHex: HexKey): Note?

    fun getOrCreateNote(idHex: HexKey): Note

    fun getAddressableNoteIfExists(address: Address): AddressableNote?

    fun getOrCreateAddressableNote(address: Address): AddressableNote

    /** True if a deletion request from its author removed the event. */
    fun hasBeenDeleted(event: Event): Boolean

    /** True if a deletion request from its author removed the address. */
    fun hasBeenDeleted(address: Address): Boolean

    /**
     * Takes [event], seen on [relay], into the cache; checks its id and signature unless
     * [wasVerified]. True if the event was new to the cache.
     */
    fun justConsume(
        event: Event,
        relay: NormalizedRelayUrl?,
        wasVerified: Boolean,
    ): Boolean
}
