/*
 * Wraps choosing a channel to edit as a no-argument callback: invoking it puts an editor for the
 * entry's key and name into channelEditor, replacing any previous editor.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState

import com.bririria.quartz.concord.cord02Community.ConcordChannel

internal class SelectChannelToEditAction(
    private val entry: MutableMap.MutableEntry<String, ConcordChannel>,
    private val name: String,
    private val channelEditor: MutableState<ConcordChannelEditor?>,
) : () -> Unit {
    override fun invoke() {
        channelEditor.value = ConcordChannelEditor(entry.key, name)
    }
}
