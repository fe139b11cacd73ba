/*
 * Reduces each upstream set of resolved providers to one choice via rankChoice and emits it
 * downstream, one value per upstream emission.
 */
package com.bririria.amethyst.commons.model.trustedAssertions

import com.bririria.amethyst.commons.wot.network.ResolvedProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrustProviderListStateSpecialMap2(
    private val upstream: Flow<Set<ResolvedProvider>?>,
) : Flow<ResolvedProvider?> {
    override suspend fun collect(collector: FlowCollector<ResolvedProvider?>) =
        upstream.collect { value: Set<ResolvedProvider>? ->
            collector.emit(value?.let { rankChoice(it) })
        }
}
