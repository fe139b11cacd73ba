/*
 * Asks the runtime to remove the target member from the room's group, addressed by the coordinator
 * key and the room's gid.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom

internal suspend fun removeMember(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    room: CordnGroupChatroom,
    target: String,
) = runtime.removeMember(coordinatorPubKey, room.gid, target)
