package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl

/** One relay's row of a probe: its [status], the newest matching event's time, and the relay's own words. */
data class RelayProbeResult(
    val relay: NormalizedRelayUrl,
    val status: RelayProbeStatus,
    val newestCreatedAt: Long? = null,
    val detail: String? = null,
)
