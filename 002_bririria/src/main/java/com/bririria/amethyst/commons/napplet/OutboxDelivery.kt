package com.bririria.amethyst.commons.napplet

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/**
 * Delivery plan for an outbox write.
 *
 * [relays] is the map of target relays to deliver to.
 *
 * [unresolvedInboxes] are recipients whose inbox relays could not be resolved.
 */
data class OutboxDelivery(
    val relays: Map<NormalizedRelayUrl, Boolean>,
    val unresolvedInboxes: List<String> = emptyList(),
)
