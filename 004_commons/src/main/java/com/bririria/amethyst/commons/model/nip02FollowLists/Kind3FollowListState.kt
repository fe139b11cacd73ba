/*
 * Keeps a live view of the account's contact list (kind 3) from the cache as a set of followed
 * keys. It also builds the event templates that follow or unfollow someone from the event it holds
 * at that moment. The flow rebuilds the set each time the note's metadata state changes. follow
 * and unfollow read followListEvent when called and only return templates, leaving signing and
 * publishing to the caller.
 */
package com.bririria.amethyst.commons.model.nip02FollowLists

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.EventCache
import com.bririria.amethyst.commons.model.topNavFeeds.IFeedTopNavFilter
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip01Core.signers.EventTemplate
import com.bririria.quartz.nip01Core.tags.people.PTag
import com.bririria.quartz.nip02FollowList.ContactListEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The account's follow list (kind 3), watched live from the cache. */
class Kind3FollowListState(
    pubKey: HexKey,
    cache: EventCache,
    scope: CoroutineScope,
) {
    /** Who the account follows. */
    class Kind3Follows(
        val authors: Set<HexKey>,
    ) : IFeedTopNavFilter {
        /**
         * The membership test that feeds use to keep only followed authors.
         */
        override fun matchAuthor(pubkey: HexKey): Boolean = pubkey in authors
    }

    /**
     * The note is created empty in the cache when absent, so it exists before the event loads and
     * later arrivals land on this same note; the d-tag is empty, as for a replaceable event.
     */
    val followListNote: AddressableNote = cache.getOrCreateAddressableNote(Address(ContactListEvent.KIND, pubKey, ""))

    val followListEvent: ContactListEvent? get() = followListNote.event as? ContactListEvent

    /**
     * Started eagerly and seeded from the current event, so flow.value is right from construction
     * and isFollowing works before anyone collects.
     */
    val flow: StateFlow<Kind3Follows> =
        followListNote.flow().metadata.stateFlow
            .map { follows(it.note.event as? ContactListEvent) }
            .stateIn(scope, SharingStarted.Eagerly, follows(followListEvent))

    /**
     * No event yet gives an empty set rather than null.
     */
    private fun follows(event: ContactListEvent?) = Kind3Follows(event?.verifiedFollowKeySet().orEmpty())

    fun isFollowing(pubKey: HexKey): Boolean = pubKey in flow.value.authors

    /** The list with [pubKey] added; a first list when the account has none yet. */
    fun follow(
        pubKey: HexKey,
        relayHint: NormalizedRelayUrl?,
    ): EventTemplate<ContactListEvent> =
        followListEvent?.let { ContactListEvent.followUser(it, pubKey, relayHint) }
            ?: ContactListEvent.createFromScratch(listOf(PTag(pubKey, relayHint)))

    /** The list without [pubKey], or null when there is no list to change. */
    fun unfollow(pubKey: HexKey): EventTemplate<ContactListEvent>? = followListEvent?.let { ContactListEvent.unfollowUser(it, pubKey) }
}
