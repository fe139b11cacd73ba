/*
 * Wraps a CashuWalletState so its publishEvent fits any slot typed as a suspending Event handler.
 */
package com.bririria.amethyst.commons.model.nip60Cashu

import com.bririria.quartz.nip01Core.core.Event

/**
 * Suspend function reference to [CashuWalletState.publishEvent].
 */
internal class CashuWalletStateOps1(
    private val receiver: CashuWalletState,
) : suspend (Event) -> Unit {
    override suspend fun invoke(p1: Event) {
        // Each call suspends until the receiver's publishEvent returns.
        receiver.publishEvent(p1)
    }
}
