/*
 * Persists a group room's state through the runtime, keyed by the room's coordinator public key
 * and group id.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom

suspend fun saveCordnRoomState(
    runtime: CordnRuntime,
    room: CordnGroupChatroom,
) {
    runtime.saveRoomState(room.coordinatorPubKey, room.gid)
}
