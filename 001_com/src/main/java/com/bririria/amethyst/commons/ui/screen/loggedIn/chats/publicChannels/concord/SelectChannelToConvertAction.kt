/*
 * Wraps choosing a channel for privacy conversion as a no-argument callback: invoking it writes
 * the entry's key, the name and the inverted privacy flag into channelToConvert.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState

import com.bririria.quartz.concord.cord02Community.ConcordChannel
import com.bririria.quartz.concord.cord04Roles.ChannelEntity

internal class SelectChannelToConvertAction(
    private val entry: MutableMap.MutableEntry<String, ConcordChannel>,
    private val name: String,
    private val def: ChannelEntity,
    private val channelToConvert: MutableState<ConcordChannelConversion?>,
) : () -> Unit {
    override fun invoke() {
        // Converting flips the channel's current privacy.
        channelToConvert.value = ConcordChannelConversion(entry.key, name, !def.private)
    }
}
