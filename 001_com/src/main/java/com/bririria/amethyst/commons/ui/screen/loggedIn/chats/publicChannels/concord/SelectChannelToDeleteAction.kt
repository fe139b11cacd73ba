/*
 * Wraps choosing a channel for deletion as a no-argument callback: invoking it stores an editor
 * built from the entry's key and name in channelToDelete, replacing any earlier choice.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState

import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class SelectChannelToDeleteAction(
    private val entry: MutableMap.MutableEntry<String, ConcordChannel>,
    private val name: String,
    private val channelToDelete: MutableState<ConcordChannelEditor?>,
) : () -> Unit {
    override fun invoke() {
        channelToDelete.value = ConcordChannelEditor(entry.key, name)
    }
}
