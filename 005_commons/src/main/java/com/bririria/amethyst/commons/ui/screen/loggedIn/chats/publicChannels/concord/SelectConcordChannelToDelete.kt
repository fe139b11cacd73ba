/*
 * Marks a channel for deletion by storing a ConcordChannelEditor with the map entry's key and the
 * given name in a Compose state holder. DeleteConcordChannelAction sends the initialName of such
 * an editor with its delete call.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState
import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class SelectConcordChannelToDelete(
    private val entry: Map.Entry<String, ConcordChannel>,
    private val name: String,
    private val channelToDelete: MutableState<ConcordChannelEditor?>,
) : () -> Unit {

    override fun invoke() {
        channelToDelete.value =
            ConcordChannelEditor(
                channelIdHex = entry.key,
                initialName = name,
            )
    }
}
