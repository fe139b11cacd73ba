package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata

/**
 * Publishes a new name + description for [room]'s group on the coordinator.
 */
suspend fun CordnRuntime.updateCordnGroupInfo(
    coordinatorPubKey: String,
    room: CordnGroupChatroom,
    newName: String,
    newDescription: String,
) = updateGroupMetadata(coordinatorPubKey, room.gid) { metadata: CordnGroupMetadata ->
    metadata.copy(name = newName, description = newDescription)
}
