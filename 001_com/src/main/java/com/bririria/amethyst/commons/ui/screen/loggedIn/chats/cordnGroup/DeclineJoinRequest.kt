/*
 * Declines one pending join request through the runtime and then refreshes the room's pending
 * list. Decline errors land in the panel error state, and the refresh still runs.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Declines [request] and reloads the pending list. A failure is shown in [panelError]
 * before the reload.
 */
suspend fun declineJoinRequestAndReload(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    request: JoinRequest,
    failedMessage: String,
    panelError: MutableState<String?>,
    room: CordnGroupChatroom,
    busy: MutableState<Boolean>,
    joinRequests: MutableState<List<JoinRequest>>,
) {
    try {
        runtime.declineJoinRequest(coordinatorPubKey, request)
    } catch (e: Exception) {
        // Rethrows if this coroutine is no longer active, because catching Exception would
        // otherwise turn a cancellation into a displayed error and continue into the reload.
        currentCoroutineContext().ensureActive()
        // A null exception message shows failedMessage instead.
        panelError.value = e.message ?: failedMessage
    }
    // Runs after both outcomes, keeping any error set above.
    reloadJoinRequests(runtime, coordinatorPubKey, room, failedMessage, busy, panelError, joinRequests)
}
