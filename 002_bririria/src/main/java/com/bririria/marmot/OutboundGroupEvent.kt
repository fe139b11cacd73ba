package com.bririria.marmot

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** A signed kind-445 group [event] ready to publish to the group's [relays]. */
data class OutboundGroupEvent(
    val event: Event,
    val relays: Set<NormalizedRelayUrl>,
)
