/*
 * Exposes the join-request reload as a suspend function that hands all of its work to
 * joinRequestsReload.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest

internal suspend fun reloadJoinRequests(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    room: CordnGroupChatroom,
    failed: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    requests: MutableState<List<JoinRequest>>,
) {
    // Arguments pass through unchanged and in the same order, so joinRequestsReload receives the
    // busy, error and requests state holders directly.
    joinRequestsReload(runtime, coordinatorPubKey, room, failed, busy, error, requests)
}
