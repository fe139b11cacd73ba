/*
 * Holds one account's login keys and starting relays, plus per-account view choices that live in
 * state flows: the home and chess follow-list filters and the set of dismissed group invites. The
 * filters are written only through their change methods and read through read-only StateFlow
 * views, so collectors see each change. resetFeedFiltersPointingTo puts both filters back to Mine
 * when a people list disappears. The upload server is not stored: it is read again on each access
 * from the cached Blossom server list of this account's public key.
 */
package com.bririria.amethyst.commons.model

import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.core.toHexKey
import com.bririria.quartz.nip01Core.crypto.KeyPair
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.amethyst.commons.model.topNavFeeds.TopFilter
import com.bririria.amethyst.commons.model.cache.LocalCache
import com.bririria.quartz.nipB7Blossom.BlossomServersEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * How one account logs in and where it starts: its key pair (without a private key the login is
 * read-only, unless [bunkerUri] names a NIP-46 remote signer that signs for it) and the relays
 * it uses until it publishes its own relay list.
 */
class AccountSettings(
    val keyPair: KeyPair,
    val defaultRelays: Set<NormalizedRelayUrl> = emptySet(),
    /** A login that is not saved: it ends with the program. */
    val transientAccount: Boolean = false,
    /** The remote signer's `bunker://` address (without its secret), for NIP-46 logins. */
    val bunkerUri: String? = null,
    /** The private key this program signs its NIP-46 requests with, for NIP-46 logins. */
    val transportKey: KeyPair? = null,
) {
    /**
     * Recomputed from the key pair on every read, so it always matches keyPair.
     */
    val pubKeyHex: HexKey get() = keyPair.pubKey.toHexKey()

    /**
     * An account can sign when it holds a private key or a remote signer address. A bunkerUri
     * alone is enough, even with no private key.
     */
    fun isWriteable(): Boolean = keyPair.privKey != null || bunkerUri != null

    /**
     * Starts at TopFilter.Mine and is changed only through changeDefaultChessFollowList.
     */
    private val chessFollowList = MutableStateFlow<TopFilter>(TopFilter.Mine)

    /** The follow list the chess lobby shows the games of. */
    val defaultChessFollowList: StateFlow<TopFilter> = chessFollowList

    /**
     * Setting a value equal to the held one does not make the StateFlow emit, because StateFlow
     * skips equal values.
     */
    fun changeDefaultChessFollowList(list: TopFilter) {
        chessFollowList.value = list
    }

    /** The relay groups (by id) whose invites the user dismissed. */
    val dismissedChannelInvites = kotlinx.coroutines.flow.MutableStateFlow<Set<String>>(emptySet())

    fun dismissChannelInvite(groupId: String) {
        // Builds a new set and assigns it, so the flow emits. Adding an id that is already present
        // gives an equal set, and nothing is emitted.
        dismissedChannelInvites.value += groupId
    }

    fun undismissChannelInvite(groupId: String) {
        // Removing an id that is not in the set leaves the value equal, so nothing is emitted.
        dismissedChannelInvites.value -= groupId
    }

    /** The server uploads go to: the first of the account's Blossom list (kind 10063), or none (empty [FileServer.baseUrl]). */
    val defaultFileServer: FileServer
        get() = (LocalCache.getAddressableNoteIfExists(BlossomServersEvent.createAddressTag(pubKeyHex))?.event as? BlossomServersEvent)?.servers()?.firstOrNull().let { FileServer(it.orEmpty(), it.orEmpty()) }
    private val homeFollowList = MutableStateFlow<TopFilter>(TopFilter.Mine)

    /** The follow list the home feed shows. */
    val defaultHomeFollowList: StateFlow<TopFilter> = homeFollowList

    fun changeDefaultHomeFollowList(list: TopFilter) {
        homeFollowList.value = list
    }

    /** Feed filters that name the list at [address] (which is gone) fall back to the account's own. */
    fun resetFeedFiltersPointingTo(address: Address) {
        // Held filters are matched with == against a PeopleList of this address. Only filters
        // equal to it are reset.
        val gone = TopFilter.PeopleList(address)
        if (homeFollowList.value == gone) homeFollowList.value = TopFilter.Mine
        // Each filter is checked on its own, so a filter that points at a different list is left
        // alone.
        if (chessFollowList.value == gone) chessFollowList.value = TopFilter.Mine
    }
}

/** A media server by its [name] and [baseUrl]. */
class FileServer(
    val name: String,
    val baseUrl: String,
)
