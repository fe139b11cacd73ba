package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.MutableState
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec00Coordinator.JoinRequest

/**
 * Reloads the pending join requests of [room] from the coordinator, using [busy],
 * [panelError] and [joinRequests] as the sheet's state.
 */
suspend fun reloadJoinRequests(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    room: CordnGroupChatroom,
    failedMessage: String,
    busy: MutableState<Boolean>,
    panelError: MutableState<String?>,
    joinRequests: MutableState<List<JoinRequest>>,
) = joinRequestsReload(
    runtime = runtime,
    coordinatorPubKey = coordinatorPubKey,
    room = room,
    failedMessage = failedMessage,
    busy = busy,
    panelError = panelError,
    joinRequests = joinRequests,
)
