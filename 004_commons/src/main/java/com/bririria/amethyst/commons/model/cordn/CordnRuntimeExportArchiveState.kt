package com.bririria.amethyst.commons.model.cordn

import com.bririria.cordn.client.CoordinatorConfig
import com.bririria.cordn.client.CordnLocalState

/**
 * Snapshot of the local state kept for the given coordinators, read from this runtime's stores.
 */
suspend fun CordnRuntime.exportArchiveState(
    configs: List<CoordinatorConfig>,
): CordnLocalState = CordnLocalState.read(configs.map { it.pubKey }, ::storesFor)
