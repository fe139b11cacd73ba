/*
 * Wraps a Boolean flow so that each collection sends upstream values through
 * BackfillFilterCollector, so the collector receives only true values.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BackfillFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A new filtering collector is made per collect call, so each collection holds no state
        // shared with other collectors.
        upstream.collect(BackfillFilterCollector(collector))
    }
}
