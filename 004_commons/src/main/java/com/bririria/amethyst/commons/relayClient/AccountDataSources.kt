/*
 * Builds each relay data source once on the given client, so screens share one subscription per
 * kind of data instead of opening their own.
 */
package com.bririria.amethyst.commons.relayClient

import com.bririria.amethyst.commons.relayClient.articles.ArticlesFilterAssembler
import com.bririria.amethyst.commons.relayClient.event.EventFinderFilterAssembler
import com.bririria.quartz.nip01Core.relay.client.INostrClient

/** The relay data sources screens subscribe to, each assembling one subscription on [client]. */
class AccountDataSources(
    client: INostrClient,
) {
    /**
     * Built on the same client as articles.
     */
    val eventFinder = EventFinderFilterAssembler(client)

    /** The long-form posts of top-nav feeds (the DRSS river's episodes). */
    val articles = ArticlesFilterAssembler(client)
}
