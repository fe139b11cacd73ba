/*
 * Records how quickly each relay's socket opened. [BasicRelayClient] writes [RelayStat.pingInMs]
 * on open and other threads read it.
 */
package com.bririria.quartz.nip01Core.relay.client.stats

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import java.util.concurrent.ConcurrentHashMap

/** Measurements of one relay's connection. */
class RelayStat {
    /** How long the last socket took to open, in milliseconds; 0 until one has opened. */
    @Volatile
    var pingInMs: Long = 0
}

/** The [RelayStat] of every relay a client has dialed. */
class RelayStats {
    /**
     * computeIfAbsent makes one instance per relay even under concurrent gets, so the writer and
     * readers always share it.
     */
    private val stats = ConcurrentHashMap<NormalizedRelayUrl, RelayStat>()

    /** The stat of [relay], created empty when the relay was never dialed. */
    operator fun get(relay: NormalizedRelayUrl): RelayStat = stats.computeIfAbsent(relay) { RelayStat() }
}
