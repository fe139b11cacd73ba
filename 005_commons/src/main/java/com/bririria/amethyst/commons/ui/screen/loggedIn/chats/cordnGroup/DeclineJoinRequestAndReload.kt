/*
 * Declines one join request through the runtime, then reloads the pending requests into requests
 * even when declining threw.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState

import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest

internal suspend fun declineJoinRequestAndReload(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    request: JoinRequest,
    failed: String,
    error: MutableState<String?>,
    room: CordnGroupChatroom,
    busy: MutableState<Boolean>,
    requests: MutableState<List<JoinRequest>>,
) {
    try {
        runtime.declineJoinRequest(coordinatorPubKey, request)
    } catch (e: Exception) {
        // A message-less exception records the caller's failed text instead; catching here rather
        // than rethrowing lets the reload below run after a failure.
        error.value = e.message ?: failed
    }
    reloadJoinRequests(runtime, coordinatorPubKey, room, failed, busy, error, requests)
}
