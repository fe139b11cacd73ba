/*
 * Stores a ConcordChannelConversion for the chosen channel in a Compose state holder and sends
 * nothing itself. The map entry's key becomes the channel id. For example, a def.private of true
 * gives toPrivate = false, so the stored conversion targets public.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

import androidx.compose.runtime.MutableState
import com.bririria.quartz.concord.cord02Community.ConcordChannel
import com.bririria.quartz.concord.cord04Roles.ChannelEntity

internal class ConvertConcordChannelAction(
    private val entry: Map.Entry<String, ConcordChannel>,
    private val name: String,
    private val def: ChannelEntity,
    private val channelToConvert: MutableState<ConcordChannelConversion?>,
) : () -> Unit {

    override fun invoke() {
        channelToConvert.value =
            ConcordChannelConversion(
                channelIdHex = entry.key,
                name = name,
                // Convert into the *other* privacy level than the
                // channel is currently at.
                toPrivate = !def.private,
            )
    }
}
