package com.bririria.marmot.client

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** Default publisher that drops every event and reports failure. */
internal object NoOpMarmotPublisher : MarmotPublisher {
    /**
     * Always returns false without sending, so every event counts as unpublished.
     */
    override suspend fun publish(
        event: Event,
        relays: Set<NormalizedRelayUrl>,
    ): Boolean = false
}
