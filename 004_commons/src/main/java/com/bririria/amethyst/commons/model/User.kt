/*
 * A User is the cache's record of one public key. It keeps only the newest profile, follow list
 * and relay list by createdAt, the profile info parsed from it, and the relays the user was seen
 * on, ordered by recency. Each update method refuses events that are not strictly newer. When it
 * takes one, it bumps the matching flow in a UserFlowSet that flow() makes on demand and clearFlow
 * drops when unobserved. Display helpers fall back from profile data to the shortened npub, and
 * relay hints fall back from the NIP-65 list to seen relays.
 */
package com.bririria.amethyst.commons.model

import androidx.compose.runtime.Stable
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.metadata.MetadataEvent
import com.bririria.quartz.nip01Core.metadata.UserMetadata
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip02FollowList.ContactListEvent
import com.bririria.quartz.nip19Bech32.entities.NPub
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A Nostr user as the cache knows them: their latest profile (kind 0), follow list (kind 3) and
 * relay list (kind 10002), and the relays their events were seen on.
 */
@Stable
class User(
    val pubkeyHex: HexKey,
) {
    /** The newest profile event seen for this user. */
    var latestMetadata: MetadataEvent? = null
        /**
         * Set only by updateMetadata, together with info.
         */
        private set

    /** The profile read from [latestMetadata]. */
    var info: UserMetadata? = null
        private set

    var latestContactList: ContactListEvent? = null
        private set

    var latestRelayList: AdvertisedRelayListEvent? = null
        private set

    /** Relays this user's events came from, most recent last. */
    private val seenOn = LinkedHashSet<NormalizedRelayUrl>()

    /**
     * Null until flow() is called, so updates made before then notify nobody.
     */
    private var flowSet: UserFlowSet? = null

    fun pubkeyNpub(): String = NPub.create(pubkeyHex)

    /** The npub shortened for display: `npub1abcd…wxyz`. */
    fun pubkeyDisplayHex(): String = pubkeyNpub().let { it.take(10) + "…" + it.takeLast(4) }

    /** The profile's name, else the shortened npub. */
    fun toBestDisplayName(): String = info?.bestName() ?: pubkeyDisplayHex()

    /**
     * Null when no profile is loaded or the profile has no picture.
     */
    fun profilePicture(): String? = info?.picture

    fun nip05(): String? = info?.nip05

    fun lnAddress(): String? = info?.lnAddress()

    /** The relays this user publishes to (NIP-65 write relays). */
    fun outboxRelays(): List<NormalizedRelayUrl> = latestRelayList?.writeRelays().orEmpty()

    /** The relays this user reads from (NIP-65 read relays). */
    fun inboxRelays(): List<NormalizedRelayUrl> = latestRelayList?.readRelays().orEmpty()

    /** Where to find this user: their first outbox relay, else the last relay they were seen on. */
    fun bestRelayHint(): NormalizedRelayUrl? = outboxRelays().firstOrNull() ?: synchronized(seenOn) { seenOn.lastOrNull() }

    fun addRelaySeenOn(relay: NormalizedRelayUrl) {
        synchronized(seenOn) {
            // Removing the relay first moves one seen again to the end, so the last entry is
            // always the most recent. For example, seeing A, then B, then A gives B, A.
            seenOn.remove(relay)
            seenOn.add(relay)
        }
    }

    /** Takes [event] as this user's profile when it is newer than the one held; true if taken. */
    fun updateMetadata(event: MetadataEvent): Boolean {
        val current = latestMetadata
        // Only strictly newer events are taken. One with the same createdAt as the held profile is
        // refused, so the first one seen wins a tie.
        if (current != null && current.createdAt >= event.createdAt) return false
        latestMetadata = event
        // info is read from the event once, here, when the event is taken.
        info = event.contactMetaData()
        flowSet?.metadata?.invalidateData()
        return true
    }

    fun updateContactList(event: ContactListEvent): Boolean {
        val current = latestContactList
        // Same newest-only rule as updateMetadata. A list that is taken bumps the follows flow.
        if (current != null && current.createdAt >= event.createdAt) return false
        latestContactList = event
        flowSet?.follows?.invalidateData()
        return true
    }

    fun updateRelayList(event: AdvertisedRelayListEvent): Boolean {
        val current = latestRelayList
        // Same newest-only rule. A list that is taken bumps the relays flow, since outboxRelays
        // and inboxRelays read from this list.
        if (current != null && current.createdAt >= event.createdAt) return false
        latestRelayList = event
        flowSet?.relays?.invalidateData()
        return true
    }

    /** The flows observers of this user collect; made on first use. */
    @Synchronized
    fun flow(): UserFlowSet = flowSet ?: UserFlowSet(this).also { flowSet = it }

    /** Drops the flows once nothing collects them. */
    @Synchronized
    fun clearFlow() {
        // The set is kept while any of its three flows is collected. A later flow() builds a new
        // set.
        if (flowSet?.isInUse() == false) flowSet = null
    }

    override fun toString(): String = "User($pubkeyHex)"
}

/** One observation of a [User]: a new instance on every change, so state flows emit it. */
@Stable
class UserState(
    val user: User,
)

/** A state flow of [UserState] that emits again when [invalidateData] is called. */
class UserBundledRefresherFlow(
    private val user: User,
) {
    private val state = MutableStateFlow(UserState(user))
    val stateFlow: StateFlow<UserState> = state

    fun invalidateData() {
        // UserState has no equals of its own, so every call emits.
        state.value = UserState(user)
    }

    fun hasObservers() = state.subscriptionCount.value > 0
}

class UserFlowSet(
    user: User,
) {
    val metadata = UserBundledRefresherFlow(user)
    val follows = UserBundledRefresherFlow(user)
    val relays = UserBundledRefresherFlow(user)

    /**
     * clearFlow relies on this check to decide whether to drop the set.
     */
    fun isInUse() = metadata.hasObservers() || follows.hasObservers() || relays.hasObservers()
}
