/*
 * Adapts the account to [NappletRelayGateway]. Publishing sends the event through the account and
 * reports its outbox relays, and queries go through [AccountNappletOutboxGateway] with a fixed
 * timeout.
 */
package com.bririria.amethyst.commons.napplet.gateways

import com.bririria.amethyst.commons.model.Account
import com.bririria.amethyst.commons.napplet.NappletRelayGateway
import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.filters.Filter

/** The account's relays for a napplet: publishes go to the account's outbox relays, queries read each author's outbox. */
class AccountNappletRelayGateway(
    private val account: Account,
    private val outbox: AccountNappletOutboxGateway = AccountNappletOutboxGateway(account),
) : NappletRelayGateway {
    override suspend fun publish(event: Event): List<String> {
        account.sendMyPublicAndPrivateOutbox(event)
        // The returned URLs are the outbox list as it stands when the call returns; they do not
        // confirm that each relay accepted the event.
        return account.outboxRelays.flow.value.map { it.url }
    }

    /**
     * No hints and no extra relays are passed, and the events are returned without their relay
     * information.
     */
    override suspend fun query(filters: List<Filter>): List<Event> = outbox.query(filters, emptyList(), emptyList(), QUERY_TIMEOUT_MS).events.map { it.event }

    companion object {
        const val QUERY_TIMEOUT_MS = 8_000L
    }
}
