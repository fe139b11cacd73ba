/*
 * Follows the account's relay list in the cache and derives two live relay sets from it: where the
 * account writes and where it reads. Both flows start eagerly in [scope] from the list cached at
 * construction, and recompute on every change of the note. RelayListFlow wraps one such set for
 * callers that need a single relay purpose.
 */
package com.bririria.amethyst.commons.model.nip65RelayList

import com.bririria.amethyst.commons.model.AddressableNote
import com.bririria.amethyst.commons.model.cache.EventCache
import com.bririria.quartz.nip01Core.core.Address
import com.bririria.quartz.nip01Core.core.HexKey
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip65RelayList.AdvertisedRelayListEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The account's relay list (kind 10002), watched live. Until the account publishes one, its
 * [defaultRelays] stand as both outbox and inbox.
 */
class Nip65RelayListState(
    pubKey: HexKey,
    cache: EventCache,
    scope: CoroutineScope,
    val defaultRelays: Set<NormalizedRelayUrl>,
) {
    /**
     * Created if absent, with an empty d value, so the flows have a note to follow before any list
     * arrives.
     */
    val relayListNote: AddressableNote = cache.getOrCreateAddressableNote(Address(AdvertisedRelayListEvent.KIND, pubKey, ""))

    fun getNIP65RelayList(): AdvertisedRelayListEvent? = relayListNote.event as? AdvertisedRelayListEvent

    /**
     * A cold flow: each of the two state flows below collects it separately.
     */
    private val listFlow = relayListNote.flow().metadata.stateFlow.map { it.note.event as? AdvertisedRelayListEvent }

    /**
     * An absent list and a list with no write relays both fall back to [defaultRelays], so a list
     * with only read relays still keeps the defaults as its outbox.
     */
    private fun outbox(list: AdvertisedRelayListEvent?) = list?.writeRelays()?.toSet()?.ifEmpty { null } ?: defaultRelays

    /**
     * The same fallback, applied to read relays.
     */
    private fun inbox(list: AdvertisedRelayListEvent?) = list?.readRelays()?.toSet()?.ifEmpty { null } ?: defaultRelays

    /** Where the account publishes. */
    val outboxFlow: StateFlow<Set<NormalizedRelayUrl>> = listFlow.map(::outbox).stateIn(scope, SharingStarted.Eagerly, outbox(getNIP65RelayList()))

    /** Where others write to the account. */
    val inboxFlow: StateFlow<Set<NormalizedRelayUrl>> = listFlow.map(::inbox).stateIn(scope, SharingStarted.Eagerly, inbox(getNIP65RelayList()))
}

/** A set of relays the account uses for one purpose, as a live value. */
class RelayListFlow(
    val flow: StateFlow<Set<NormalizedRelayUrl>>,
)
