/*
 * Passes only true values on to the wrapped downstream collector and drops every false emission.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.minichat

import kotlinx.coroutines.flow.FlowCollector

internal class BackfillFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
