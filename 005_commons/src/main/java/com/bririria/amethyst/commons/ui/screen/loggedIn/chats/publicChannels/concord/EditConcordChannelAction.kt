/*
 * Opens the channel editor by storing a ConcordChannelEditor built from the map entry's key and
 * the given name. Because the id is set, saving that editor through SaveConcordChannelAction
 * renames the channel instead of creating one.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState
import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class EditConcordChannelAction(
    private val entry: Map.Entry<String, ConcordChannel>,
    private val name: String,
    private val channelEditor: MutableState<ConcordChannelEditor?>,
) : () -> Unit {

    override fun invoke() {
        channelEditor.value =
            ConcordChannelEditor(
                channelIdHex = entry.key,
                initialName = name,
            )
    }
}
