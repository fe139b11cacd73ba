/*
 * Emits, for each upstream tag set, the first tag whose service equals
 * ProviderTypes.followerCount, or null when the set has no such tag.
 */
package com.bririria.amethyst.commons.model.trustedAssertions

import com.bririria.quartz.nip85TrustedAssertions.list.tags.ProviderTypes
import com.bririria.quartz.nip85TrustedAssertions.list.tags.ServiceProviderTag
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrustProviderListStateSpecialMap4(
    private val upstream: Flow<Set<ServiceProviderTag>>,
) : Flow<ServiceProviderTag?> {
    override suspend fun collect(collector: FlowCollector<ServiceProviderTag?>) =
        upstream.collect { value: Set<ServiceProviderTag> ->
            collector.emit(value.firstOrNull { it.service == ProviderTypes.followerCount })
        }
}
