/*
 * Marks a group chat room read when its Compose effect is disposed, then, if a runtime exists,
 * also runs markRoomReadInRuntime for the room on the IO dispatcher.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.cordnGroup

import androidx.compose.runtime.DisposableEffectResult

import com.bririria.amethyst.commons.model.cordn.CordnRuntime
import com.bririria.amethyst.commons.model.cordnGroups.CordnGroupChatroom

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CordnGroupChatRoomReadDisposer(
    private val room: CordnGroupChatroom,
    private val runtime: CordnRuntime?
) : DisposableEffectResult {
    override fun dispose() {
        // The local mark runs synchronously, so it happens even when runtime is null.
        room.markRead()
        if (runtime != null) {
            // A new scope is not cancelled with the composition, so this work continues after
            // disposal.
            CoroutineScope(Dispatchers.IO).launch {
                markRoomReadInRuntime(runtime, room)
            }
        }
    }
}
