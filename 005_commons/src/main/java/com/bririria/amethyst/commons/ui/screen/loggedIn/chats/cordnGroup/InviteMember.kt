/*
 * Invites a user to a group by passing the runtime the coordinator key, the room's gid and the
 * user's hex public key.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.model.User
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom

internal suspend fun inviteMember(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    room: CordnGroupChatroom,
    user: User,
) = runtime.invite(coordinatorPubKey, room.gid, user.pubkeyHex)
