/*
 * Binds one delivered message to a suspending unpin callback, so that invoking it from a coroutine
 * forwards that message to onUnpin.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.quartz.cordn.spec02Envelopes.CordnDeliveredMessage

import kotlinx.coroutines.CoroutineScope

class UnpinMessage(
    private val onUnpin: suspend (CordnDeliveredMessage) -> Unit,
    private val message: CordnDeliveredMessage
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        onUnpin(message)
    }
}
