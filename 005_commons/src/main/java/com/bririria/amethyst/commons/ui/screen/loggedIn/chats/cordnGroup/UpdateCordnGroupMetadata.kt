/*
 * Sends replacement metadata for the room's group, identified by its gid, through the runtime.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.State
import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom
import com.bririria.quartz.cordn.spec01GroupMetadata.CordnGroupMetadata

/**
 * adminsDelegate is read once when this runs, so the metadata carries the admin list that State
 * holds at that moment, beside the new name and description.
 */
internal suspend fun updateCordnGroupMetadata(
    runtime: CordnRuntime,
    coordinatorPubKey: String,
    room: CordnGroupChatroom,
    newName: String,
    newDescription: String,
    adminsDelegate: State<List<String>>,
) = runtime.updateGroupMetadata(
    coordinatorPubKey,
    room.gid,
    CordnGroupMetadata(newName, newDescription, adminsDelegate.value),
)
