/*
 * Declares the relay-pool contract that the fetch and publish helpers build on. Subscriptions are
 * keyed by a string id and carry per-relay filters, and their results come back through that
 * subscription's IRequestListener. Connection changes and every raw incoming message go instead to
 * the client-wide IRelayClientListener set. The helpers register their listener before sending so
 * that fast answers are not missed, and pair every openReqSubscription with close(subId).
 */
package com.bririria.quartz.nip01Core.relay.client

import com.bririria.crypto.random.RandomInstance
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.listeners.IRelayClientListener
import com.bririria.quartz.nip01Core.relay.client.listeners.IRequestListener
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.coroutines.flow.StateFlow

/**
 * A pool of relay connections (NIP-01): subscriptions and publications are addressed to relays
 * by their normalized URL, and a relay's socket is opened when something is sent to it.
 */
interface INostrClient {
    /** The relays whose socket is open right now. */
    fun connectedRelaysFlow(): StateFlow<Set<NormalizedRelayUrl>>

    /** Opens sockets to [relays] and keeps them open (reopening after a drop) until [close]. */
    fun connect(relays: Set<NormalizedRelayUrl>)

    /**
     * Reopens dropped sockets at once, skipping their back-off; with [force], every socket is
     * closed and opened again, and open subscriptions are sent again on the new sockets.
     */
    fun reconnect(force: Boolean = false)

    /**
     * Opens (or replaces) the subscription [subId]: each relay of [filters] gets a REQ with its
     * own filters. Events, EOSE and CLOSED come back through [listener].
     */
    fun openReqSubscription(
        subId: String = newSubId(),
        filters: Map<NormalizedRelayUrl, List<Filter>>,
        listener: IRequestListener? = null,
    )

    /** Ends the subscription [subId] on every relay it was sent to. */
    fun close(subId: String)

    /** Sends [event] to [relays]; the relays' OK answers come through [IRelayClientListener.onIncomingMessage]. */
    fun publish(
        event: Event,
        relays: Set<NormalizedRelayUrl>,
    )

    /**
     * The listener hears every relay's connects, drops and incoming messages, OK answers included,
     * until it is removed.
     */
    fun addConnectionListener(listener: IRelayClientListener)

    /**
     * Only stops later callbacks; a listener that was never added leaves nothing to undo.
     */
    fun removeConnectionListener(listener: IRelayClientListener)

    /** A fresh subscription id. */
    fun newSubId(): String = RandomInstance.randomChars(12)

    /** Ends every subscription and closes every socket; the client is not used afterwards. */
    fun close()
}
