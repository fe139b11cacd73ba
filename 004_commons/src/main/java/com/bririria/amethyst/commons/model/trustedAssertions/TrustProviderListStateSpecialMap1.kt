/*
 * Turns each upstream set of service provider tags into a HashSet of their relay URLs and emits
 * one set downstream for every upstream set, in the same order.
 */
package com.bririria.amethyst.commons.model.trustedAssertions

import com.bririria.quartz.nip01Core.relay.normalizer.NormalizedRelayUrl
import com.bririria.quartz.nip85TrustedAssertions.list.tags.ServiceProviderTag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrustProviderListStateSpecialMap1(
    private val upstream: Flow<Set<ServiceProviderTag>>,
) : Flow<HashSet<NormalizedRelayUrl>> {
    override suspend fun collect(collector: FlowCollector<HashSet<NormalizedRelayUrl>>) =
        upstream.collect { value: Set<ServiceProviderTag> ->
            collector.emit(value.mapTo(HashSet()) { it.relayUrl })
        }
}
