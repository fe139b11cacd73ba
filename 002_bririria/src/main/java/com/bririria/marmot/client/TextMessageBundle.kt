package com.bririria.marmot.client

import com.bririria.marmot.OutboundGroupEvent
import com.bririria.quartz.nip01Core.core.Event

/**
 * A built text message: the [outbound] group event to hand to [MarmotPublisher], together
 * with the [innerEvent] it wraps.
 */
data class TextMessageBundle(
    val outbound: OutboundGroupEvent,
    val innerEvent: Event,
)
