/*
 * Immutable data class holding a hex channel id, a name and a boolean toPrivate flag.
 */
package com.bririria.amethyst.commons.ui.screen.loggedIn.chats.publicChannels.concord

data class ConcordChannelConversion(
    val channelIdHex: String,
    val name: String,
    val toPrivate: Boolean,
)
