package com.bririria.marmot.client

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/**
 * Pluggable sink for signed Nostr events that the Marmot subsystem produces.
 *
 * Returns whether the event was published.
 */
fun interface MarmotPublisher {
    /**
     * Suspending, so implementations can wait on relay I/O before returning the result.
     */
    suspend fun publish(
        event: Event,
        relays: Set<NormalizedRelayUrl>,
    ): Boolean
}
