/*
 * Declares the outbox-model reads, subscription relay choice, publishes and relay plans a napplet
 * can ask for; reads return an OutboxRead, which the broker turns into events plus an incomplete
 * flag.
 */
package com.bririria.amethyst.commons.napplet

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** Reads and publishes for a napplet along the NIP-65 outbox model (the account's one is `AccountNappletOutboxGateway`). */
interface NappletOutboxGateway {
    /**
     * Author and timeout may be null; the broker answers with the first event read, if there is
     * one.
     */
    suspend fun getEvent(
        eventId: String,
        author: String?,
        relayHints: List<String>,
        timeoutMs: Long?,
    ): OutboxRead

    suspend fun query(
        filters: List<Filter>,
        authors: List<String>,
        relayHints: List<String>,
        timeoutMs: Long?,
    ): OutboxRead

    /**
     * Picks the relays a subscription should use from its filters, authors and hints.
     */
    suspend fun subscriptionRelays(
        filters: List<Filter>,
        authors: List<String>,
        relayHints: List<String>,
    ): Set<NormalizedRelayUrl>

    /**
     * Reports per relay whether delivery worked; the broker counts any success as published.
     */
    suspend fun publish(
        event: Event,
        toOutbox: Boolean,
        toInboxes: List<String>,
        relays: List<String>,
    ): OutboxDelivery

    /**
     * write chooses which side of the authors' relay lists to plan for.
     */
    suspend fun plan(
        authors: List<String>,
        write: Boolean,
    ): OutboxRelayPlan
}
