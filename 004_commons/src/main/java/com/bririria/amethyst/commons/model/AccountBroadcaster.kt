/*
 * Republishes events that are already signed to a given relay set through the shared client,
 * without caching or signing them again.
 */
package com.bririria.amethyst.commons.model

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.client.INostrClient
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** Sends an account's signed events to relays beyond its outbox, e.g. where an earlier version was seen. */
class AccountBroadcaster(
    private val client: INostrClient,
) {
    fun republishEventsTo(
        events: List<Event>,
        relays: Set<NormalizedRelayUrl>,
    ) {
        // An empty relay set sends nothing.
        if (relays.isEmpty()) return
        events.forEach { client.publish(it, relays) }
    }
}
