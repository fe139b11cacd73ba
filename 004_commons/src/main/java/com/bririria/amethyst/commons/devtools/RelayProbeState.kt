package com.bririria.amethyst.commons.devtools

import com.bririria.quartz.nip01Core.core.Event
import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

/** A probe's progress: its [phase], a result per relay, and the [newest] matching event any relay returned. */
data class RelayProbeState(
    val phase: RelayProbePhase = RelayProbePhase.IDLE,
    val results: PersistentMap<NormalizedRelayUrl, RelayProbeResult> = persistentMapOf(),
    val newest: Event? = null,
)
